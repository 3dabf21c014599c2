/*
 * Drives a NativeNotice.Island from a ValueAnimator: mode 0 applies a fade-out transform directly,
 * and any other mode stores the animated value in the island's progress field.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;

public final class IslandAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final NativeNotice.Island island;

    public IslandAnimationListener(NativeNotice.Island island, int mode) {
        this.mode = mode;
        this.island = island;
    }

    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (mode) {
            case 0: {
                // Fade out while shrinking slightly and moving up.
                NativeNotice.Island target = island;
                // The animated value must be a Float; for progress 0.5 this gives alpha 0.5, scale
                // 0.98 and a lift of half of dp(4).
                float progress = (Float) animator.getAnimatedValue();
                target.setAlpha(1.0f - progress);
                float scale = 1.0f - (0.04f * progress);
                target.setScaleX(scale);
                target.setScaleY(scale);
                target.setTranslationY((-target.dp(4.0f)) * progress);
                break;
            }
            case 1:
            default: {
                NativeNotice.Island target = island;
                target.progress = (Float) animator.getAnimatedValue();
                // Requests a redraw after progress changes.
                target.invalidate();
                break;
            }
        }
    }
}
