package com.garnolio.guard;

import android.content.Context;

/**
 * The core-state and deletion guard the user turns on in settings. Turning it on stores "enabled"
 * and "consent-v2" together in the "core-protection" preferences; turning it off clears "enabled".
 */
final class CoreProtection {
    private CoreProtection() {}

    public static boolean isEnabled(Context context) {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("core-protection", Context.MODE_PRIVATE);
        return prefs.getBoolean("enabled", false) && prefs.getBoolean("consent-v2", false);
    }

    /** At app start: the deletion monitor runs again when the guard was left on. */
    public static void start(Context context) {
        if (isEnabled(context)) DeletionMonitor.ensureInstance(context);
    }
}
