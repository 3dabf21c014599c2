/*
 * Touch listener with three modes that all give the same result.
 */
package com.garnolio.guard;

import android.view.MotionEvent;
import android.view.View;

public final class FlagTouchListener implements View.OnTouchListener {
    public final int mode;

    public FlagTouchListener(int i) {
        this.mode = i;
    }

    // Consumes touches that arrive while another window obscures this one.
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (mode) {
            case 0:
                int activeCount = NativePrompt.activeCount;
                // Either obscured flag is enough, so a window covering only part of this one also
                // makes the touch count as consumed. Without either flag the result is false and
                // normal handling goes on.
                return (motionEvent.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0;
            case 1:
                return (motionEvent.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0;
            default:
                return (motionEvent.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0;
        }
    }
}
