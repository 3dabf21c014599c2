/*
 * Routes a checkbox change, by mode, either into the home UI's pending selection set or to a
 * supplied consumer followed by an animation.
 */
package com.garnolio.guard;

import android.widget.CompoundButton;

import java.util.Set;
import java.util.function.Consumer;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
  public final int mode;
  /**
   * The types depend on mode. Mode 0 needs a NativeHomeUi target and a String key, and other modes
   * need a Consumer and a CheckBoxHolder, or the casts fail.
   */
  public final Object target;
  public final Object value;

  public CheckChangeListener(final Object target, final int mode, final Object value) {
    this.mode = mode;
    this.target = target;
    this.value = value;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    switch (mode) {
      default: {
        Consumer consumer = (Consumer) this.target;
        final MotionTargets.CheckBoxHolder holder = (MotionTargets.CheckBoxHolder) this.value;
        // The consumer receives the new value before the holder animates.
        consumer.accept(isChecked);
        NativeMotion.animate(holder);
        return;
      }
      case 0:
        final NativeHomeUi callbacks = (NativeHomeUi) target;
        final String changed = (String) value;
        final Set pending = callbacks.pendingKeys;
        // pendingKeys is a Set, so adding a present key or removing a missing one changes nothing.
        // The selection UI is refreshed either way.
        if (isChecked) {
          pending.add(changed);
        } else {
          pending.remove(changed);
        }

        callbacks.updateSelectionUi();
        return;
    }
  }

}
