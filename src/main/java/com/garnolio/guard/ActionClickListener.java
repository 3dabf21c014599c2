/*
 * Wraps a Runnable as a click listener. Mode 0 runs the action and then plays the press-release
 * motion on the clicked view, so an action that throws skips the motion. Any other mode only runs
 * the action.
 */
package com.garnolio.guard;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {

    public final Runnable action;
    public final int mode;

    public ActionClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public void onClick(View sender) {
        int mode = this.mode;
        Runnable action = this.action;

        switch (mode) {
            case 0: {
                action.run();
                NativeMotion.playPressRelease(sender);
                break;
            }
            default: {
                action.run();
                break;
            }
        }
    }
}
