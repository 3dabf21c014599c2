package com.garnolio.guard;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Loads an application icon, falling back to a plain color when loading fails. */
abstract class SafeAppIcon {
    public static Drawable load(PackageManager packages, ApplicationInfo application) {
        try {
            Drawable icon = application.loadIcon(packages);
            if (icon != null) return icon;
        } catch (RuntimeException | OutOfMemoryError | LinkageError ignored) {
        }
        // Opaque fallback, alpha 0xff, used on any failure or a null icon.
        return new ColorDrawable(0xff738398);
    }
}
