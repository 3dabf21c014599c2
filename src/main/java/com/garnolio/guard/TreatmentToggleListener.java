/*
 * Toggles one action tag in a treatment draft when its checkbox changes. Any change switches the
 * draft mode to "custom", then runs the change callback and the runnable in slot 0 of
 * `extraCallbacks`. Slot 0 is read at each change, so it must be non-null by then.
 */
package com.garnolio.guard;

import android.widget.CompoundButton;

public final class TreatmentToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final TreatmentActionDraft draft;
  public final String tag; public final TaskRunnable changeCallback; public final Runnable[] extraCallbacks;

  public TreatmentToggleListener(TreatmentActionDraft draft, String tag, TaskRunnable changeCallback, Runnable[] extraCallbacks) {
    this.draft = draft; this.tag = tag; this.changeCallback = changeCallback; this.extraCallbacks = extraCallbacks;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    var enabled = draft.enabledActions;
    draft.mode = "custom";
    // Checking adds the tag and unchecking removes it, so the set of enabled actions follows the
    // checkbox state.
    if (isChecked) enabled.add(tag); else enabled.remove(tag);
    changeCallback.run();
    extraCallbacks[0].run();
  }
}
