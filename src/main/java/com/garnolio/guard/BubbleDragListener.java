/*
 * Moves a floating bubble window with the finger and saves where it ends up. It tells a tap from a
 * drag by comparing the finger's travel with touchSlop. The touch origin, the starting layout
 * position and the dragged flag live in arrays passed in by the caller, so they carry over from
 * one event to the next. Once a move passes the slop, the listener rewrites layoutParams, clamps
 * them with InterventionBubble.clampToScreen and submits them to InterventionBubble.windowManager.
 * On release, a drag stores x and y in the "ui" preferences, while a touch that never became a
 * drag is delivered as a click.
 */
package com.garnolio.guard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

public final class BubbleDragListener implements View.OnTouchListener {
    /**
     * Four slots, all set on ACTION_DOWN: raw x, raw y, then layoutParams.x and layoutParams.y as
     * they were at that moment.
     */
    public final float[] touchOrigin;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * One-element flag that turns true once a move exceeds touchSlop and is reset on every
     * ACTION_DOWN.
     */
    public final boolean[] dragged;
    public final float touchSlop;
    public final Context context;

    public BubbleDragListener(float[] touchOrigin, WindowManager.LayoutParams layoutParams,
            boolean[] dragged, float touchSlop, Context context) {
        this.touchOrigin = touchOrigin;
        this.layoutParams = layoutParams;
        this.dragged = dragged;
        this.touchSlop = touchSlop;
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOrigin[0] = event.getRawX();
                touchOrigin[1] = event.getRawY();
                touchOrigin[2] = layoutParams.x;
                touchOrigin[3] = layoutParams.y;
                dragged[0] = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                final float dx = event.getRawX() - touchOrigin[0];
                final float dy = event.getRawY() - touchOrigin[1];
                // The slop test applies only before a drag starts. With touchSlop 10, a move of
                // (3, 4) gives a distance of 5 and is ignored, while (6, 8) gives 10 and starts
                // the drag. After that, even one-pixel moves update the window.
                if (!dragged[0] && Math.hypot(dx, dy) < touchSlop) {
                    return true;
                }
                dragged[0] = true;
                // x moves opposite to the finger's horizontal offset while y follows the vertical
                // one. From a stored x of 100, moving 20 px right gives x = 80.
                layoutParams.x = Math.round(touchOrigin[2] - dx);
                layoutParams.y = Math.round(touchOrigin[3] + dy);
                // Clamping happens before the layout is submitted, so both the window and any
                // position saved later use the clamped values.
                InterventionBubble.clampToScreen(context, layoutParams);
                final ViewManager windowManager = InterventionBubble.windowManager;
                if (windowManager != null) {
                    try {
                        windowManager.updateViewLayout(view, layoutParams);
                    } catch (RuntimeException ignored) {
                        // frame skipped; the next MOVE re-submits the layout
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only a finished drag is persisted, and the stored values are the last clamped
                // position.
                if (dragged[0]) {
                    context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                            .putInt("bubble-x", layoutParams.x).putInt("bubble-y", layoutParams.y).apply();
                    return true;
                }
                // A click is performed only when no drag happened since ACTION_DOWN.
                view.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still saves a drag, but it never produces a click.
                if (dragged[0]) {
                    context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                            .putInt("bubble-x", layoutParams.x).putInt("bubble-y", layoutParams.y).apply();
                    return true;
                }
                return true;
            default:
                // Returning false leaves every other action unhandled by this listener.
                return false;
        }
    }
}
