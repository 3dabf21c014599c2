/*
 * Animator update listener that copies the animated float onto a custom view chosen by mode; a
 * view of the wrong type throws ClassCastException.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final View view;

    public ViewAnimationUpdater(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            // Mode 0 sets the scan border's progress and invalidates it so it redraws.
            case 0:
                ((AntivirusScanBorderView) view).progress = (Float) animation.getAnimatedValue();
                view.invalidate();
                return;
            default: {
                InterventionBubble.FlowBubbleView bubble = (InterventionBubble.FlowBubbleView) view;
                bubble.rotation = (Float) animation.getAnimatedValue();
                // Other modes set the bubble's rotation but invalidate only when it has no icon.
                if (bubble.icon == null) {
                    bubble.invalidate();
                }
                return;
            }
        }
    }
}
