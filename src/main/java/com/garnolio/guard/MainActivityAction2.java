/*
 * Runnable that performs one of nine MainActivity actions chosen by mode; packageName is used as a
 * package name, except in modes 5 and 7 where it is message text. Mode 0 compares the package with
 * the original installer and, on a match, posts mode 6 to the UI thread to open the uninstall
 * screen. Modes 1 and 3 answer an ExtensionProtection request with false, and modes 2 and 4 answer
 * it with true. The default mode shows the delete-original prompt, and retries later when another
 * prompt is open.
 */
package com.garnolio.guard;

import android.content.Intent;

public final class MainActivityAction2 implements java.lang.Runnable {
  public final int mode;

  public final com.garnolio.guard.MainActivity activity;

  public final java.lang.String packageName;

  public MainActivityAction2(com.garnolio.guard.MainActivity activity,
      java.lang.String packageName, int mode) {
    this.mode= mode;
    this.activity= activity;
    this.packageName= packageName;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        try {
          // Any exception or linkage error while reading the installer cancels the uninstall
          // request instead of crashing.
          if (packageName.equals(SignatureGuard.originalInstaller(activity))) {
            // Mode 6 checks the activity state again on the UI thread before it starts the
            // uninstall screen.
            activity.runOnUiThread(new MainActivityAction2(activity, packageName, 6));
          }
        } catch (Exception | LinkageError error) {
          AppLog.log("WARN", "installationReceipt", "原应用身份已改变，取消卸载请求");
        }
        break;
      }
      case 1: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        com.garnolio.guard.ExtensionProtection.get(activity)
            .answer(packageName, false);
        break;
      }
      case 2: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        com.garnolio.guard.ExtensionProtection.get(activity)
            .answer(packageName, true);
        break;
      }
      case 3: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        com.garnolio.guard.ExtensionProtection.get(activity)
            .answer(packageName, false);
        break;
      }
      case 4: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        com.garnolio.guard.ExtensionProtection.get(activity)
            .answer(packageName, true);
        break;
      }
      case 5: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        if (!activity.destroyed) {
          com.garnolio.guard.NativePrompt.showPrompt(activity,
              "公告", packageName, "关闭", null, null, null, null, 0, 0,
              true, false, false, true, null);
        }
        break;
      }
      case 6: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        // The uninstall screen opens only while the activity is alive, resumed and not finishing.
        if (!activity.destroyed && activity.resumed && !activity.isFinishing()) {
          try {
            activity.startActivity(new Intent(
                "android.intent.action.DELETE",
                android.net.Uri.parse("package:" + packageName)));
          } catch (android.content.ActivityNotFoundException
                   | SecurityException exception) {
            NativeNotice.showNotice(activity, "无法打开卸载页面",
                "error", false);
          }
        }
        break;
      }
      case 7: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        if (!activity.destroyed) {
          NativeNotice.showPlainNotice(activity, packageName);
          activity.refreshUi();
        }
        break;
      }
      default: {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        // Cleared first, so the flag drops even when no prompt is shown below.
        activity.removalPrompting= false;
        if (!activity.destroyed && activity.resumed && !activity.isFinishing()
            && !packageName.isEmpty()) {
          // The earlier pending retry is removed before a new one is posted 600 ms out, so at most
          // one retry is queued at a time.
          if (NativePrompt.hasActivePrompt()) {
            // Another prompt is open; try again shortly.
            activity.mainHandler.removeCallbacks(activity.removalRunnable);
            activity.mainHandler.postDelayed(activity.removalRunnable, 600L);
          } else {
            // This task is passed to the prompt directly and also inside the TaskRunnable built
            // with the package name; task 0 becomes the dismiss action.
            ActivityTask removeCallback =
                new ActivityTask(activity, 22);
            activity.removalPrompt = NativePrompt.show(activity,
                "删除原应用？",
                "随机版本已启动。是否删除原应用？", "保留", "删除",
                removeCallback,
                new TaskRunnable(
                    activity, removeCallback, packageName, 28),
                0, 0);
            activity.removalPrompt.dismissAction = new ActivityTask(
                activity, 0);
          }
        }
        break;
      }
    }
  }
}
