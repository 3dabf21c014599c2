/*
 * Touch listener that passes every event to a gesture detector and reports the event consumed
 * exactly when the detector handled it.
 */
package com.garnolio.guard;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
