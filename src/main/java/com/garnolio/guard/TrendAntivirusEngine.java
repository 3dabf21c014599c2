/*
 * Runs an on-device antivirus workflow with three parts: full scans of user-installed apps through
 * TrendScanner, with shared progress kept in scanProgress; single-file scans queued on a
 * one-thread executor; and threat prompts shown one at a time on the main thread. startEngine
 * lazily creates scanExecutor, so scanFile must call it before submitting work. Automatic reports
 * pass isEngineReady and the persisted ignore list of "package|lastUpdateTime" keys, then are
 * posted to mainHandler. addPendingThreat fills pendingThreats, which showNextThreat drains while
 * promptShowing and retryScheduled keep one prompt and one delayed retry active.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.veltato.trend.TrendScanner;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TrendAntivirusEngine {
    /**
     * Dedup set of "file:<absolute path>" keys. scanFile adds a key before submitting and removes
     * it again if the executor rejects the task.
     */
    public static final ConcurrentHashMap.KeySetView queuedFiles = ConcurrentHashMap.newKeySet();
    private static final int QUEUE_LIMIT = 48;
    /**
     * Insertion-ordered map from key to AutomaticThreat, so the first key is always the oldest
     * entry. addPendingThreat evicts that entry at 48, and showNextThreat walks the map in the
     * same order.
     */
    public static final LinkedHashMap pendingThreats = new LinkedHashMap();
    /**
     * Set by requestScan after it has already started scanProgress. runScan consumes it with
     * getAndSet(false) so that it does not call start a second time.
     */
    public static final AtomicBoolean scanRequested = new AtomicBoolean();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked and set inside the synchronized startEngine, so the executor and download watch are
     * created once per process.
     */
    public static volatile boolean started;
    /**
     * Set only after NativePrompt returns a handle, so showNextThreat returns early while a prompt
     * is up.
     */
    public static boolean promptShowing;
    /**
     * Guards scheduleRetry so that at most one delayed retry is posted at a time.
     */
    public static boolean retryScheduled;
    /**
     * Null until startEngine runs; scanFile relies on startEngine having run before it calls
     * execute.
     */
    public static ThreadPoolExecutor scanExecutor;
    public static final ScanProgress scanProgress = new ScanProgress();

    /**
     * Either package-backed (sourceFile null; change is detected through lastUpdateTime) or
     * file-backed, built from JSON (change is detected through file size and modification time).
     */
    public static final class AutomaticThreat {
        public final Context context;
        public final String packageName;
        public final String label;
        public final String reason;
        public final String apkPath;
        public final String key;
        public final String note;
        public final long lastUpdateTime;
        public final String featureClass;
        public final File sourceFile;
        public final long sourceSize;
        public final long sourceModified;
        public final String iconPng;

        public AutomaticThreat(Context context, String packageName, String label, String reason, String apkPath, String key, String note, long lastUpdateTime, String featureClass) {
            this.context = context;
            this.packageName = packageName;
            this.label = label;
            this.reason = reason;
            this.apkPath = apkPath;
            this.key = key;
            this.note = note;
            this.lastUpdateTime = lastUpdateTime;
            // A null feature class is stored as "none", so the prompt always receives a non-null
            // class string.
            this.featureClass = featureClass == null ? "none" : featureClass;
            // A null sourceFile is how showNextThreat tells package threats apart; it then picks
            // the change check and the icon source from it.
            this.sourceFile = null;
            this.sourceSize = 0L;
            this.sourceModified = 0L;
            this.iconPng = "";
        }

        /**
         * Missing JSON keys become "" through optString and 0 through optLong, while featureClass
         * falls back to "none". The APK path always comes from the source file, not from the JSON.
         */
        public AutomaticThreat(Context context, JSONObject item, File source, String key) {
            this.context = context;
            this.packageName = item.optString("packageName");
            this.label = item.optString("label");
            this.reason = item.optString("reason");
            this.apkPath = source.getAbsolutePath();
            this.key = key;
            this.note = "";
            this.lastUpdateTime = 0L;
            this.featureClass = item.optString("featureClass", "none");
            this.sourceFile = source;
            this.sourceSize = item.optLong("sourceSize");
            this.sourceModified = item.optLong("sourceModified");
            this.iconPng = item.optString("iconPng");
        }

        /**
         * True only when the file still exists as a regular file and both length and mtime match
         * the recorded values. For example, a recorded size of 1048576 against a current 1048577
         * gives false, and showNextThreat then drops the threat.
         */
        public boolean isSourceUnchanged() {
            File source = sourceFile;
            return source != null && source.isFile() && source.length() == sourceSize && source.lastModified() == sourceModified;
        }
    }

    /**
     * "enabled" defaults to true but "automatic" defaults to false, so automatic scanning stays
     * off until setAutoScan stores true.
     */
    public static boolean isAutoScanEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE);
        return prefs.getBoolean("enabled", true) && prefs.getBoolean("automatic", false);
    }

    public static boolean isEngineReady(Context context) {
        try {
            GuardEngine engine = GuardApp.engineFrom(context);
            // Requires automatic mode, a non-null activated engine, and an engine config whose
            // "enabled" is not false.
            if (!isAutoScanEnabled(context) || engine == null || !engine.isActivated() || !engine.config().optBoolean("enabled", true)) return false;
            return true;
        } catch (Exception ignored) {
            // Any exception while reading the engine or its config counts as not ready, so callers
            // silently skip their work.
            return false;
        }
    }

    /**
     * Reports whether a stop has been requested on the shared progress.
     */
    public static boolean isScanFinished() {
        return scanProgress.isStopRequested();
    }

    /**
     * Throws InterruptedException when a stop has been requested; otherwise it changes nothing.
     */
    public static void resetScanProgress() throws InterruptedException {
        scanProgress.throwIfStopRequested();
    }

    public static void scanFile(Context context, File file) {
        // Work is queued against the application context, so a queued task does not hold an
        // Activity.
        Context app = context.getApplicationContext();
        // Missing, non-regular and zero-length files are skipped before any queueing.
        if (!isEngineReady(app) || !file.isFile() || file.length() == 0L) return;
        startEngine(app);
        String key = "file:" + file.getAbsolutePath();
        // add returns false when the same path is already queued, so a duplicate request is
        // dropped.
        if (!queuedFiles.add(key)) return;
        try {
            // The executor has one worker and a 48-slot queue with AbortPolicy. When the queue is
            // full the rejection is caught and the key is removed, so a later request for the same
            // file can queue again.
            scanExecutor.execute(new TaskRunnable(app, file, key, 26));
        } catch (RejectedExecutionException ignored) {
            queuedFiles.remove(key);
        }
    }

    public static void scanPackage(Context context, String packageName, String verdict, long version, String featureClass, String featureMessage) {
        if (!isEngineReady(context) || AntivirusScanPolicy.isExcluded(context, packageName)) return;
        // Version-scoped key, for example "com.example.app|42", in the same format the ignore list
        // stores.
        String key = packageName + "|" + version;
        // The ignore-list check runs before startEngine, so an ignored version never starts the
        // engine.
        if (isInIgnoreList(context, key)) return;
        startEngine(context);
        EmergencyPromptTask2 prompt = new EmergencyPromptTask2(key, context, packageName, verdict, featureMessage, version, featureClass);
        mainHandler.post(prompt);
    }

    public static void reportSuspiciousPackage(Context context, JSONObject verdict, PackageInfo packageInfo) {
        // Needs the suspicious or malicious flag in the verdict; excluded packages are also
        // skipped.
        if (!isEngineReady(context) || AntivirusScanPolicy.isExcluded(context, packageInfo.packageName) || (!verdict.optBoolean("suspicious") && !verdict.optBoolean("malicious"))) return;
        String featureClass = verdict.optString("featureClass", "none");
        // The "certain" class is matched ignoring case, and returns without posting a prompt.
        if ("certain".equalsIgnoreCase(featureClass)) return;
        String packageName = packageInfo.packageName;
        // lastUpdateTime serves as the version, so an update produces a new key and an earlier
        // ignore no longer matches it.
        long version = packageInfo.lastUpdateTime;
        String key = packageName + "|" + version;
        if (isInIgnoreList(context, key)) return;
        // Message fallback order: featureMessage, then the first "reasons" entry, then a fixed
        // default text.
        String message = verdict.optString("featureMessage", "");
        if (message.isEmpty()) {
            JSONArray reasons = verdict.optJSONArray("reasons");
            if (reasons != null && reasons.length() > 0) message = reasons.optString(0, "");
        }
        if (message.isEmpty()) message = "检测到可疑静态行为";
        startEngine(context);
        AutomaticThreatTask threat = new AutomaticThreatTask(key, context, packageName, verdict, message, packageInfo, version, featureClass);
        mainHandler.post(threat);
    }

    public static void finishScan(boolean success) {
        // Passes the flag straight to recordCompleted, the same call runScan makes after each
        // package with its incomplete flag.
        scanProgress.recordCompleted(success);
    }

    public static void reportApkCount(int count) {
        // Holding the scanProgress monitor updates the total and the activity text together for
        // readers that lock the same object.
        synchronized(scanProgress) {
            scanProgress.totalPackages = count;
            scanProgress.activity = "正在读取目录，已发现 " + count + " 个 APK";
        }
    }

    public static void reportStatus(String state, String message) {
        scanProgress.finish(state, message);
    }

    public static void addIgnored(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE);
        // Copies into a new HashSet because SharedPreferences requires that the set it returns not
        // be modified. Adding a key that is already present leaves the set unchanged.
        HashSet items = new HashSet(prefs.getStringSet("ignored", Collections.emptySet()));
        items.add(key);
        prefs.edit().putStringSet("ignored", items).apply();
    }

    public static boolean isIgnored(Context context, String key) {
        // A null or empty key returns false without reading preferences.
        return key != null && !key.isEmpty() && isInIgnoreList(context, key);
    }

    public static boolean isInIgnoreList(Context context, String key) {
        // Reads the persisted set on every call; a missing set behaves as empty.
        return context.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE).getStringSet("ignored", Collections.emptySet()).contains(key);
    }

    public static boolean isIgnoredVersion(Context context, String packageName, long version) {
        // Builds the same "package|version" key format that scanPackage and runScan check.
        return isInIgnoreList(context, packageName + "|" + version);
    }

    public static synchronized void requestScan(MainActivity context) {
        // start runs before the flag is set. If start throws, the flag stays false and runScan
        // will try to start on its own.
        startEngine(context);
        scanProgress.start();
        scanRequested.set(true);
    }

    public static void addPendingThreat(AutomaticThreat threat) {
        // At capacity the oldest key is evicted first. Putting an existing key replaces its threat
        // but keeps its original position in the order.
        if (pendingThreats.size() >= 48) pendingThreats.remove(pendingThreats.keySet().iterator().next());
        pendingThreats.put(threat.key, threat);
        // Every addition immediately tries to display the oldest eligible threat.
        showNextThreat();
    }

    public static boolean cancelScan() {
        boolean cancelled = false;
        synchronized(scanProgress) {
            // Only a running scan can be cancelled; otherwise this returns false and changes
            // nothing.
            if ("running".equals(scanProgress.state)) {
                scanProgress.stopRequested = true;
                cancelled = true;
                // Wakes any thread waiting on the scanProgress monitor so it can observe the stop
                // flag.
                scanProgress.notifyAll();
            }
        }
        if (cancelled) scanProgress.setActivity("正在停止扫描");
        return cancelled;
    }

    public static JSONObject runScan(Context context) throws JSONException {
        startEngine(context);
        // When requestScan already started the progress, start is skipped. Otherwise an
        // IllegalStateException from start is treated as another scan in progress, and a not-ok
        // result with the current snapshot is returned.
        boolean requested = scanRequested.getAndSet(false);
        if (!requested) {
            try {
                scanProgress.start();
            } catch (IllegalStateException busy) {
                return new JSONObject().put("ok", false).put("message", "扫描正在进行").put("scan", scanProgress.toJson());
            }
        }
        PackageManager pm = context.getPackageManager();
        JSONArray threats = new JSONArray();
        JSONArray failures = new JSONArray();
        try {
            ArrayList packages = new ArrayList();
            // First pass: skips this app, system and updated-system apps, excluded packages,
            // vanished packages, and apps isSuspiciousApp rejects. Only the apps that remain are
            // scanned and counted.
            for (ApplicationInfo item : pm.getInstalledApplications(0)) {
                if (item == null || item.packageName == null || item.packageName.equals(context.getPackageName()) || (item.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 || AntivirusScanPolicy.isExcluded(context, item.packageName)) continue;
                PackageInfo packageInfo;
                try {
                    packageInfo = pm.getPackageInfo(item.packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
                } catch (PackageManager.NameNotFoundException ignored) {
                    continue;
                }
                String label = String.valueOf(pm.getApplicationLabel(item));
                if (AntivirusScanPolicy.isSuspiciousApp(context, packageInfo, label)) packages.add(item);
            }
            // The pending count is set before the scanning loop, so progress shows the total from
            // the first package onward.
            scanProgress.setPendingCount(packages.size());
            for (Object item : packages) {
                ApplicationInfo info = (ApplicationInfo) item;
                // A stop request throws InterruptedException here, which leaves the loop and
                // reaches the outer cancellation handling.
                scanProgress.throwIfStopRequested();
                String packageName = info.packageName;
                // Set when the package could not be checked completely.
                boolean incomplete = false;
                try {
                    String label = String.valueOf(pm.getApplicationLabel(info));
                    scanProgress.beginPackage(packageName, label);
                    scanProgress.setActivity("正在扫描：" + label);
                    boolean pureMode = PureModePolicy.isPureModeEnabled(context);
                    // Pure mode skips the remote feed, so every package goes on to the native
                    // scanner.
                    RemoteThreatFeed.FeatureClass featureClass = pureMode ? RemoteThreatFeed.FeatureClass.NONE : RemoteThreatFeed.classify(packageName, label);
                    // A feed match reports the app without running TrendScanner and does not mark
                    // it incomplete. CERTAIN maps to malicious/certain, and any other non-NONE
                    // class maps to suspicious/suspect.
                    if (featureClass != RemoteThreatFeed.FeatureClass.NONE) {
                        JSONObject threat = new JSONObject()
                                .put("packageName", packageName)
                                .put("label", label)
                                .put("verdict", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN ? "malicious" : "suspicious")
                                .put("featureClass", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN ? "certain" : "suspect")
                                .put("featureMessage", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN ? "该软件存在黑客行为，它会危害设备的安全" : "该软件可能存在黑客行为，但我们无法确定")
                                .put("reason", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN ? "该软件存在黑客行为，它会危害设备的安全" : "该软件可能存在黑客行为，但我们无法确定")
                                .put("lastUpdateTime", pm.getPackageInfo(packageName, 0).lastUpdateTime)
                                .put("installationIdentity", InterventionSnapshot.describeInstalled(context, packageName));
                        // Uses the same "package|lastUpdateTime" key that addIgnored stores.
                        if (!isInIgnoreList(context, packageName + "|" + threat.optLong("lastUpdateTime"))) {
                            threats.put(threat);
                            scanProgress.addThreat(threat);
                        }
                        continue;
                    }
                    // A registration count of zero or less means the APK path could not be read,
                    // so the package counts as incomplete.
                    if (TrendScanner.registerFromPackageManager(context, packageName) <= 0) {
                        incomplete = true;
                        failures.put(packageName);
                        scanProgress.log("未能读取 APK 路径");
                        continue;
                    }
                    // Fetched for its lastUpdateTime, which forms the ignore key below.
                    PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    TrendScanner.ScanResult result = TrendScanner.scan(packageName, label);
                    // Checked again after the native scan, which may take long, so a stop request
                    // is honoured before any result is recorded.
                    scanProgress.throwIfStopRequested();
                    // A result that is not located, has no APKs, carries an error or lists no APK
                    // paths is incomplete. The logged reason defaults when the scanner gives none.
                    if (!result.located || result.apkCount <= 0 || result.error != null || result.getApkPaths() == null || result.getApkPaths().isEmpty()) {
                        incomplete = true;
                        failures.put(packageName);
                        scanProgress.log("扫描未完成：" + (result.reason == null ? "无法确认 APK 内容" : result.reason));
                        continue;
                    }
                    String key = packageName + "|" + installed.lastUpdateTime;
                    // Packages with more than 50 launchers need isMaliciousVerdict to confirm the
                    // raw JSON; unparsable JSON counts as unconfirmed. For example, 51 launchers
                    // with a bad rawJson is not reported even with a malicious verdict, while 10
                    // launchers needs no confirmation.
                    boolean launcher = AntivirusScanPolicy.countLaunchers(context, packageName) > 50;
                    boolean verdictConfirmed;
                    try {
                        verdictConfirmed = launcher && AntivirusScanPolicy.isMaliciousVerdict(new JSONObject(result.rawJson));
                    } catch (Exception invalid) {
                        verdictConfirmed = false;
                    }
                    boolean deeplyVerified = !launcher || verdictConfirmed;
                    // Reports only malicious or suspicious verdicts that passed that check and
                    // whose version is not ignored.
                    if (!isInIgnoreList(context, key) && (("malicious".equals(result.verdict) || "suspicious".equals(result.verdict)) && deeplyVerified)) {
                        JSONObject threat = new JSONObject()
                                .put("packageName", packageName)
                                .put("label", label)
                                .put("verdict", result.verdict)
                                .put("score", result.score)
                                .put("reason", result.reason)
                                .put("apkDir", result.apkDir)
                                .put("rawJson", result.rawJson)
                                .put("lastUpdateTime", installed.lastUpdateTime)
                                .put("installationIdentity", InterventionSnapshot.describeInstalled(context, packageName));
                        threats.put(threat);
                        scanProgress.addThreat(threat);
                    }
                } catch (Exception error) {
                    // A stop request ends the whole scan instead of failing this package.
                    if (error instanceof InterruptedException) throw rethrowUnchecked(error);
                    // Any other exception marks the package incomplete, puts its class name in the
                    // progress log and its message in AppLog.
                    incomplete = true;
                    failures.put(packageName);
                    scanProgress.log("扫描失败：" + error.getClass().getSimpleName());
                    AppLog.log("WARN", "trendAntivirus", packageName + "：静态检查未完成，" + error.getMessage());
                } finally {
                    // Runs after each continue as well, so every package that is not cancelled is
                    // recorded once. A stopped package is not counted.
                    if (!scanProgress.isStopRequested()) scanProgress.recordCompleted(incomplete);
                }
            }
            // Catches a stop requested during the last package, which the loop's own check would
            // miss.
            scanProgress.throwIfStopRequested();
            JSONObject progress = scanProgress.toJson();
            // The incomplete count comes from the progress snapshot, not from the failures array.
            // It takes priority in the message: 2 incomplete and 3 threats yields only the
            // incomplete wording.
            int incomplete = progress.optInt("incompleteCount");
            String finalMessage = incomplete > 0 ? "扫描完成，" + incomplete + " 个应用未能完整检查"
                    : threats.length() > 0 ? "扫描完成，发现 " + threats.length() + " 个风险应用"
                    : "扫描完成，当前特征未发现风险";
            scanProgress.finish("completed", finalMessage);
            return new JSONObject()
                    .put("ok", true)
                    .put("total", packages.size())
                    .put("completed", progress.optInt("completed"))
                    .put("incompleteCount", incomplete)
                    .put("failures", failures)
                    .put("threats", threats)
                    .put("scan", scanProgress.toJson())
                    .put("message", finalMessage);
        } catch (UnsatisfiedLinkError error) {
            // UnsatisfiedLinkError is an Error, so the Exception handler below would not catch it.
            // The scan is marked failed and the error propagates.
            scanProgress.finish("failed", "扫描引擎加载失败");
            throw error;
        } catch (Exception error) {
            // Cancellation returns ok with cancelled set, and any failure while finishing the
            // progress is swallowed so that result is still returned.
            if (error instanceof InterruptedException) {
                try {
                    scanProgress.finish("cancelled", "扫描已停止");
                } catch (Exception ignored) {
                }
                return new JSONObject().put("ok", true).put("cancelled", true).put("scan", scanProgress.toJson());
            }
            // Any other exception counts as cancellation if a stop was requested meanwhile;
            // otherwise the scan is marked failed and the exception is rethrown unchecked.
            boolean cancelled = scanProgress.isStopRequested();
            scanProgress.finish(cancelled ? "cancelled" : "failed", cancelled ? "扫描已停止" : "扫描未完成：" + error.getMessage());
            if (cancelled) return new JSONObject().put("ok", true).put("cancelled", true).put("scan", scanProgress.toJson());
            throw rethrowUnchecked(error);
        }
    }

    public static void scheduleRetry() {
        // No retry is posted while one is pending or when nothing is waiting.
        if (retryScheduled || pendingThreats.isEmpty()) return;
        retryScheduled = true;
        BubbleCleanupTask retry = new BubbleCleanupTask(17);
        // BubbleCleanupTask with argument 17 runs on the main thread after one second.
        mainHandler.postDelayed(retry, 1000);
    }

    public static void setAutoScan(MainActivity context, boolean enabled) {
        // The preference write is asynchronous through apply; the download watch is restarted
        // right after.
        context.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE).edit().putBoolean("automatic", enabled).apply();
        AntivirusDownloadWatch.start(context);
    }

    public static void setEnabled(MainActivity context, boolean enabled) {
        // Same pattern as setAutoScan, but writes the master "enabled" switch that
        // isAutoScanEnabled also requires.
        context.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        AntivirusDownloadWatch.start(context);
        if (!enabled) AppLog.log("INFO", "trendAntivirus", "反病毒引擎已关闭");
    }

    public static void showNextThreat() {
        if (promptShowing) return;
        // Another threat prompt is already visible, so this one waits for a retry instead of
        // stacking on top.
        if (EmergencyPrompt.isShowing() || NativePrompt.hasThreatPrompt()) {
            scheduleRetry();
            return;
        }
        // Iterates over a copy so that entries can be removed during the loop without
        // ConcurrentModificationException.
        for (Object entry : new ArrayList(pendingThreats.values())) {
            AutomaticThreat item = (AutomaticThreat) entry;
            // Drops entries whose engine is no longer ready or whose key was ignored since
            // queueing.
            if (!isEngineReady(item.context) || isInIgnoreList(item.context, item.key)) {
                pendingThreats.remove(item.key);
                continue;
            }
            try {
                // Package threats are stale when lastUpdateTime moved; file threats are stale when
                // isSourceUnchanged fails. Stale entries are dropped, not shown.
                boolean changed = item.sourceFile == null
                        ? item.context.getPackageManager().getPackageInfo(item.packageName, 0).lastUpdateTime != item.lastUpdateTime
                        : !item.isSourceUnchanged();
                if (changed) {
                    pendingThreats.remove(item.key);
                    continue;
                }
                MainActivity activity = (MainActivity) MainActivity.currentActivity.get();
                // The current activity is used only when it is not destroyed, is resumed and is
                // not finishing.
                Context display = activity != null && !activity.destroyed && activity.resumed && !activity.isFinishing()
                        ? activity : null;
                // Overlay permission allows showing the prompt from the application context.
                // Without it and without a usable activity, the entry stays queued and a retry is
                // scheduled.
                boolean authorized = Settings.canDrawOverlays(item.context);
                if (display == null && !authorized) {
                    scheduleRetry();
                    return;
                }
                Context application = authorized ? item.context.getApplicationContext() : display;
                Drawable icon = null;
                // Package threats load the installed icon, and a NameNotFoundException drops the
                // entry. File threats decode the Base64 PNG; an empty or undecodable string leaves
                // icon null.
                if (item.sourceFile == null) {
                    icon = application.getPackageManager().getApplicationIcon(item.packageName);
                } else if (!item.iconPng.isEmpty()) {
                    byte[] bytes = Base64.decode(item.iconPng, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) icon = new BitmapDrawable(application.getResources(), bitmap);
                }
                // The two ThreatRemovalTask callbacks differ only in their int argument.
                NativePrompt.Handle handle = NativePrompt.showHackerAlert(application, item.reason, item.label, item.packageName, item.apkPath, icon,
                        new ThreatRemovalTask(item, 0),
                        new ThreatRemovalTask(item, 1),
                        item.featureClass);
                // A null handle means nothing was shown, so the entry stays and a retry is
                // scheduled.
                if (handle == null) {
                    scheduleRetry();
                    return;
                }
                // Set only after display, and the handle gets BubbleCleanupTask with argument 19
                // as its dismiss action; the method then returns, so one prompt is shown per call.
                promptShowing = true;
                handle.dismissAction = new BubbleCleanupTask(19);
                return;
            } catch (PackageManager.NameNotFoundException ignored) {
                // The package was uninstalled, so its entry is removed and the loop continues with
                // the next one.
                pendingThreats.remove(item.key);
            } catch (RuntimeException error) {
                // Runtime failures keep the entry and schedule a retry rather than dropping the
                // threat.
                AppLog.log("WARN", "trendAntivirus", item.packageName + "：暂时无法显示反病毒提示");
                scheduleRetry();
                return;
            }
        }
    }

    public static void queueThreat(Context context, String packageName, String label, PackageInfo packageInfo, TrendScanner.ScanResult result, String key) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // Path choice: the first APK path if any exists, else apkDir, else "".
        String path = result.apkDir == null ? "" : result.apkDir;
        if (result.getApkPaths() != null && !result.getApkPaths().isEmpty()) path = (String) result.getApkPaths().get(0);
        AutomaticThreat threat = new AutomaticThreat(context.getApplicationContext(), packageName, label,
                result.reason == null || result.reason.isEmpty() ? "检测到可疑静态行为" : result.reason,
                path,
                key,
                InterventionSnapshot.describeInstalled(context, packageName),
                packageInfo.lastUpdateTime,
                "none");
        // Posting to mainHandler keeps the later pendingThreats work on the main thread.
        mainHandler.post(new TaskDispatcher(packageName, 28, threat));
    }

    public static synchronized void startEngine(Context context) {
        if (started) return;
        Context application = context.getApplicationContext();
        // One worker thread with at most 48 waiting tasks; AbortPolicy makes overflow throw
        // RejectedExecutionException, which scanFile handles.
        scanExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue(QUEUE_LIMIT), new ThreadPoolExecutor.AbortPolicy());
        started = true;
        AppLog.log("INFO", "trendAntivirus", "反病毒引擎已启用");
        // Uses the application context so the watch does not hold an Activity.
        AntivirusDownloadWatch.start(application);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        // The cast to T is unchecked and T is erased, so the original exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(e)" for flow analysis.
        throw (T) error;
    }
}
