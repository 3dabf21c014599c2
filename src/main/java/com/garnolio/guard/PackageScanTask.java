/*
 * Background check of one installed package, with the mode fixed by constructor argument order.
 * Mode 0 looks for destructive behaviour. It reuses scan results keyed by a package fingerprint,
 * keeps per-package back-off deadlines in DestructiveBehaviorMonitor.timestampCache, and hands a
 * confirmed match to the guard engine. Mode 1 runs the antivirus path. After threat-feed and
 * policy filters it registers the APK paths, scans them, and queues a threat only for a complete
 * scan with a bad verdict. Each mode clears its shared in-progress marker in a finally block, so
 * later checks can start after success, a skip or a failure.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.veltato.trend.TrendScanner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PackageScanTask implements Runnable {

    public final int mode;
    public final Context context;
    public final String packageName;

    public PackageScanTask(Context context, String packageName) {
        // Context first selects the antivirus scan (mode 1).
        this.mode = 1;
        this.context = context;
        this.packageName = packageName;
    }

    public PackageScanTask(String packageName, Context context) {
        // Package name first selects the destructive-behaviour check (mode 0).
        this.mode = 0;
        this.packageName = packageName;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        switch (this.mode) {
            case 0: {
                String packageName = this.packageName;
                Map map = DestructiveBehaviorMonitor.timestampCache;
                AtomicBoolean atomicBoolean = DestructiveBehaviorMonitor.scanRunning;
                try {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Back-off gate: a package with no deadline defaults to 0 and is checked at
                    // once. After a deadline of 130000 ms is recorded, a run at 120000 ms elapsed
                    // realtime skips everything.
                    if (elapsedRealtime >= ((Long) ((LinkedHashMap) map).getOrDefault(packageName, 0L)).longValue()) {
                        GuardEngine engineFrom = GuardApp.engineFrom(context);
                        if (DestructiveBehaviorMonitor.isGuardedTarget(engineFrom, packageName)) {
                            SignatureGuard.requireTrusted();
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 4101);
                            String label = String.valueOf(context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo));
                            // The threat-feed lookup only runs outside pure mode, and then only a
                            // NONE class proceeds. In pure mode the package is always scanned.
                            if (PureModePolicy.isPureModeEnabled(context) || RemoteThreatFeed.classify(packageName, label) == RemoteThreatFeed.FeatureClass.NONE) {
                                String fingerprint = DestructiveBehaviorMonitor.buildFingerprint(packageInfo);
                                Map resultCache = DestructiveBehaviorMonitor.resultCache;
                                JSONObject jSONObject = (JSONObject) ((LinkedHashMap) resultCache).get(fingerprint);
                                // A fresh scan happens only for a fingerprint not yet cached, so
                                // an unchanged package reuses its earlier result.
                                if (jSONObject == null) {
                                    jSONObject = DestructiveBehaviorScanner.scanPackage(context, packageInfo);
                                    ((HashMap) resultCache).put(fingerprint, jSONObject);
                                }
                                // In pure mode the result is only scanned and cached; no back-off
                                // is recorded and nothing is handled.
                                if (!PureModePolicy.isPureModeEnabled(context)) {
                                    boolean jumpMatch = !PureModePolicy.isPureModeEnabled(context)
                                            && context.getSharedPreferences("active-security", 0).getBoolean("abnormalJumpEnabled", false)
                                            && jSONObject.optBoolean("dexJumpMatch");
                                    // The else branch is reached only when a sensitive-code match,
                                    // or a jump match with abnormalJumpEnabled set, lacks
                                    // "matched". Otherwise a result with "matched" goes on to the
                                    // confirmation below.
                                    if (!jSONObject.optBoolean("dexSensitiveMatch") && !jumpMatch || jSONObject.optBoolean("matched")) {
                                        // Before acting, the package must still be a guarded
                                        // target and its fingerprint, re-read from the package
                                        // manager, must equal the scanned one. A package updated
                                        // during the scan is not handled on the old result.
                                        if (jSONObject.optBoolean("matched") && DestructiveBehaviorMonitor.isGuardedTarget(engineFrom, packageName) && fingerprint.equals(DestructiveBehaviorMonitor.buildFingerprint(context.getPackageManager().getPackageInfo(packageName, 4097)))) {
                                            ((HashMap) map).put(packageName, Long.valueOf(elapsedRealtime + 30000));
                                            engineFrom.handleDestructiveBehavior(packageName, jSONObject);
                                        }
                                    } else {
                                        // Sensitive code without a confirmed match: back off before checking again.
                                        ((HashMap) map).put(packageName, Long.valueOf(elapsedRealtime + 30000));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception | LinkageError e) {
                    // Outside pure mode a failed check backs off for 60 seconds and logs that no
                    // action was taken; in pure mode the failure is left silent and unrecorded.
                    if (!PureModePolicy.isPureModeEnabled(context)) {
                        ((HashMap) map).put(packageName, Long.valueOf(SystemClock.elapsedRealtime() + 60000));
                        AppLog.log("WARN", "destructiveBehavior", packageName + "：本次检查未完成，未自动处置：" + e.getMessage());
                    }
                } finally {
                    // Runs on every exit, including the early skips.
                    atomicBoolean.set(false);
                }
                return;
            }
            default: {
                String packageName = this.packageName;
                ConcurrentHashMap.KeySetView keySetView = TrendAntivirusEngine.queuedFiles;
                Context applicationContext = context.getApplicationContext();
                ConcurrentHashMap.KeySetView keySetView2 = TrendAntivirusEngine.queuedFiles;
                try {
                    if (!TrendAntivirusEngine.isEngineReady(applicationContext) || AntivirusScanPolicy.isExcluded(applicationContext, packageName)) {
                        return;
                    }
                    PackageManager packageManager = applicationContext.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 4228);
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (applicationInfo == null) {
                        return;
                    }
                    // Packages whose application flags intersect 129 are skipped without scanning.
                    if ((applicationInfo.flags & 129) != 0) {
                        return;
                    }
                    String label = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
                    // Pure mode forces NONE, so CERTAIN and SUSPECT handling only happens outside
                    // pure mode.
                    RemoteThreatFeed.FeatureClass featureClass = PureModePolicy.isPureModeEnabled(applicationContext) ? RemoteThreatFeed.FeatureClass.NONE : RemoteThreatFeed.classify(packageName, label);
                    if (featureClass == RemoteThreatFeed.FeatureClass.CERTAIN) {
                        return;
                    }
                    if (featureClass == RemoteThreatFeed.FeatureClass.SUSPECT) {
                        TrendAntivirusEngine.scanPackage(applicationContext, packageName, label, packageInfo.lastUpdateTime, "suspect", "该软件可能存在黑客行为，但我们无法确定");
                        return;
                    }
                    if (!AntivirusScanPolicy.isSuspiciousApp(applicationContext, packageInfo, label)) {
                        return;
                    }
                    if (TrendScanner.registerFromPackageManager(applicationContext, packageName) <= 0) {
                        AppLog.log("WARN", "trendAntivirus", packageName + "：未能注册 APK 路径");
                        return;
                    }
                    TrendScanner.ScanResult scan = TrendScanner.scan(packageName, label);
                    // An incomplete scan is logged with its reason and never reported as a threat,
                    // so partial results cannot raise a prompt.
                    if (!scan.located || scan.apkCount <= 0 || scan.error != null || scan.getApkPaths() == null || scan.getApkPaths().isEmpty()) {
                        AppLog.log("WARN", "trendAntivirus", packageName + "：扫描未完成，未作为威胁提示（" + scan.reason + "）");
                        return;
                    }
                    // The key ties a finding to one install version, for example "a.b|12345", so
                    // ignoring it stops applying once lastUpdateTime changes.
                    String threatKey = packageName + "|" + packageInfo.lastUpdateTime;
                    if (TrendAntivirusEngine.isInIgnoreList(applicationContext, threatKey)) {
                        return;
                    }
                    // An app with more than 50 launchers is queued only if its raw JSON yields a
                    // malicious verdict. If that JSON cannot be parsed the flag stays false and
                    // the app is not queued.
                    boolean manyLaunchers = AntivirusScanPolicy.countLaunchers(applicationContext, packageName) > 50;
                    boolean isMaliciousVerdict = false;
                    if (manyLaunchers) {
                        try {
                            isMaliciousVerdict = AntivirusScanPolicy.isMaliciousVerdict(new JSONObject(scan.rawJson));
                        } catch (Exception ignored) {
                        }
                    }
                    if (("malicious".equals(scan.verdict) || "suspicious".equals(scan.verdict)) && (!manyLaunchers || isMaliciousVerdict)) {
                        TrendAntivirusEngine.queueThreat(applicationContext, packageName, label, packageInfo, scan, threatKey);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.log("INFO", "trendAntivirus", packageName + "：应用已卸载，跳过结果提示");
                } catch (UnsatisfiedLinkError e) {
                    AppLog.log("ERROR", "trendAntivirus", "引擎加载失败：" + e.getMessage());
                } catch (Throwable e) {
                    AppLog.log("WARN", "trendAntivirus", packageName + "：" + e.getClass().getSimpleName() + " " + e.getMessage());
                } finally {
                    // Removes the package from queuedFiles after every outcome, including the
                    // early returns and each caught error.
                    keySetView2.remove(packageName);
                }
                return;
            }
        }
    }
}
