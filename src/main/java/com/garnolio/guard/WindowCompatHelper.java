/*
 * Static helpers that each forward one platform call: building inset-animation objects, setting
 * insets on a builder, changing the light system-bar flags and querying device policy.
 */
package com.garnolio.guard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class WindowCompatHelper {
    public static void noop() {
    }

    public static android.view.WindowInsetsAnimation.Bounds newInsetsBounds(Insets lowerBound, Insets upperBound) {
        return new android.view.WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation newInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void queryUserControlDisabledPackages(DevicePolicyManager manager, ComponentName admin) {
        // The returned package list is discarded; only the call itself is made.
        manager.getUserControlDisabledPackages(admin);
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    public static void setSystemBarsLightAppearance(WindowInsetsController insetsController, int appearance) {
        // 8 | 16 is APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS. Only those
        // two flags change, and they take their values from appearance; other appearance bits are
        // left alone.
        insetsController.setSystemBarsAppearance(appearance, 8 | 16);
    }
}
