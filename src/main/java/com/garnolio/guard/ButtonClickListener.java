/*
 * Click handler that runs a supplied action and then plays the press-release animation on the
 * given button; both modes behave the same.
 */
package com.garnolio.guard;

import android.view.View;

import com.google.android.material.button.MaterialButton;

public final class ButtonClickListener implements View.OnClickListener {

    public final int mode;
    public final Runnable action;
    public final MaterialButton button;

    public ButtonClickListener(Runnable action, MaterialButton button, int mode) {
        this.mode = mode;
        this.action = action;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The action runs first, so if it throws, the animation is not played.
                this.action.run();
                NativeMotion.playPressRelease(this.button);
                return;
            default:
                this.action.run();
                NativeMotion.playPressRelease(this.button);
                return;
        }
    }
}
