/*
 * Static helpers for the active security checks, keeping their flags in a private preferences file
 * named active-security.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

abstract class ActiveSecurity {
    // Turns the static dex scan back on unless pure mode is active.
    public static boolean ensureDexStaticEnabled(Context context) {
        if (PureModePolicy.isPureModeEnabled(context)) return false;
        SharedPreferences p = context.getSharedPreferences("active-security", Context.MODE_PRIVATE);
        // The preference is written only when it is false, and a missing entry already reads as
        // true.
        if (!p.getBoolean("dexStaticEnabled", true)) p.edit().putBoolean("dexStaticEnabled", true).apply();
        return true;
    }

    public static String findSuspiciousKeyword(String value) {
        if (value == null || value.isEmpty()) return "";
        // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
        // device locale, so "Runtime.Exec" matches runtime.exec.
        String lower = value.toLowerCase(Locale.ROOT);
        String[] keywords = {"accessibilityservice", "bind_accessibility_service", "system_alert_window", "device_admin",
                "deviceadmin", "request_install_packages", "manage_external_storage", "pm uninstall",
                "pm disable-user", "cmd package suspend", "force-stop", "shizuku", "evmefen", "su -c",
                "runtime.exec", "setwallpaper", "wallpapermanager", "deleteonexit", "delete-recursive",
                "killbackgroundprocesses", "accessibilityservices"};
        // Keywords are tried in array order and the first one contained in the value is returned,
        // so "device_admin_on" reports device_admin; an empty string means no keyword matched.
        for (String keyword : keywords) {
            if (lower.contains(keyword)) return keyword;
        }
        return "";
    }
}
