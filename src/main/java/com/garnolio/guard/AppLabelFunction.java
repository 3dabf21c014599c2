/*
 * Maps an ApplicationInfo to its user-visible label text through the given PackageManager, so it
 * can serve wherever a java.util.function.Function is expected.
 */
package com.garnolio.guard;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.function.Function;

public final class AppLabelFunction implements Function {
    public final PackageManager packageManager;

    public AppLabelFunction(PackageManager pm) {
        this.packageManager = pm;
    }

    @Override
    public final Object apply(Object app) {
        return packageManager.getApplicationLabel((ApplicationInfo) app).toString();
    }
}
