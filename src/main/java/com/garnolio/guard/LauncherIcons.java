/*
 * Switches the launcher icon between two activity aliases by enabling the chosen one and disabling
 * the other, with DONT_KILL_APP. On API 33 and later both changes go in one batched call. On
 * earlier versions the new alias is enabled first; if disabling the old one then fails, the new
 * alias is restored to its previous state and the exception is rethrown.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

abstract class LauncherIcons {
    public static void switchLauncherIcon(Context context, boolean useLocalPicture) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName enabledAlias = new ComponentName(context.getPackageName(),
                useLocalPicture
                        ? "com.garnolio.guard.LauncherPicture"
                        : "com.garnolio.guard.LauncherDefault");
        ComponentName disabledAlias = new ComponentName(context.getPackageName(),
                useLocalPicture
                        ? "com.garnolio.guard.LauncherDefault"
                        : "com.garnolio.guard.LauncherPicture");
        // 先启用新入口再停用旧入口，异常场景宁可短暂双入口，也不出现无入口。
        if (Build.VERSION.SDK_INT >= 33) {
            packageManager.setComponentEnabledSettings(Arrays.asList(
                    new PackageManager.ComponentEnabledSetting(enabledAlias,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP),
                    new PackageManager.ComponentEnabledSetting(disabledAlias,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP)));
            return;
        }
        // Saved before any change so a failure can roll back exactly this alias.
        int oldEnabledState = packageManager.getComponentEnabledSetting(enabledAlias);
        packageManager.setComponentEnabledSetting(
                enabledAlias,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        try {
            packageManager.setComponentEnabledSetting(
                    disabledAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException e) {
            // Restores the earlier state so a failed switch does not leave both aliases enabled,
            // then rethrows to the caller.
            packageManager.setComponentEnabledSetting(
                    enabledAlias,
                    oldEnabledState,
                    PackageManager.DONT_KILL_APP);
            throw e;
        }
    }
}
