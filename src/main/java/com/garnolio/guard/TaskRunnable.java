package com.garnolio.guard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.veltato.trend.TrendScanner;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Runs one of several small tasks; {@code kind} selects the task and first, second and third
 * carry its inputs (their meaning depends on kind).
 */
public final class TaskRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 26: {
                // One downloaded APK, on the antivirus executor; third is its queuedFiles key.
                Context context = (Context) first;
                File file = (File) second;
                try {
                    scanDownloadedApk(context, file);
                } catch (UnsatisfiedLinkError error) {
                    AppLog.log("ERROR", "trendAntivirus", "引擎加载失败：" + error.getMessage());
                } catch (Exception | LinkageError error) {
                    AppLog.log("WARN", "trendAntivirus", file.getName() + "：" + error.getMessage());
                } finally {
                    // Released on every path so a later change to the file can be queued again.
                    TrendAntivirusEngine.queuedFiles.remove((String) third);
                }
                break;
            }
            case 29: {
                // On the main thread: an older threat for the same file is replaced by this one.
                File file = (File) first;
                TrendAntivirusEngine.AutomaticThreat threat = (TrendAntivirusEngine.AutomaticThreat) second;
                TrendAntivirusEngine.pendingThreats.entrySet().removeIf(new MatchPredicate(0, file));
                TrendAntivirusEngine.addPendingThreat(threat);
                break;
            }
            default:
                throw new IllegalStateException("TaskRunnable kind " + kind);
        }
    }

    /**
     * Scans the file with the native engine and, for a malicious or suspicious verdict that is not
     * ignored, queues a threat prompt; the remote feed's class overrides the engine's verdict as in
     * the full scan.
     */
    private static void scanDownloadedApk(Context context, File file) throws Exception {
        if (!TrendAntivirusEngine.isEngineReady(context) || !file.isFile()) return;
        PackageManager packages = context.getPackageManager();
        PackageInfo info = packages.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        String packageName = "";
        String label = file.getName();
        if (info != null) {
            packageName = info.packageName;
            if (AntivirusScanPolicy.isExcluded(context, packageName)) return;
            if (info.applicationInfo != null) {
                info.applicationInfo.sourceDir = file.getAbsolutePath();
                info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                label = String.valueOf(packages.getApplicationLabel(info.applicationInfo));
            }
        }
        RemoteThreatFeed.FeatureClass featureClass = PureModePolicy.isPureModeEnabled(context) || packageName.isEmpty()
                ? RemoteThreatFeed.FeatureClass.NONE : RemoteThreatFeed.classify(packageName, label);
        JSONObject verdict = new JSONObject(TrendScanner.scanApkJson(file.getAbsolutePath()));
        if (verdict.has("error") || !verdict.has("verdict")) {
            AppLog.log("WARN", "trendAntivirus", file.getName() + "：扫描未完成，未作为威胁提示（"
                    + verdict.optString("error", "无有效扫描结果") + "）");
            return;
        }
        boolean risky = "malicious".equals(verdict.optString("verdict"))
                || "suspicious".equals(verdict.optString("verdict"));
        String featureName = "none";
        if (featureClass != RemoteThreatFeed.FeatureClass.NONE) {
            boolean certain = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN;
            verdict.put("verdict", certain ? "malicious" : "suspicious")
                    .put("reason", certain ? "该软件存在黑客行为，它会危害设备的安全" : "该软件可能存在黑客行为，但我们无法确定");
            featureName = certain ? "certain" : "suspect";
            risky = true;
        }
        if (!risky) return;
        // An APK with more than 50 launcher entries is reported only on a confirmed malicious
        // verdict, as in the full scan.
        boolean structured = false;
        try {
            structured = LauncherManifest.parseManifest(file, 51).activityCount > 50;
        } catch (IOException ignored) {
        }
        if (structured && !AntivirusScanPolicy.isMaliciousVerdict(verdict)) return;
        JSONObject report = AntivirusApkReport.buildReport(context, verdict, Uri.fromFile(file), file.getName(), file);
        String ignoreKey = report.optString("ignoreKey");
        if (TrendAntivirusEngine.isIgnored(context, ignoreKey)) return;
        report.put("featureClass", featureName);
        TrendAntivirusEngine.AutomaticThreat threat =
                new TrendAntivirusEngine.AutomaticThreat(context.getApplicationContext(), report, file, ignoreKey);
        TrendAntivirusEngine.mainHandler.post(new TaskRunnable(file, threat, null, 29));
    }
}
