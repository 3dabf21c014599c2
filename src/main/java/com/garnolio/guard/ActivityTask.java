/*
 * Runs one of thirty branches for MainActivity, chosen by the integer code fixed at construction;
 * codes outside 0 to 28 fall to the default branch. Several branches chain: 11 sets deferredFlag
 * and queues 15 on actionExecutor, 15 tries a privileged uninstall and posts 20, and 20 hops to
 * the UI thread to run 1, which clears the flag and opens the system uninstall page. Likewise 24
 * queues 6, 23 hops to 9, and 26 hops to the default branch. State is shared only through
 * MainActivity fields and SharedPreferences. Branch 18 runs a full-device APK scan and reports its
 * outcome through TrendAntivirusEngine.
 */
package com.garnolio.guard;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.veltato.trend.TrendScanner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pairs a target activity with an action code; holds no other state, so the same instance can be
 * posted or run again with the same effect.
 */
public final class ActivityTask implements Runnable {
    /**
     * Selects the switch branch in run; any value other than 0 to 28, including negatives, reaches
     * the default branch.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Clears the activity's stored removal prompt reference and does nothing else.
                activity.removalPrompt = null;
                break;
            case 1: {
                MainActivity activity = this.activity;
                // Clears the flag set by branch 11, so a later branch 11 can queue another
                // uninstall attempt.
                activity.deferredFlag = false;
                activity.refreshUi();
                // The uninstall page opens only while the activity is alive, resumed and not
                // finishing, and KnownThreatMonitor still reports the threat; the refreshUi call
                // above runs regardless.
                if (!activity.destroyed && !activity.isFinishing() && KnownThreatMonitor.isActive(activity) && activity.resumed) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_DELETE,
                                Uri.parse("package:com.servers.ozzbzk")));
                    } catch (ActivityNotFoundException | SecurityException error) {
                        // If no activity handles the delete intent or it is refused, the user is
                        // told to uninstall the package from system app settings instead.
                        NativeNotice.showNotice(activity,
                                "无法打开系统卸载页面，请在系统应用设置中卸载 System Service。",
                                "error", false);
                    }
                }
                break;
            }
            case 2: {
                Context context = activity;
                String selected = ShizukuManagerChooser.selectedManagerPackage(context);
                // An empty selection falls back to the default Shizuku manager package name.
                String managerPackage = selected.isEmpty() ? "moe.shizuku.privileged.api" : selected;
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(managerPackage);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                } else if (!ShizukuManagerChooser.showClientChooser(context, null)) {
                    NativeNotice.showNotice(context, "未找到兼容的 Shizuku 管理器", "error",
                            false);
                }
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                if (!ShizukuManagerChooser.showClientChooser(activity, null)) {
                    NativeNotice.showNotice(activity,
                            "Shizuku Binder 未连接，请先启动兼容管理器",
                            "error", false);
                }
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                GuardEngine engine = activity.guardEngine;
                // Opens a prompt that waits for a trigger and has only a close button.
                NativePrompt.Handle handle = NativePrompt.show(activity, "触发测试",
                        "等待触发", "关闭", null, null, null, 0, 0);
                Handler handler = new Handler(
                        Looper.getMainLooper());
                // The watcher runs on the main looper through this handler, with the prompt
                // handle, activity and engine it needs.
                TriggerTestWatcher step = new TriggerTestWatcher(handle, activity, engine, handler);
                handler.post(step);
                // Closing the prompt hands the same handler and watcher to GuardDispatchTask2 with
                // code 5.
                handle.dismissAction = new GuardDispatchTask2(
                        handler, 5, step);
                break;
            }
            case 5: {
                Context context = activity;
                try {
                    // Opens the overlay permission page scoped to this app's own package URI.
                    context.startActivity(new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName())));
                } catch (ActivityNotFoundException error) {
                    NativeNotice.showPlainNotice(context,
                            "请在系统设置中允许本应用显示悬浮窗");
                }
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                try {
                    // Reached from branch 24 through actionExecutor; any Exception is turned into
                    // a logged notice carrying its message rather than propagating.
                    StorageBombMonitor.setStorageEnabled(activity, true);
                    activity.logAndNotice("入口与存储突增防护已开启，文件检查范围取决于授权");
                } catch (Exception error) {
                    activity.logAndNotice("存储防护开启失败：" + error.getMessage());
                }
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                // Skips the refresh once the activity is destroyed or before the home UI exists.
                if (!activity.destroyed && activity.homeUi != null) {
                    activity.homeUi.refreshDynamicData();
                }
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                String installer;
                try {
                    // Both an Exception and a LinkageError from the installer lookup map to an
                    // empty string, so MainActivityAction2 always receives a non-null installer.
                    installer = SignatureGuard.originalInstaller(activity);
                } catch (Exception | LinkageError ignored) {
                    installer = "";
                }
                activity.runOnUiThread(new MainActivityAction2(activity, installer, 8));
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                if (!activity.destroyed && activity.resumed && !activity.isFinishing()) {
                    try {
                        // A change in the stored authorization source resets all disconnect
                        // tracking, so a lost connection under the old source is not reported for
                        // the new one.
                        String source = activity.getSharedPreferences("authorization-selection", Context.MODE_PRIVATE).getString("source", "");
                        if (!source.equals(activity.pendingText)) {
                            activity.pendingText = source;
                            activity.pendingRefresh = false;
                            activity.lastCheckTime = 0L;
                            activity.dismissed = false;
                        }
                        JSONObject status = activity.guardEngine.connection.statusSnapshot();
                        // When a runtime manager is requested, only its control channel counts;
                        // otherwise the engine must be online, or the source must be root with
                        // root reported.
                        boolean reachable = PrivilegedManagerClient.runtimeRequested(activity)
                                ? PrivilegedManagerClient.controlResponsive()
                                : status.optBoolean("online", false) || ("root".equals(source) && status.optBoolean("root", false));
                        if (reachable) {
                            // Seeing a connection arms detection: pendingRefresh records that
                            // there was a link to lose, and the timer and one-shot notice are
                            // reset.
                            activity.pendingRefresh = true;
                            activity.lastCheckTime = 0L;
                            activity.dismissed = false;
                        } else if (activity.pendingRefresh && !activity.dismissed) {
                            long now = SystemClock.elapsedRealtime();
                            if (activity.lastCheckTime == 0L) {
                                activity.lastCheckTime = now;
                            } else if (now - activity.lastCheckTime > 500L) {
                                activity.dismissed = true;
                                NativeNotice.showPlainNotice(activity, "特权连接已断开，正在恢复");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 10: {
                Context context = activity;
                // Marks the known threat as ignored before cancelling its notification, so the
                // preference holds even when NotificationManager is unavailable.
                context.getSharedPreferences("known-threat", Context.MODE_PRIVATE).edit().putBoolean("ignored", true).apply();
                NotificationManager notifications = context.getSystemService(NotificationManager.class);
                if (notifications != null) {
                    // Known-threat notification id
                    notifications.cancel(446);
                }
                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                // Pure mode blocks the action, and deferredFlag stops a second attempt from being
                // queued while one is already pending.
                if (!PureModePolicy.isPureModeEnabled(activity) && !activity.deferredFlag) {
                    activity.deferredFlag = true;
                    activity.actionExecutor.execute(new ActivityTask(activity, 15));
                }
                break;
            }
            case 12:
                // Clears the activity's stored known-threat prompt reference.
                activity.knownThreatPrompt = null;
                break;
            case 13: {
                MainActivity activity = this.activity;
                if (!activity.destroyed && activity.homeUi != null) {
                    // Same destroyed and missing home UI guard as branch 7 before pruning shortcut
                    // ids.
                    activity.homeUi.pruneShortcutIds();
                }
                break;
            }
            case 14: {
                MainActivity activity = this.activity;
                JSONArray findings;
                // Holding the class lock makes the refresh and the read of the shizuku-watch
                // preferences one step against other code that locks
                // ShizukuPermissionMonitor.class.
                synchronized (ShizukuPermissionMonitor.class) {
                    if (!ShizukuPermissionMonitor.isEnabled(activity)) {
                        findings = new JSONArray();
                    } else {
                        ShizukuPermissionMonitor.refreshFindings(activity);
                        findings = new JSONArray();
                        // Findings are read only when the last scan is flagged scanOk; otherwise
                        // the list stays empty.
                        if (activity.getSharedPreferences("shizuku-watch", Context.MODE_PRIVATE).getBoolean("scanOk", false)) {
                            Set<String> warned = activity.getSharedPreferences("shizuku-watch", Context.MODE_PRIVATE).getStringSet("warned", Collections.<String>emptySet());
                            try {
                                // A parse failure keeps whatever findings were copied before it.
                                JSONArray all = new JSONArray(activity.getSharedPreferences("shizuku-watch", Context.MODE_PRIVATE).getString("findings", "[]"));
                                for (int i = 0; i < all.length(); i++) {
                                    JSONObject finding = all.getJSONObject(i);
                                    // Drops findings whose warning key is already in the warned
                                    // set, so each finding is shown once.
                                    if (!warned.contains(ShizukuPermissionMonitor.toWarningKey(finding))) {
                                        findings.put(finding);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // With no new findings, no UI work is posted.
                if (findings.length() == 0) {
                    break;
                }
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < findings.length(); i++) {
                    JSONObject finding = findings.optJSONObject(i);
                    if (finding != null) {
                        // Each entry becomes a bullet, the name, a newline, the package name and a
                        // blank line; e.g. name A and package p.a give "• A", "p.a", then a blank
                        // line.
                        message.append("• ").append(finding.optString("name"))
                                .append("\n").append(finding.optString("packageName")).append("\n\n");
                    }
                }
                // The text and the findings array go to TaskRunnable with code 11 on the UI
                // thread.
                activity.runOnUiThread(new TaskRunnable(activity, message, findings, 11));
                break;
            }
            case 15: {
                MainActivity activity = this.activity;
                // If pure mode was enabled after branch 11 queued this, the flag is released and
                // nothing is removed.
                if (PureModePolicy.isPureModeEnabled(activity)) {
                    activity.deferredFlag = false;
                } else {
                    try {
                        // A RuntimeException from the privileged uninstall is only logged; control
                        // still goes on to the system uninstall path through branch 20.
                        activity.guardEngine.performAction("uninstall", "com.servers.ozzbzk", 0L, false, null, false);
                    } catch (RuntimeException error) {
                        AppLog.log("WARN", "knownThreat",
                        "特权卸载未完成，转交系统卸载");
                    }
                    KnownThreatMonitor.postTask(activity, new ActivityTask(activity, 20));
                }
                break;
            }
            case 16: {
                MainActivity activity = this.activity;
                boolean serialized = true;
                WallpaperMonitor monitor = WallpaperMonitor.getInstance(activity);
                // Locking the monitor keeps authorization, the capability check, the baseline work
                // and the observation together against other code that locks the same monitor.
                synchronized (monitor) {
                    activity.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE)
                            .edit().putBoolean("authorized", true).apply();
                    try {
                        monitor.checkCanSetWallpaper(true);
                        // A stored capture time above zero means a baseline exists and is
                        // verified; otherwise the first baseline is captured.
                        if (activity.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE)
                                .getLong("captured-at", 0L) > 0L) {
                            monitor.verifyBaseline();
                        } else {
                            monitor.captureBaseline();
                        }
                        monitor.getCurrentObservation();
                        // Success records the capability as available and removes any earlier
                        // unavailable reason.
                        activity.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE).edit()
                                .putBoolean("capability-available", true)
                                .remove("unavailable-reason")
                                .apply();
                    } catch (Exception e) {
                        // Any failure goes to the monitor, and serialized is set false so
                        // MenuActionTask shows the failed outcome.
                        monitor.handleFailure(e);
                        serialized = false;
                    }
                }
                activity.refreshUi();
                activity.runOnUiThread(new MenuActionTask(activity, serialized, 0));
                break;
            }
            case 17: {
                MainActivity activity = this.activity;
                try {
                    // Request code 114 identifies this result when it comes back to the activity.
                    activity.startActivityForResult(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName())), 114);
                } catch (RuntimeException error) {
                    // Clears the waiting flag so the activity does not expect a result from a page
                    // that never opened.
                    activity.awaitingAllFilesAccess = false;
                    NativeNotice.showPlainNotice(activity, "无法打开文件访问设置");
                }
                break;
            }
            case 18:
                runTrendScan();
                break;
            case 19: {
                MainActivity activity = this.activity;
                PrivilegedKeepAliveService.reconnectIfConfigured(activity);
                break;
            }
            case 20: {
                MainActivity activity = this.activity;
                // Moves branch 1 onto the UI thread, since it starts an activity and refreshes the
                // UI.
                activity.runOnUiThread(new ActivityTask(activity, 1));
                break;
            }
            case 21:
                activity.confirmationPending = false;
                break;
            case 22: {
                Context context = activity;
                // Records in preferences that original-app removal has been offered.
                context.getSharedPreferences("verified_signer", Context.MODE_PRIVATE).edit().putBoolean("original-removal-offered", true).apply();
                break;
            }
            case 23: {
                MainActivity activity = this.activity;
                activity.refreshUi();
                // Refreshes first, then runs the connection check of branch 9 on the UI thread.
                activity.runOnUiThread(new ActivityTask(activity, 9));
                break;
            }
            case 24: {
                MainActivity activity = this.activity;
                // Clears the pending consent, then enables storage protection off the UI thread
                // through branch 6.
                activity.storageConsentPending = false;
                activity.actionExecutor.execute(new ActivityTask(activity, 6));
                // All-files access is requested only on Android 11 and later when not yet granted;
                // if the page cannot open, the user learns that basic storage protection is
                // already on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && !activity.hasAllFilesAccess()) {
                    try {
                        activity.requestAllFilesAccess();
                    } catch (RuntimeException error) {
                        activity.logAndNotice("文件访问权限页面暂不可用；基础存储防护已开启");
                    }
                }
                break;
            }
            case 25: {
                MainActivity activity = this.activity;
                // Logs that the experimental protection was not confirmed and stays off.
                activity.logAndNotice("未确认实验防护，保持关闭");
                break;
            }
            case 26: {
                MainActivity activity = this.activity;
                // Hops to the UI thread with code 29, which reaches the default branch and offers
                // original removal.
                activity.runOnUiThread(new ActivityTask(activity, 29));
                break;
            }
            case 27:
                activity.shizukuWatchPaused = false;
                break;
            case 28: {
                MainActivity activity = this.activity;
                activity.refreshUi();
                activity.showKnownThreatPrompt(false);
                break;
            }
            default: {
                MainActivity activity = this.activity;
                activity.offerOriginalRemoval();
                break;
            }
        }
    }

    /**
     * Collects suspicious installed apps' APKs and any APK files found on storage volumes, scans
     * each with TrendScanner, merges remote classifications and records threats, then reports a
     * completed, cancelled or failed status; each file costs one progress begin and one finish.
     */
    private void runTrendScan() {
        Context context = activity;
        try {
            // Keyed by canonical path in insertion order, so the same file reached through
            // different paths is scanned once, and installed apps come before loose files; apks
            // maps a path back to its installed app.
            LinkedHashMap<String, File> candidates = new LinkedHashMap<>();
            HashMap<String, ApplicationInfo> apks = new HashMap<>();
            PackageManager packages = context.getPackageManager();
            List<ApplicationInfo> installed = packages.getInstalledApplications(
                    PackageManager.GET_DISABLED_COMPONENTS);
            for (ApplicationInfo app : installed) {
                TrendAntivirusEngine.resetScanProgress();
                // Skips this app itself.
                if (app.packageName.equals(context.getPackageName())) {
                    continue;
                }
                if (AntivirusScanPolicy.isExcluded(context, app.packageName)) {
                    continue;
                }
                PackageInfo info;
                try {
                    info = packages.getPackageInfo(app.packageName,
                            PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                } catch (PackageManager.NameNotFoundException ignored) {
                    continue;
                }
                String label = String.valueOf(packages.getApplicationLabel(app));
                // Only installed apps judged suspicious add their base and split APKs to the
                // candidates.
                if (!AntivirusScanPolicy.isSuspiciousApp(context, info, label)) {
                    continue;
                }
                if (app.sourceDir != null) {
                    File file = new File(app.sourceDir);
                    // getCanonicalPath can throw IOException, which ends the whole scan in the
                    // outer handler with a failed status.
                    candidates.put(file.getCanonicalPath(), file);
                    apks.put(file.getCanonicalPath(), app);
                }
                if (app.splitSourceDirs != null) {
                    for (String path : app.splitSourceDirs) {
                        File file = new File(path);
                        candidates.put(file.getCanonicalPath(), file);
                        apks.put(file.getCanonicalPath(), app);
                    }
                }
            }
            HashSet<String> roots = new HashSet<>();
            // The roots set is shared across every collectApks call.
            MainActivity.collectApks(Environment.getExternalStorageDirectory(),
                    candidates, roots);
            File storage = new File("/storage");
            File[] volumes = storage.listFiles();
            if (volumes != null) {
                for (File volume : volumes) {
                    // Skips emulated and self, which stand for the primary external storage
                    // scanned just above, so other volumes are added once.
                    if (volume.isDirectory() && !"emulated".equals(volume.getName())
                            && !"self".equals(volume.getName())) {
                        MainActivity.collectApks(volume, candidates, roots);
                    }
                }
            }
            int risks = 0;
            int incomplete = 0;
            // The pending count covers every candidate, including files later skipped by exclusion
            // or prefilter.
            TrendAntivirusEngine.scanProgress.setPendingCount(candidates.size());
            TrendScanner.loadFromApk();
            for (File file : candidates.values()) {
                TrendAntivirusEngine.resetScanProgress();
                JSONObject verdict;
                PackageInfo info;
                try {
                    TrendAntivirusEngine.scanProgress.beginPackage(
                            "", file.getName());
                    TrendAntivirusEngine.scanProgress.setActivity(
                            "正在扫描：" + file.getName());
                    info = packages.getPackageArchiveInfo(file.getAbsolutePath(),
                            PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                    ApplicationInfo application;
                    // An unreadable archive counts as incomplete through the Exception handler.
                    if (info == null || (application = info.applicationInfo) == null) {
                        throw new Exception("无法读取 APK 清单");
                    }
                    // Pointing both source paths at the file lets the label and resources load
                    // from the archive itself.
                    application.sourceDir = file.getAbsolutePath();
                    info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                    String packageName = info.packageName;
                    // Excluded packages finish their progress entry and are skipped without
                    // counting as risk or incomplete.
                    if (AntivirusScanPolicy.isExcluded(context, packageName)) {
                        if (!TrendAntivirusEngine.isScanFinished()) {
                            TrendAntivirusEngine.finishScan(false);
                        }
                        continue;
                    }
                    String label = String.valueOf(packages.getApplicationLabel(info.applicationInfo));
                    // Pure mode skips the remote feed, so featureClass stays NONE.
                    boolean pureMode = PureModePolicy.isPureModeEnabled(context);
                    RemoteThreatFeed.FeatureClass featureClass = RemoteThreatFeed.FeatureClass.NONE;
                    if (!pureMode) {
                        featureClass = RemoteThreatFeed.classify(packageName, label);
                    }
                    boolean structuredExploit = false;
                    try {
                        // The parse stops after 51 activities, enough to tell whether there are
                        // more than 50; a read error leaves structuredExploit false.
                        structuredExploit = LauncherManifest.parseManifest(file, 51).activityCount > 50;
                    } catch (IOException ignored) {
                    }
                    // The native scan runs only when the package looks suspicious by name or
                    // label, declares overlay or accessibility use, or has over 50 activities.
                    if (!AntivirusScanPolicy.isSuspicious(context, packageName, label)
                            && !AntivirusScanPolicy.hasOverlayOrAccessibility(info) && !structuredExploit) {
                        if (!TrendAntivirusEngine.isScanFinished()) {
                            TrendAntivirusEngine.finishScan(false);
                        }
                        continue;
                    }
                    String json = TrendScanner.scanApkJson(file.getAbsolutePath());
                    verdict = new JSONObject(json);
                    TrendAntivirusEngine.resetScanProgress();
                    // An error key or a missing verdict counts as incomplete.
                    if (verdict.has("error") || !verdict.has("verdict")) {
                        throw new Exception(verdict.optString("error", "无有效扫描结果"));
                    }
                    // Grayscale covers both malicious and suspicious scanner verdicts.
                    boolean grayscale = "malicious".equals(verdict.optString("verdict"))
                            || "suspicious".equals(verdict.optString("verdict"));
                    if (featureClass != RemoteThreatFeed.FeatureClass.NONE) {
                        // A remote classification overrides the scanner: CERTAIN becomes malicious
                        // and other non-NONE classes become suspicious, with a matching reason,
                        // and grayscale is forced true.
                        verdict.put("verdict", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN ? "malicious" : "suspicious")
                                .put("reason", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN
                                        ? "该软件存在黑客行为，它会危害设备的安全"
                                        : "该软件可能存在黑客行为，但我们无法确定");
                        grayscale = true;
                    }
                    boolean certain = AntivirusScanPolicy.isMaliciousVerdict(verdict);
                    // A grayscale file is reported unless it has over 50 activities without a
                    // certain verdict. Example: a suspicious verdict with 60 activities and
                    // isMaliciousVerdict false is not reported; the same verdict with 10
                    // activities is.
                    if (grayscale && !structuredExploit || (grayscale && certain)) {
                        Uri uri = Uri.fromFile(file);
                        String fileName = file.getName();
                        JSONObject threat = AntivirusApkReport.buildReport(context, verdict, uri, fileName, file);
                        ApplicationInfo installedApk = apks.get(file.getCanonicalPath());
                        if (installedApk != null) {
                            // If the package was removed after listing, NameNotFoundException
                            // counts the file as incomplete.
                            PackageInfo installedInfo = context.getPackageManager().getPackageInfo(installedApk.packageName, 0);
                            // A version ignored at this lastUpdateTime is skipped; an update gives
                            // a new time and so a new report.
                            if (TrendAntivirusEngine.isIgnoredVersion(context,
                                    installedApk.packageName, installedInfo.lastUpdateTime)) {
                                if (!TrendAntivirusEngine.isScanFinished()) {
                                    TrendAntivirusEngine.finishScan(false);
                                }
                                continue;
                            }
                            threat.put("installed", true)
                                    .put("packageName", installedApk.packageName)
                                    .put("label", String.valueOf(
                                            context.getPackageManager().getApplicationLabel(installedApk)))
                                    .put("lastUpdateTime", installedInfo.lastUpdateTime)
                                    .put("installationIdentity",
                                            InterventionSnapshot.describeInstalled(context, installedApk.packageName));
                        } else if (TrendAntivirusEngine.isIgnored(
                                context, threat.optString("ignoreKey"))) {
                            if (!TrendAntivirusEngine.isScanFinished()) {
                                TrendAntivirusEngine.finishScan(false);
                            }
                            continue;
                        } else {
                            threat.put("packageName", packageName).put("label", label);
                        }
                        TrendAntivirusEngine.scanProgress.addThreat(threat);
                        risks++;
                    }
                    // Each finish is guarded, so a file already finished elsewhere is not finished
                    // twice.
                    if (!TrendAntivirusEngine.isScanFinished()) {
                        TrendAntivirusEngine.finishScan(false);
                    }
                } catch (InterruptedException interrupted) {
                    if (!TrendAntivirusEngine.isScanFinished()) {
                        TrendAntivirusEngine.finishScan(false);
                    }
                    throw interrupted;
                } catch (Exception error) {
                    // Other exceptions close progress with the failure flag, add to incomplete and
                    // go on to the next file.
                    incomplete++;
                    AppLog.log("WARN", "trendAntivirus", file.getName() + "：" + error.getMessage());
                    if (!TrendAntivirusEngine.isScanFinished()) {
                        TrendAntivirusEngine.finishScan(true);
                    }
                    continue;
                } catch (Throwable throwable) {
                    if (!TrendAntivirusEngine.isScanFinished()) {
                        TrendAntivirusEngine.finishScan(false);
                    }
                    throw throwable;
                }
            }
            // Example: two risks and one incomplete give "2 个风险，1 个未完成检查"; with no incomplete
            // files the second part is left out.
            String message = risks + " 个风险";
            if (incomplete > 0) {
                message += "，" + incomplete + " 个未完成检查";
            }
            TrendAntivirusEngine.reportStatus("completed", "扫描完成，发现 " + message);
        } catch (InterruptedException interrupted) {
            try {
                // A failure while reporting cancellation is swallowed so run still returns
                // normally.
                TrendAntivirusEngine.reportStatus("cancelled", "扫描已停止");
            } catch (Exception ignored) {
            }
        } catch (Exception | LinkageError error) {
            try {
                // Reports failure, then logs the cause message under the trendAntivirus tag.
                TrendAntivirusEngine.reportStatus("failed", "扫描未完成");
            } catch (Exception ignored) {
            }
            AppLog.log("WARN", "trendAntivirus", "设备扫描未完成：" + error.getMessage());
        }
    }
}
