/*
 * Handles package broadcasts by running checks off the receiver thread and finishing the broadcast
 * asynchronously through goAsync. One done runnable is built over a counter set to 2 and the
 * pending result. The known-threat branch and the package-watch branch each either run it directly
 * or pass it to a task. Launcher event handling, targeted rescans of added or replaced packages
 * and a findings refresh run alongside and never receive done.
 */
package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用安装与卸载广播接收器。
 */
public final class PackageReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    final Context appContext = context.getApplicationContext();
    // 异步完成广播；两项检查共用同一个完成回调。
    final BroadcastReceiver.PendingResult pendingResult = goAsync();
    // Set to two because two branches below each receive done: the known-threat branch and the
    // package-watch branch.
    final AtomicInteger remainingTasks = new AtomicInteger(2);
    final Runnable done =
        new GuardDispatchTask2(remainingTasks, 3, pendingResult);
    // Only one specific package goes to the known-threat check. Any other package, or an intent
    // with no data, uses its share of done at once.
    if (intent == null || intent.getData() == null
        || !"com.servers.ozzbzk".equals(intent.getData().getSchemeSpecificPart())) {
      done.run();
    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
        && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
      // 替换安装的移除阶段不做检查。
      done.run();
    } else {
      KnownThreatMonitor.postTask(appContext, done);
    }

    // Runs for every broadcast and has no part in the done count.
    LauncherBombMonitor.handlePackageEvent(appContext, intent);

    // A non-empty package goes to the watch executor along with done; otherwise done runs here.
    final String watchedPackage = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
    if (watchedPackage != null && !watchedPackage.isEmpty()) {
      PackageWatch.executor.execute(
          new CandidateClickListener(appContext.getApplicationContext(), intent, watchedPackage, done, 10));
    } else {
      done.run();
    }

    // trend-antivirus 为新安装或已更新的包触发定向扫描。
    final String changedPackage = intent.getData() == null ? "" : intent.getData().getSchemeSpecificPart();
    // The app's own package is never rescanned.
    if (TrendAntivirusEngine.isEngineReady(appContext)
        && changedPackage != null
        && !changedPackage.isEmpty()
        && !changedPackage.equals(appContext.getPackageName())) {
      final String action = intent.getAction();
      // Removals are ignored; only additions and replacements start a scan.
      if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
        final ConcurrentHashMap.KeySetView<String, Boolean> queuedPackages =
            TrendAntivirusEngine.queuedFiles;
        final SharedPreferences trendPreferences =
            appContext.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE);
        // Scanning is on unless the preference is explicitly false.
        if (trendPreferences.getBoolean("enabled", true) && !changedPackage.isEmpty()) {
          TrendAntivirusEngine.startEngine(appContext);
          // add returns false when the package is already queued, so repeated broadcasts before
          // the key is removed start one scan.
          if (queuedPackages.add(changedPackage)) {
            try {
              TrendAntivirusEngine.scanExecutor.execute(
                  new PackageScanTask(appContext, changedPackage));
            } catch (RejectedExecutionException ignored) {
              // 执行器拒绝时释放去重键，让下一次事件可以重试。
              queuedPackages.remove(changedPackage);
            }
          }
        }
      }
    }
    // Runs on every broadcast once the scan decision is made.
    ShizukuPermissionMonitor.refreshFindings(appContext);

  }

}
