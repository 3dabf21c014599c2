/*
 * Runs one MainActivity step chosen by the action code, so several posted callbacks share one
 * Runnable class. Codes 0 to 4 map to specific steps, and any other code shows the channel notice
 * with false.
 */
package com.garnolio.guard;

import android.Manifest;
import android.os.Build;

// MainActivity 投递的各项动作，按 action 分派
public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (action) {
            case 0 -> MainActivity.runDeferredAction(activity);
            case 1 -> activity.handleExportCompleted();
            case 2 -> activity.pickWallpaperImage();
            case 3 -> activity.storagePermissionPending = false;
            case 4 -> {
                // From API 33 up, the storage task runs without checking READ_EXTERNAL_STORAGE.
                // Below that, a missing grant requests the permission with request code 75 instead
                // of starting task 16.
                if (Build.VERSION.SDK_INT > 32 || activity.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    activity.actionExecutor.execute(
                        new ActivityTask(activity, 16));
                } else {
                    activity.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 75);
                }
            }
            default -> activity.showChannelNotice(false);
        }
    }
}
