package com.garnolio.guard;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已安装应用扫描：扫描缓存的读取与清理、全量扫描、单包重扫以及扫描作业调度。
 *
 * <p>扫描缓存按模式分为 {@code table} 与 {@code pure-table} 两份，保存在
 * {@code package-scans} 中。
 */
abstract class PackageWatch {
    /** 后台任务用的单线程执行器。 */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /**
     * 判断给定包是否为 {@link GuardEngine} 当前受保护的包：保护已启用、包名非空、
     * 未被 {@link AntivirusScanPolicy#isExcluded} 排除，且与引擎记录的包名一致。
     */
    public static boolean isProtectedPackage(Context context, String packageName) {
        // A null or empty package name yields false.
        GuardEngine engine = GuardApp.engineFrom(context);
        return engine.isProtectionEnabled()
                && packageName != null && !packageName.isEmpty()
                && !AntivirusScanPolicy.isExcluded(context, packageName)
                && packageName.equals(engine.protectedPackageName);
    }

    /** 读取跳过被排除的包和当前模式以外旧记录后的扫描缓存。 */
    public static JSONArray loadCachedScans(Context context) {
        // A malformed stored table gives an empty array, not an exception.
        try {
            boolean pureMode = PureModePolicy.isPureModeEnabled(context);
            JSONArray cached = new JSONArray(context
                    .getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                    .getString(pureMode ? "pure-table" : "table", "[]"));
            JSONArray filtered = new JSONArray();
            for (int index = 0; index < cached.length(); index++) {
                JSONObject result = cached.optJSONObject(index);
                if (result != null && !AntivirusScanPolicy.isExcluded(
                        context, result.optString("packageName"))
                        // 只保留与当前模式一致的记录。
                        && pureMode == result.optBoolean("pureMode")) {
                    filtered.put(result);
                }
            }
            return filtered;
        } catch (JSONException ignored) {
        }
        return new JSONArray();
    }

    /** 从两份扫描缓存中移除指定包。 */
    public static synchronized void removeCachedScan(Context context, String packageName) {
        // Both tables are cleaned whatever the current mode. packageName must be non-null once a
        // table holds records.
        for (String tableName : new String[]{"table", "pure-table"}) {
            JSONArray cached;
            try {
                cached = new JSONArray(context
                        .getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                        .getString(tableName, "[]"));
            } catch (JSONException ignored) {
                cached = new JSONArray();
            }
            JSONArray remaining = new JSONArray();
            for (int index = 0; index < cached.length(); index++) {
                JSONObject result = cached.optJSONObject(index);
                if (result != null && !packageName.equals(result.optString("packageName"))) {
                    remaining.put(result);
                }
            }
            // apply() writes asynchronously; callers are not told if the write fails.
            context.getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                    .edit().putString(tableName, remaining.toString()).apply();
        }
    }

    /**
     * 扫描已安装应用。判定分两层：
     * <ul>
     *   <li>远程特征层（仅默认模式生效，纯净模式跳过）：命中者直接按
     *       {@code FeatureClass} 记录结果，不再做本地扫描；
     *   <li>本地扫描层：只检查 {@link AntivirusScanPolicy#isSuspiciousApp} 认定的应用，
     *       交给 {@link ThreatScanner} 处理。
     * </ul>
     * 被 {@link AntivirusScanPolicy#isExcluded} 排除的应用两层都跳过。
     * 返回可疑或未完成检查的结果。
     */
    public static synchronized JSONArray scanInstalledPackages(
            Context context, ScanProgress p) {
        // This method is synchronized on the class together with removeCachedScan and
        // rescanPackage, so cache rewrites do not interleave.
        try {
            boolean pureMode = PureModePolicy.isPureModeEnabled(context);
            Map<String, JSONObject> table = new HashMap<>();
            JSONArray cachedScans = loadCachedScans(context);
            for (int index = 0; index < cachedScans.length(); index++) {
                // A cached record without packageName throws here and fails the whole scan.
                JSONObject result = cachedScans.getJSONObject(index);
                table.put(result.getString("packageName"), result);
            }
            JSONArray results = new JSONArray();
            JSONArray suspicious = new JSONArray();
            PackageManager manager = context.getPackageManager();
            int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS
                    | PackageManager.MATCH_DISABLED_COMPONENTS;
            // 第一遍只筛选扫描目标，用于进度计数。
            List<PackageInfo> packages = new ArrayList<>();
            for (PackageInfo result : manager.getInstalledPackages(flags)) {
                if (result.applicationInfo == null
                        || AntivirusScanPolicy.isExcluded(context, result.packageName)) {
                    continue;
                }
                boolean system = (result.applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
                        != 0;
                // 系统应用只有在默认模式下、且规范化包名出现在远程包列表中时才扫描。
                String normalized;
                // The normalized name is computed only in default mode; in pure mode every system
                // app is skipped.
                boolean cloudKnownBuiltin = !pureMode
                        && !(normalized = RemoteThreatFeed.normalize(result.packageName)).isEmpty()
                        && RemoteThreatFeed.allPackages.contains(normalized);
                if (system && !cloudKnownBuiltin) {
                    continue;
                }
                packages.add(result);
            }
            if (p != null) {
                // The pending count covers only apps that passed the filter above, not every
                // installed package.
                p.setPendingCount(packages.size());
            }
            int incompleteCount = 0;
            for (PackageInfo result : packages) {
                // 扫描途中防护模式切换则中止，旧模式的结果不进缓存。
                if (pureMode != PureModePolicy.isPureModeEnabled(context)) {
                    throw new InterruptedIOException("防护模式已切换，停止当前扫描");
                }
                // Despite its name, this variable holds the app label; the package name is
                // result.packageName.
                String packageName =
                        manager.getApplicationLabel(result.applicationInfo).toString();
                if (p != null) {
                    p.beginPackage(result.packageName, packageName);
                }
                JSONObject cached = table.get(result.packageName);
                // An interrupt is checked after beginPackage, so progress may already show the
                // package being cancelled.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("扫描已取消");
                }
                RemoteThreatFeed.FeatureClass featureClass;
                if (pureMode || ThreatIgnoreState.isCloudIgnored(
                        context, result.packageName, packageName)) {
                    // 纯净模式或已忽略远程特征判定时，视为未命中。
                    featureClass = RemoteThreatFeed.FeatureClass.NONE;
                } else {
                    featureClass = RemoteThreatFeed.classify(
                            result.packageName, packageName);
                }
                JSONObject scan;
                if (featureClass != RemoteThreatFeed.FeatureClass.NONE) {
                    String featureClassLabel = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN
                            ? "certain" : "suspect";
                    String featureMessage = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN
                            ? "该软件存在黑客行为，它会危害设备的安全"
                            : "该软件可能存在黑客行为，但我们无法确定";
                    // A remote hit is only reachable in default mode, so pureMode false here
                    // always matches the check below.
                    scan = new JSONObject()
                            .put("packageName", result.packageName)
                            .put("name", packageName)
                            .put("label", packageName)
                            .put("featureClass", featureClassLabel)
                            .put("featureMessage", featureMessage)
                            .put("suspicious", true)
                            // 只有 CERTAIN 判定记为恶意。
                            .put("malicious", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN)
                            .put("incomplete", false)
                            .put("pureMode", false)
                            .put("remoteFeatureVersion", RemoteThreatFeed.versionLabel);
                    // 疑似命中且该安装版本未被忽略时，交给 TrendAntivirusEngine 进一步处理。
                    if (featureClass == RemoteThreatFeed.FeatureClass.SUSPECT
                            && !TrendAntivirusEngine.isIgnoredVersion(
                                    context, result.packageName, result.lastUpdateTime)) {
                        TrendAntivirusEngine.scanPackage(
                                context, result.packageName, packageName,
                                result.lastUpdateTime, featureClassLabel, featureMessage);
                    }
                } else {
                    if (!AntivirusScanPolicy.isSuspiciousApp(
                            context, result, packageName)) {
                        // Non-suspicious apps count as completed but get no record in results or
                        // the table.
                        if (p != null) {
                            p.recordCompleted(false);
                        }
                        continue;
                    }
                    try {
                        // 取消必须透传出去终止整次扫描，不能记成"未完成检查"。
                        scan = ThreatScanner.scanPackage(context, result, p);
                    } catch (InterruptedIOException interrupted) {
                        // Anything other than cancellation becomes an incomplete record, and the
                        // scan moves on.
                        throw interrupted;
                    } catch (Exception ignored) {
                        incompleteCount++;
                        scan = new JSONObject()
                                .put("packageName", result.packageName)
                                .put("name", packageName)
                                .put("label", packageName)
                                .put("pureMode", pureMode)
                                .put("incomplete", true)
                                .put("reasons", new JSONArray().put(
                                        "未完成检查：" + ignored.getMessage()));
                        if (p != null) {
                            p.log("应用检查未完成："
                                    + ignored.getClass().getSimpleName());
                        }
                    }
                }
                // updated and revision 10 are what rescanPackage compares to decide whether a
                // cached result can be reused.
                scan.put("updated", result.lastUpdateTime)
                        .put("revision", 10)
                        .put("scannedAt", System.currentTimeMillis());
                // ThreatScanner results must carry a pureMode equal to the scan mode, or the whole
                // pass stops.
                if (pureMode != PureModePolicy.isPureModeEnabled(context)
                        || pureMode != scan.optBoolean("pureMode")) {
                    throw new InterruptedIOException("防护模式已切换，丢弃本次扫描结果");
                }
                results.put(scan);
                if (scan.optBoolean("suspicious") || scan.optBoolean("incomplete")) {
                    suspicious.put(scan);
                }
                if (p != null) {
                    p.recordCompleted(scan.optBoolean("incomplete"));
                }
                table.put(result.packageName, scan);
                // commit() after every package persists partial progress. This table mixes earlier
                // cached records with new ones, so an interrupted pass keeps both.
                context.getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                        .edit().putString(pureMode
                                ? "pure-table" : "table", new JSONArray(table.values())
                                .toString()).commit();
            }
            // The final write keeps only this pass's results. Records for uninstalled, excluded or
            // non-suspicious apps are dropped.
            if (!context.getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                    .edit().putString(pureMode
                            ? "pure-table" : "table", results.toString())
                    .commit()) {
                throw new Exception("扫描记录保存失败");
            }
            // The all-failed error is raised only when a progress listener exists and at least one
            // app was a target.
            if (p != null && packages.size() > 0
                    && incompleteCount == packages.size()) {
                throw new IOException("所有应用检查失败，请查看扫描日志");
            }
            return suspicious;
        } catch (Throwable failure) {
            // Checked exceptions such as JSONException or InterruptedIOException reach callers
            // unchanged, though the method declares none.
            throw sneakyThrow(failure);
        }
    }

    /** 查询单个包的缓存结果（不存在返回空对象）。 */
    public static JSONObject findCachedScan(
            Context context, String packageName) {
        JSONArray cached = loadCachedScans(context);
        for (int index = 0; index < cached.length(); index++) {
            JSONObject result = cached.optJSONObject(index);
            if (result != null && packageName != null
                    && packageName.equals(result.optString("packageName"))) {
                return result;
            }
        }
        return new JSONObject();
    }

    /**
     * 重扫单包并更新缓存。判定层次与全量扫描一致（见
     * {@link #scanInstalledPackages}）：远程特征层先于本地扫描。
     */
    public static synchronized void rescanPackage(
            Context context, String packageName) {
        JSONObject scan;
        try {
            // Only the package recorded by GuardEngine with protection enabled is ever rescanned.
            if (!isProtectedPackage(context, packageName)) {
                return;
            }
            boolean pureMode = PureModePolicy.isPureModeEnabled(context);
            PackageManager manager = context.getPackageManager();
            // An uninstalled package throws NameNotFoundException here, which is swallowed at the
            // end.
            PackageInfo result = manager.getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS
                            | PackageManager.GET_SERVICES);
            // 系统应用不扫描。
            if (result.applicationInfo == null
                    || (result.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return;
            }
            String appName = String.valueOf(
                    manager.getApplicationLabel(result.applicationInfo));
            RemoteThreatFeed.FeatureClass featureClass;
            if (pureMode || ThreatIgnoreState.isCloudIgnored(
                    context, packageName, appName)) {
                featureClass = RemoteThreatFeed.FeatureClass.NONE;
            } else {
                featureClass = RemoteThreatFeed.classify(
                        packageName, appName);
            }
            boolean cloudHit = featureClass != RemoteThreatFeed.FeatureClass.NONE;
            if (cloudHit) {
                String featureClassLabel = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN
                        ? "certain" : "suspect";
                String featureMessage = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN
                        ? "该软件存在黑客行为，它会危害设备的安全"
                        : "该软件可能存在黑客行为，但我们无法确定";
                // Remote hits exist only in default mode, which is why they are written straight
                // to "table".
                scan = new JSONObject()
                        .put("packageName", packageName)
                        .put("name", appName)
                        .put("label", appName)
                        .put("featureClass", featureClassLabel)
                        .put("featureMessage", featureMessage)
                        .put("suspicious", true)
                        .put("malicious", featureClass == RemoteThreatFeed.FeatureClass.CERTAIN)
                        .put("incomplete", false)
                        .put("pureMode", false)
                        .put("updated", result.lastUpdateTime)
                        .put("revision", 10)
                        .put("remoteFeatureVersion", RemoteThreatFeed.versionLabel)
                        .put("scannedAt", System.currentTimeMillis());
                // 远程特征命中时直接记录结果，不再做本地扫描。
                JSONArray cached = loadCachedScans(context);
                JSONArray replacement = new JSONArray();
                boolean replaced = false;
                for (int index = 0; index < cached.length(); index++) {
                    JSONObject record = cached.optJSONObject(index);
                    if (record == null) {
                        continue;
                    }
                    if (packageName.equals(record.optString("packageName"))) {
                        replacement.put(scan);
                        replaced = true;
                    } else {
                        replacement.put(record);
                    }
                }
                if (!replaced) {
                    replacement.put(scan);
                }
                context.getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                        .edit().putString("table", replacement.toString()).apply();
                if (featureClass == RemoteThreatFeed.FeatureClass.SUSPECT
                        && !TrendAntivirusEngine.isIgnoredVersion(
                                context, packageName, result.lastUpdateTime)) {
                    TrendAntivirusEngine.scanPackage(
                            context, packageName, appName,
                            result.lastUpdateTime, featureClassLabel, featureMessage);
                }
                return;
            }
            if (!AntivirusScanPolicy.isSuspiciousApp(context, result, appName)) {
                return;
            }
            scan = findCachedScan(context, packageName);
            // A cached record is reused only if it has the same install time, revision 10, is
            // complete, matches the mode, and in default mode has the same remote feature version.
            if (scan.length() > 0
                    && scan.optLong("updated") == result.lastUpdateTime
                    && scan.optInt("revision") == 10
                    && !scan.optBoolean("incomplete")
                    && pureMode == scan.optBoolean("pureMode")
                    && (pureMode || scan.optString("remoteFeatureVersion").equals(
                            RemoteThreatFeed.versionLabel))) {
                // 缓存结果仍有效时直接复用，交给 TrendAntivirusEngine 处理。
                TrendAntivirusEngine.reportSuspiciousPackage(
                        context, scan, result);
                return;
            }
            try {
                // Unlike the full scan, any exception here, including cancellation, becomes an
                // incomplete record.
                scan = ThreatScanner.scanPackage(context, result, null);
            } catch (Exception ignored) {
                scan = new JSONObject()
                        .put("packageName", packageName)
                        .put("name", manager.getApplicationLabel(result.applicationInfo).toString())
                        .put("pureMode", pureMode)
                        .put("incomplete", true)
                        .put("reasons", new JSONArray().put("未完成检查"));
            }
            // If the mode changed during the scan, the result is dropped without touching the
            // cache.
            if (pureMode != PureModePolicy.isPureModeEnabled(context)
                    || pureMode != scan.optBoolean("pureMode")) {
                return;
            }
            scan.put("updated", result.lastUpdateTime)
                    .put("revision", 10)
                    .put("scannedAt", System.currentTimeMillis());
            // The cache is reloaded after the scan so records written meanwhile are kept.
            JSONArray cached = loadCachedScans(context);
            JSONArray replacement = new JSONArray();
            boolean replaced = false;
            for (int index = 0; index < cached.length(); index++) {
                JSONObject record = cached.optJSONObject(index);
                if (record == null) {
                    continue;
                }
                if (packageName.equals(record.optString("packageName"))) {
                    replacement.put(scan);
                    replaced = true;
                } else {
                    replacement.put(record);
                }
            }
            if (!replaced) {
                // 缓存中没有该包时追加。
                replacement.put(scan);
            }
            context.getSharedPreferences("package-scans", Context.MODE_PRIVATE)
                    .edit().putString(pureMode
                            ? "pure-table" : "table", replacement.toString())
                    .apply();
            TrendAntivirusEngine.reportSuspiciousPackage(
                    context, scan, result);
        } catch (Exception ignored) {
            // Every failure, including a missing package, ends the rescan silently.
            return;
        }
    }

    /** 入队一次重扫作业。 */
    public static void scheduleScanJob(Context context) {
        // 受保护包有效时才调度扫描作业。
        if (isProtectedPackage(context, GuardApp.engineFrom(context).protectedPackageName)) {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) {
                // 固定任务 ID，重复调度会替换尚未执行的同 ID 作业。
                scheduler.schedule(new JobInfo.Builder(
                        200, new ComponentName(context, ScanJob.class))
                        .setOverrideDeadline(1000).setPersisted(true).build());
            }
        }
    }

    /** 不声明受检异常地原样重新抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates as-is. The
        // return type lets callers write "throw sneakyThrow(x)".
        throw (T) thrown;
    }
}
