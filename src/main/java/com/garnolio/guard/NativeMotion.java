package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.PathInterpolator;

/** Shared press feedback, honoring the system animator setting and the app's motion preference. */
abstract class NativeMotion {
    /**
     * Motion requires both the system animator setting and the "appearanceMotionEnabled" flag in
     * the "ui" preferences, which defaults to on.
     */
    public static boolean isMotionEnabled(Context context) {
        return ValueAnimator.areAnimatorsEnabled()
                && context.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getBoolean("appearanceMotionEnabled", true);
    }

    /** Snaps the view to 0.96 scale and eases it back to 1.0. No translation. */
    public static void playPressRelease(View view) {
        // Cancelling first stops a running animation from overriding the snapped scale.
        view.animate().cancel();
        if (!isMotionEnabled(view.getContext())) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150)
                .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f))
                .start();
    }
}
