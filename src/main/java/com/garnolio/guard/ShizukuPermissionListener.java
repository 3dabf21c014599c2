/*
 * Handles Shizuku permission results, but only for request code 406 and only once per prompt. If
 * the Shizuku channel is enabled, a denial records an error and a grant queues GuardActionRunnable
 * kind 7 on the starter executor.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ShizukuPermissionListener implements rikka.shizuku.Shizuku.OnRequestPermissionResultListener {
    public ShizukuPermissionListener() {
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        if (requestCode != 406) {
            AtomicBoolean startupRequested = ShizukuStarter.startupRequested;
            return;
        }
        // getAndSet clears the prompted flag right away, even when a later check returns early, so
        // a repeated result for the same prompt stops here.
        if (!ShizukuStarter.authorizationPrompted.getAndSet(false)) return;
        Context context = PrivilegedManagerClient.context(null);
        if (!ShizukuStarter.isShizukuChannelEnabled(context)) return;
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            PrivilegedManagerClient.recordError("Shizuku 授权被拒绝，请允许后重新启动");
            return;
        }
        ShizukuStarter.executor.execute(new GuardActionRunnable(context, 7));
    }
}
