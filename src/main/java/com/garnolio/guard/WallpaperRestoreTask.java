/*
 * Runnable for WallpaperMonitor. Mode 0 and unknown modes call checkWallpaper, while mode 1
 * restores the saved home-screen wallpaper under the monitor's lock. The restore first requires
 * the guard to be enabled and authorized and the rule to be enabled. It then decodes a
 * screen-sized centre crop, hashes it, sets it and confirms the write by wallpaper id. Next it
 * hashes the read-back image, stores the baseline, expected hash and observation mode, and reports
 * the outcome. Any failure goes to handleFailure plus a notification, and the restoring flag is
 * cleared in every case.
 */
package com.garnolio.guard;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.io.IOException;

public final class WallpaperRestoreTask implements Runnable {
    public final int mode;

    public WallpaperRestoreTask(WallpaperMonitor monitor, int taskId) {
        this.mode = taskId;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                monitor.checkWallpaper();
                break;
            case 1:
                synchronized (monitor) {
                    try {
                        // Restore needs both the "enabled" pref and authorization.
                        boolean enabled = WallpaperMonitor.getPrefs(monitor.context).getBoolean("enabled", false) && WallpaperMonitor.isAuthorized(monitor.context);
                        boolean ruleEnabled = false;
                        if (enabled) {
                            try {
                                // A rule lacking "enabled" counts as enabled. An exception leaves
                                // ruleEnabled false, so the restore is skipped.
                                ruleEnabled = monitor.engine.currentRule().optBoolean("enabled", true);
                            } catch (Exception ignored) {
                            }
                        }
                        // When disabled, nothing is written, but the finally block still clears
                        // restoring.
                        if (!ruleEnabled) {
                        } else {
                            // Both checks run before any write, so if either throws, the catch
                            // handles it and the current wallpaper is left untouched.
                            monitor.checkCanSetWallpaper(false);
                            monitor.verifyBaseline();
                            WallpaperManager manager = WallpaperManager.getInstance(monitor.context);
                            int[] screen = monitor.getScreenSize();
                            Bitmap bitmap = monitor.decodeCenterCrop(screen[0], screen[1]);
                            String restoredHash;
                            int restoredId;
                            try {
                                // The hash is taken before setBitmap and later becomes the
                                // expected display hash.
                                restoredHash = monitor.hashBitmap(bitmap, false);
                                manager.suggestDesiredDimensions(screen[0], screen[1]);
                                // FLAG_SYSTEM targets only the home screen. The returned id is
                                // used below to confirm that this write took effect.
                                restoredId = manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            } finally {
                                // Recycling in finally frees the bitmap's pixels even when
                                // setBitmap throws. The bitmap is not used after this.
                                bitmap.recycle();
                            }
                            // A non-positive id, or a current system id that differs, means the
                            // write is unconfirmed. Throwing sends control to the failure path.
                            if (restoredId <= 0 || WallpaperManager.getInstance(monitor.context).getWallpaperId(WallpaperManager.FLAG_SYSTEM) != restoredId) {
                                throw new IOException("系统未确认恢复写入，快照仍保留");
                            }
                            // This is the fallback baseline when pixels can't be read, for example
                            // "id:42".
                            String baseline = "id:" + restoredId;
                            String currentHash;
                            try {
                                currentHash = monitor.hashCurrentWallpaper();
                            } catch (Exception ignored) {
                                currentHash = null;
                            }
                            // A second id check catches a wallpaper change during read-back, so a
                            // hash of some other image is never stored as the baseline.
                            if (WallpaperManager.getInstance(monitor.context).getWallpaperId(WallpaperManager.FLAG_SYSTEM) != restoredId) {
                                throw new IOException("恢复回读期间壁纸再次变化，已暂停以保护原始快照");
                            }
                            boolean verified = false;
                            // Verified is true only when the read-back hash equals the pre-set
                            // hash. The baseline still switches to the read-back hash on a
                            // mismatch, recording the pixels as the system processed them.
                            if (currentHash != null) {
                                verified = currentHash.equals(restoredHash);
                                baseline = currentHash;
                            }
                            // Observation mode is "pixels" when a hash was read and "id"
                            // otherwise. apply() saves asynchronously.
                            WallpaperMonitor.getPrefs(monitor.context).edit()
                                    .putString("last", baseline)
                                    .putString("display-baseline", baseline)
                                    .putString("display-expected", restoredHash)
                                    .putString("observation-mode", currentHash == null ? "id" : "pixels")
                                    .apply();
                            // There are three outcomes: pixel-verified, processed pixels recorded
                            // as the baseline, or id-only with no pixel check.
                            String message = verified
                                    ? "主屏壁纸已按屏幕比例恢复并通过像素校验"
                                    : currentHash != null
                                    ? "主屏壁纸已按屏幕比例恢复；系统处理后的像素已记录为显示基线"
                                    : "系统已接收主屏壁纸恢复；仅能回读壁纸标识，无法核验像素";
                            monitor.engine.openSection("wallpaperGuard", "", verified, message);
                            RescueNotification.notifyRescueKind(monitor.context, message);
                        }
                    } catch (Exception failure) {
                        // Any exception above lands here, including the two unconfirmed-write
                        // IOExceptions.
                        monitor.handleFailure(failure);
                        RescueNotification.notifyRescueKind(monitor.context,
                                "壁纸恢复未确认，已暂停；恢复图片仍保留");
                    } finally {
                        // Cleared whatever the outcome, so a later restore is not blocked.
                        monitor.restoring = false;
                    }
                    // Returning stops case 1 from falling through into default.
                    return;
                }
            default:
                monitor.checkWallpaper();
                break;
        }
    }
    public final WallpaperMonitor monitor;
}
