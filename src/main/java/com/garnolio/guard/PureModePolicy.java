/*
 * Reads the pure-mode flag from the application context's protection-mode preferences, returning
 * false for a null context or a missing key. applicationContext falls back to the given context
 * when getApplicationContext returns null.
 */
package com.garnolio.guard;

/**
 * 纯净模式开关持久化在 protection-mode 偏好中。
 */
abstract class PureModePolicy {

    public static boolean isPureModeEnabled(android.content.Context context) {
        return context != null
                && applicationContext(context).getSharedPreferences("protection-mode", 0)
                        .getBoolean("pureModeEnabled", false);
    }

    public static android.content.Context applicationContext(android.content.Context context) {
        android.content.Context application = context == null ? null : context.getApplicationContext();
        return application == null ? context : application;
    }
}
