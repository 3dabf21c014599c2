/*
 * Shows the randomize button only while the random radio option is checked, and generates a random
 * identity the first time that option is chosen.
 */
package com.garnolio.guard;

import android.view.View;
import android.widget.RadioGroup;

public final class RadioModeListener implements RadioGroup.OnCheckedChangeListener {
  public final BootstrapActivity activity;

  public RadioModeListener(final BootstrapActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    BootstrapActivity activity = this.activity;
    final boolean visible = checkedId == activity.randomRadio.getId();
    activity.randomizeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    // Skipped once generator.randomized is set, so selecting the option again keeps the existing
    // identity.
    if (!visible || activity.generator.randomized) {
      return;
    }
    activity.randomizeIdentity();
  }
}
