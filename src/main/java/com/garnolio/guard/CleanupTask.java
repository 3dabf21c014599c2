package com.garnolio.guard;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Follow-up and periodic work chosen by kind; target is cast to the type the kind expects:
 * 0 DeletionMonitor (wallpaper changed), 1 DesktopMonitor (periodic tick), 5 the owner reference
 * of an emergency overlay (dismiss it), 7 GuardApp (periodic core-state repair), 18
 * PackagingService (job deadline reached), 21 TrustedRecoveryWatchdog (watched binder died).
 */
final class CleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public CleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0: {
                // Runs on the monitor's handler thread. The time feeds "wallpaperRecent" of a
                // deletion report; the id becomes the new baseline.
                DeletionMonitor monitor = (DeletionMonitor) target;
                monitor.lastWallpaperTime = SystemClock.elapsedRealtime();
                try {
                    monitor.wallpaperId = WallpaperManager.getInstance(monitor.context)
                            .getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                } catch (RuntimeException ignored) {
                }
                break;
            }
            case 1: {
                // status holds the default home app seen on the last tick; a change is logged.
                DesktopMonitor monitor = (DesktopMonitor) target;
                monitor.lastTickTime = SystemClock.elapsedRealtime();
                try {
                    ResolveInfo home = monitor.context.getPackageManager().resolveActivity(
                            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                            PackageManager.MATCH_DEFAULT_ONLY);
                    String current = home == null || home.activityInfo == null ? "" : home.activityInfo.packageName;
                    if (!monitor.status.isEmpty() && !monitor.status.equals(current)) {
                        AppLog.log("WARN", "desktopMonitor", "默认桌面已变更：" + current);
                    }
                    monitor.status = current;
                } catch (RuntimeException ignored) {
                }
                break;
            }
            case 5:
                EmergencyPrompt.dismissOverlay(((AtomicReference<EmergencyPrompt.Overlay>) target).get());
                break;
            case 7:
                // Repairs the core state file while core protection is on.
                new GuardActionRunnable((GuardApp) target, 2).run();
                break;
            case 18: {
                // The deadline passed with the job still running: the client gets an error and
                // the packaging process ends unless the job completed meanwhile.
                PackagingService service = (PackagingService) target;
                if (!service.jobActive) break;
                service.jobActive = false;
                service.mainHandler.removeCallbacks(service.flushTask);
                Bundle error = new Bundle();
                error.putString("error", "安装包生成超时");
                service.sendToClient(5, error);
                service.killIfOrphaned();
                break;
            }
            case 21:
                ((TrustedRecoveryWatchdog) target).onBinderDied();
                break;
            default:
                break;
        }
    }
}
