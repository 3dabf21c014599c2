/*
 * Saves the target text when its input loses focus, comparing it with the settings section's
 * stored target so that unchanged text sends nothing.
 */
package com.garnolio.guard;

import android.view.View;
import android.widget.EditText;

// 目标输入框失焦时，内容有变化则保存目标
public final class FocusListener implements View.OnFocusChangeListener {
    public final NativeHomeUi home;
    public final EditText targetInput;

    public FocusListener(final NativeHomeUi home, final EditText targetInput) {
        this.home = home;
        this.targetInput = targetInput;
    }

    @Override
    public final void onFocusChange(final View ignored, final boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        // pendingQuery is written on the home object before the comparison, even when nothing ends
        // up saved.
        home.pendingQuery = targetInput.getText().toString().trim();
        if (!home.pendingQuery.equals(
            home.getSectionConfig("settings").optString("target"))) {
            home.putAndOpen("target", home.pendingQuery);
        }
    }
}
