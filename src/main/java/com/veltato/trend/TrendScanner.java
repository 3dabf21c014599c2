/*
 * Wraps a native scanner library behind static methods that load it on demand and turn its output
 * into Java objects. Every public call that reaches native code first passes through ensureLoaded,
 * which loads the library from the APK once and records success in a volatile flag guarded by
 * LOCK. A standalone file must be loaded with loadFromFile before the first such call. Packages
 * can be registered with their APK paths from PackageManager, then scanned singly, in bulk or from
 * raw bytes. Native results arrive either as ScanResult objects or as JSON text that
 * ScanResult.parse converts.
 */
package com.veltato.trend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.Finding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code libTrend.so} 扫描器的 JNI 门面。
 *
 * <p>公开的扫描方法在调用 native 入口前经 {@link #ensureLoaded()} 确保 so 已加载；
 * 也可预先通过 {@link #loadFromApk()} 或 {@link #loadFromFile(String)} 完成装载。
 */
public final class TrendScanner {

    /**
     * Serializes the two load methods so the library is loaded at most once even when threads
     * race. ensureLoaded reads ready without this lock for its fast path.
     */
    private static final Object LOCK = new Object();

    /**
     * Set only after a load call returns, so a failed load leaves it false and the next call tries
     * again. Being volatile makes the write visible to the unlocked check in ensureLoaded.
     */
    private static volatile boolean ready = false;

    private TrendScanner() {
        // 工具类：不可实例化
    }

    // ------------------------------------------------------------------
    // 动态库加载
    // ------------------------------------------------------------------

    /** 确保 so 已加载（必要时经 {@link #loadFromApk()} 加载），失败时抛 {@link UnsatisfiedLinkError}。 */
    private static void ensureLoaded() {
        // Unlocked fast path. loadFromApk rechecks the flag under LOCK, so two threads passing
        // here together still load only once.
        if (ready) {
            return;
        }
        try {
            // Only the APK route is tried here, so a standalone library has to be loaded through
            // loadFromFile beforehand or this attempt fails when no bundled copy exists.
            loadFromApk();
        } catch (final UnsatisfiedLinkError e) {
            // Rethrows with setup instructions plus the original message and leaves ready
            // unchanged, so a later call retries.
            throw new UnsatisfiedLinkError(
                    "无法加载 libTrend.so。两种解决办法：\n"
                    + "  1) 把产物以 libTrend.so 的名字放进 app/src/main/jniLibs/<ABI>/，然后调用 TrendScanner.loadFromApk()；\n"
                    + "  2) 用独立 so 时先调用 TrendScanner.loadFromFile(\"/绝对路径/Trend.so\")。\n"
                    + "原始错误: " + e.getMessage());
        }
    }

    /** so 动态加载是否已完成。 */
    public static boolean isLoaded() {
        return ready;
    }

    /** 经 {@link System#loadLibrary(String)} 加载 APK 内的 {@code libTrend.so}。 */
    public static void loadFromApk() {
        synchronized (LOCK) {
            if (!ready) {
                // The name "Trend" resolves to libTrend.so in the app's native library directory;
                // if the load throws, ready stays false.
                System.loadLibrary("Trend");
                ready = true;
            }
        }
    }

    /** 从磁盘上的独立 so 文件加载。 */
    public static void loadFromFile(final String absolutePath) {
        // Blank paths are rejected before locking. Once any load has succeeded, later calls return
        // without loading and ignore the path.
        if (absolutePath == null || absolutePath.trim().isEmpty()) {
            throw new IllegalArgumentException("so 路径不能为空");
        }
        synchronized (LOCK) {
            if (!ready) {
                // System.load needs an absolute path to the file.
                System.load(absolutePath);
                ready = true;
            }
        }
    }

    // ------------------------------------------------------------------
    // native 入口
    // ------------------------------------------------------------------

    /** native 层版本。 */
    private static native String nativeVersion();

    /** 已注册规则数量。 */
    private static native int nativeRuleCount();

    /** 扫描单个包，结果以 JSON 文本返回。 */
    private static native String nativeScanPackageJson(String packageName, String appName);

    /** 登记一个包的 APK 路径；返回是否接受。 */
    private static native boolean nativeRegisterPackagePath(String packageName, String apkPath);

    /** 登记一个包的分包 APK 路径；返回接受的路径数。 */
    private static native int nativeRegisterSplitPaths(String packageName, String[] splitApkPaths);

    /** 扫描内存中的字节，结果以 JSON 文本返回。 */
    private static native String nativeScanBytes(byte[] dexBytes, String source);

    /** 扫描单个 APK 文件，结果以 JSON 文本返回。 */
    private static native String nativeScanApk(String apkPath);

    /** 扫描单个包，直接返回 {@link ScanResult}（可能为 {@code null}）。 */
    private static native ScanResult nativeScanPackage(String packageName, String appName);
    /**
     * Bulk scan. scanAll uses its array only when it is non-null and as long as the package array.
     */
    private static native ScanResult[] nativeScanPackages(String[] packageNames, String[] appNames);

    /** 定位一个包的 APK 位置，结果以 JSON 文本返回。 */
    private static native String nativeLocatePackage(String packageName);

    // ------------------------------------------------------------------
    // 公开 API
    // ------------------------------------------------------------------

    /**
     * 将任意 {@link org.json.JSONArray} 按出现顺序复制为不可变的 {@code List<String>}；
     * {@code null} 数组返回空列表。
     */
    public static List<String> strings(final JSONArray arr) {
        // Each index is read with optString, so a non-string element yields its text form. The
        // entries are copied into a fresh list, so later changes to arr do not show in the result.
        final List<String> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.optString(i, ""));
            }
        }
        return java.util.Collections.unmodifiableList(out);
    }

    /** 返回 native 层版本。 */
    public static String version() {
        // Like every native-backed method here, this can throw UnsatisfiedLinkError when the
        // library cannot be loaded.
        ensureLoaded();
        return nativeVersion();
    }

    /** 已注册规则数量。 */
    public static int ruleCount() {
        ensureLoaded();
        return nativeRuleCount();
    }

    /** 定位一个包的 APK 位置，返回 JSON 文本。 */
    public static String locateJson(final String packageName) {
        ensureLoaded();
        // The package name reaches native code unchecked, null included.
        return nativeLocatePackage(packageName);
    }

    /**
     * 扫描内存中的字节，返回 JSON 文本；{@code source} 为空时记为 {@code "memory"}。
     */
    public static String scanBytes(final byte[] dexBytes, final String source) {
        ensureLoaded();
        // This check runs after ensureLoaded, so even empty input needs the library. Only a null
        // source is replaced; an empty string is passed on as it is.
        if (dexBytes == null || dexBytes.length == 0) {
            return "{\"ok\":false,\"error\":\"字节为空\"}";
        }
        return nativeScanBytes(dexBytes, source == null ? "memory" : source);
    }

    /**
     * 扫描一个 APK 文件，返回 JSON 文本。
     *
     * @param apkPath APK 文件路径；为空时返回 ok=false 的 JSON。
     */
    public static String scanApkJson(final String apkPath) {
        ensureLoaded();
        if (apkPath == null || apkPath.trim().isEmpty()) {
            return "{\"ok\":false,\"error\":\"路径为空\"}";
        }
        // Whitespace around the path is removed before the native call.
        return nativeScanApk(apkPath.trim());
    }

    /**
     * 返回单个包扫描结果的 JSON 文本。
     */
    public static String scanJson(final String packageName, final String appName) {
        ensureLoaded();
        // Only null is rejected here. A blank name is trimmed to an empty string and still sent to
        // native code, whereas scan returns a synthetic result for it.
        if (packageName == null) {
            return "{\"ok\":false,\"error\":\"包名为空\"}";
        }
        return nativeScanPackageJson(
                packageName.trim(), appName == null ? "" : appName.trim());
    }

    /** 包级扫描的类型化入口，返回 {@link ScanResult}。 */
    public static ScanResult scan(final String packageName) {
        // The null app name becomes an empty string in the two-argument scan.
        return scan(packageName, null);
    }

    /** 类型化包扫描；native 未直接给出结果时解析其 JSON 输出。 */
    public static ScanResult scan(final String packageName, final String appName) {
        ensureLoaded();
        if (packageName == null || packageName.trim().isEmpty()) {
            // The app name is kept as given, and the constructor turns null into an empty string.
            return ScanResult.synthetic("", appName, "包名为空");
        }
        final String pkg = packageName.trim();
        final String app = appName == null ? "" : appName.trim();
        // A null typed result falls back to the JSON entry for the same trimmed arguments. Since
        // parse always builds a result, this method never returns null.
        final ScanResult direct = nativeScanPackage(pkg, app);
        if (direct != null) {
            return direct;
        }
        return ScanResult.parse(nativeScanPackageJson(pkg, app));
    }

    /** 登记所有已安装应用的 APK 路径；返回至少有一个路径被接受的包数。 */
    public static int registerAllInstalled(final Context context) {
        int count = 0;
        if (context == null) {
            return 0;
        }
        // Flags 0 asks for no extra metadata. Each listed package is looked up again in
        // registerFromPackageManager, so a package removed in between counts as zero.
        final List<ApplicationInfo> installed = context.getPackageManager().getInstalledApplications(0);
        if (installed == null) {
            return 0;
        }
        for (final ApplicationInfo info : installed) {
            if (info != null) {
                final String packageName = info.packageName;
                // Packages without a sourceDir are skipped without a native call. A package counts
                // once however many of its paths are accepted.
                if (packageName != null && info.sourceDir != null
                        && registerFromPackageManager(context, packageName) > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** 经 PackageManager 取得包的基础与分包 APK 路径并登记；返回被接受的路径数。 */
    public static int registerFromPackageManager(final Context context, final String packageName) {
        // A null context or package name, a package PackageManager cannot find, or a missing
        // sourceDir each give 0.
        if (context != null && packageName != null) {
            try {
                final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                if (info != null) {
                    final String sourceDir = info.sourceDir;
                    if (sourceDir != null) {
                        // A rejected base path does not stop the splits from being registered. For
                        // example, an accepted base (1) plus two of three accepted splits gives 3.
                        final int registered = registerPath(packageName, sourceDir) ? 1 : 0;
                        final String[] splits = info.splitSourceDirs;
                        return splits != null && splits.length > 0
                                ? registered + registerSplitPaths(packageName, splits) : registered;
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // 包不存在：视为未登记
            }
        }
        return 0;
    }

    /** 登记一个 APK 路径；返回 {@code true} 表示已接受。 */
    public static boolean registerPath(final String packageName, final String apkPath) {
        ensureLoaded();
        // Null arguments return false only after ensureLoaded has run, so they still need the
        // library.
        if (packageName == null || apkPath == null) {
            return false;
        }
        return nativeRegisterPackagePath(packageName, apkPath);
    }

    /**
     * 注册一个包的分包 APK 列表；返回接受的数量。
     */
    public static int registerSplitPaths(final String packageName, final String... splitPaths) {
        ensureLoaded();
        // Null elements inside the array are passed to native code unchanged.
        if (packageName == null || splitPaths == null || splitPaths.length == 0) {
            return 0;
        }
        return nativeRegisterSplitPaths(packageName, splitPaths);
    }

    /** 扫描多个包；返回与输入等长的结果列表。 */
    public static List<ScanResult> scanAll(final String... packages) {
        // Calls the two-array form with no app names.
        return scanAll(packages, null);
    }

    /**
     * Returns a mutable list with one entry per package, except for null or empty input, which
     * yields an immutable empty list.
     */
    public static List<ScanResult> scanAll(final String[] packages, final String[] appNames) {
        ensureLoaded();
        if (packages == null || packages.length == 0) {
            return Collections.emptyList();
        }
        // Native code always receives a non-null names array.
        final String[] names = appNames == null ? new String[0] : appNames;
        final ScanResult[] bulk = nativeScanPackages(packages, names);
        if (bulk != null && bulk.length == packages.length) {
            final List<ScanResult> out = new ArrayList<>(bulk.length);
            // Elements of the bulk array are copied as they are, nulls included.
            Collections.addAll(out, bulk);
            return out;
        }
        // 批量结果不可用时逐个扫描。
        final List<ScanResult> results = new ArrayList<>(packages.length);
        for (int i = 0; i < packages.length; i++) {
            // Missing names are padded with null. With three packages and one name, the second and
            // third are scanned with no app name. Each slot here gets a non-null result from scan.
            final String app = i < names.length ? names[i] : null;
            results.add(scan(packages[i], app));
        }
        return results;
    }

    // ------------------------------------------------------------------
    // ScanResult
    // ------------------------------------------------------------------

    /**
     * 单包扫描结果。{@code apk_paths}、{@code findings}、{@code reasons}、
     * {@code diagnostics} 按需从 {@link #rawJson} 解析并缓存。
     */
    public static final class ScanResult {
        /**
         * Holds the JSON text the result came from, or "{}" when none was given. Each list getter
         * parses it again on its first call.
         */
        public final String rawJson;

        /** 目标包名；缺失时为空串。 */
        public final String packageName;

        /** 展示名；可能为空。 */
        public final String appName;

        /**
         * False for synthetic results; needsAttention combines this flag with error.
         */
        public final boolean located;

        /** 判定，如 "clean" / "suspicious" / "malicious"；缺失时为 "unknown"。 */
        public final String verdict;
        /**
         * Read from "score" with a default of 0; no range is enforced here.
         */
        public final int score;

        /** APK 数量。 */
        public final int apkCount;
        /**
         * Read from "size" as a long, defaulting to 0.
         */
        public final long size;

        /** APK 所在目录。 */
        public final String apkDir;

        /** 定位来源。 */
        public final String locateSource;

        /** 裁决原因。 */
        public final String reason;

        /** 错误信息；无错误时为 null。 */
        public final String error;

        // 懒解析的缓存。
        private List<String> apkPathsCache;
        private List<Finding> findingsCache;
        private List<String> reasonsCache;
        private List<String> diagnosticsCache;

        public ScanResult(
                final String packageName,
                final String appName,
                final boolean located,
                final String verdict,
                final int score,
                final int apkCount,
                final long size,
                final String apkDir,
                final String locateSource,
                final String reason,
                final String error,
                final String rawJson) {
            // Null text fields become empty strings and a null verdict becomes "unknown". error
            // stays null, so needsAttention can tell a missing error apart from an empty message.
            this.packageName = packageName == null ? "" : packageName;
            this.appName = appName == null ? "" : appName;
            this.located = located;
            this.verdict = verdict == null ? "unknown" : verdict;
            this.score = score;
            this.apkCount = apkCount;
            this.size = size;
            this.apkDir = apkDir == null ? "" : apkDir;
            this.locateSource = locateSource == null ? "" : locateSource;
            this.reason = reason == null ? "" : reason;
            this.error = error;
            // A null rawJson becomes "{}" so that root always has a parseable object and the
            // getters return empty lists.
            this.rawJson = rawJson == null ? "{}" : rawJson;
        }

        /** 将一个 Trend JSON 结果字符串解析为 {@link ScanResult}。 */
        public static ScanResult parse(final String json) {
            // Null or empty text, malformed JSON and an explicit ok=false each give a synthetic
            // result, so parse never throws JSONException and never returns null.
            if (json == null || json.isEmpty()) {
                return synthetic("", "", "未取得扫描结果");
            }
            final JSONObject o;
            try {
                o = new JSONObject(json);
            } catch (final JSONException e) {
                return synthetic("", "", "结果解析失败: " + e.getMessage());
            }
            // ok=false 时转为合成结果。
            if (o.has("ok") && !o.optBoolean("ok", true)) {
                return synthetic(
                        o.optString("package", ""),
                        "",
                        o.optString("error", "未知错误"));
            }
            // A JSON null error maps to Java null rather than the text "null", so a successful
            // result reports no error.
            final String err = o.isNull("error") ? null : o.optString("error", null);
            return new ScanResult(
                    o.optString("package", ""),
                    o.optString("app_name", ""),
                    o.optBoolean("located", false),
                    o.optString("verdict", "unknown"),
                    o.optInt("score", 0),
                    o.optInt("apk_count", 0),
                    o.optLong("size", 0L),
                    o.optString("apk_dir", ""),
                    o.optString("locate_source", ""),
                    o.optString("reason", ""),
                    err,
                    json);
        }

        /** {@code findings} 数组中的条目。 */
        public List<Finding> getFindings() {
            // Built on the first call, skipping array elements that are not objects. Later calls
            // return the same unmodifiable list.
            if (findingsCache == null) {
                final List<Finding> out = new ArrayList<>();
                final JSONArray arr = root().optJSONArray("findings");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        final JSONObject f = arr.optJSONObject(i);
                        if (f != null) {
                            out.add(new Finding(f));
                        }
                    }
                }
                findingsCache = Collections.unmodifiableList(out);
            }
            return findingsCache;
        }

        /** {@code apk_paths} 中的 APK 路径。 */
        public List<String> getApkPaths() {
            if (apkPathsCache == null) {
                // strings turns a missing array into an empty list, so the cache is set after the
                // first call.
                apkPathsCache = strings(root().optJSONArray("apk_paths"));
            }
            return apkPathsCache;
        }

        /** {@code diagnostics} 中的诊断信息。 */
        public List<String> getDiagnostics() {
            if (diagnosticsCache == null) {
                diagnosticsCache = strings(root().optJSONArray("diagnostics"));
            }
            return diagnosticsCache;
        }

        /** 裁决原因。 */
        public String getReason() {
            return reason;
        }

        /** {@code reasons} 中的条目。 */
        public List<String> getReasons() {
            if (reasonsCache == null) {
                reasonsCache = strings(root().optJSONArray("reasons"));
            }
            return reasonsCache;
        }

        /** 当且仅当判定为 {@code "clean"} 时为 true。 */
        public boolean isClean() {
            return "clean".equals(verdict);
        }

        /** 当且仅当成功定位目标包时为 true。 */
        public boolean isLocated() {
            return located;
        }

        /** 当且仅当判定为 {@code "malicious"} 时为 true。 */
        public boolean isMalicious() {
            return "malicious".equals(verdict);
        }

        /** 当且仅当判定为 {@code "suspicious"} 时为 true。 */
        public boolean isSuspicious() {
            return "suspicious".equals(verdict);
        }

        /** 判定为恶意或可疑，或未定位且带有错误时为 true。 */
        public boolean needsAttention() {
            // A synthetic result with a non-null message qualifies, since it is unlocated and
            // carries that message as error. A result that was not located but has a null error
            // does not qualify unless its verdict does.
            return isMalicious() || isSuspicious() || (!located && error != null);
        }

        @Override
        public String toString() {
            // For appName "Foo", package "a.b", verdict "clean", score 0, one APK and an empty
            // reason, this gives "Foo(a.b) -> clean (score=0, 1 apk) | ". With no app name, only
            // the package is shown.
            return (appName.isEmpty() ? packageName : appName + "(" + packageName + ")")
                    + " -> " + verdict
                    + " (score=" + score + ", " + apkCount + " apk)"
                    + " | " + reason;
        }

        /** 构造未定位、判定为 {@code "unknown"} 的合成结果。 */
        public static ScanResult synthetic(final String pkg, final String app, final String err) {
            // The message serves as both reason and error, and rawJson becomes an ok=false object
            // with the message quoted, so the list getters return empty lists. A null message is
            // written as the string "null" in that JSON.
            return new ScanResult(
                    pkg, app, false, "unknown", 0, 0, 0, "", "", err, err,
                    "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(err)) + "}");
        }

        /**
         * Parses rawJson anew on each call. Malformed text gives an empty object, so callers see
         * missing arrays instead of an exception.
         */
        private JSONObject root() {
            try {
                return new JSONObject(rawJson);
            } catch (final JSONException e) {
                return new JSONObject();
            }
        }
    }
}
