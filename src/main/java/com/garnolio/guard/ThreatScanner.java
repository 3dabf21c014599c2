/*
 * Scans one Android package or APK file for threat indicators and returns a JSON verdict, and runs
 * a full scan of installed packages with shared progress reporting. scanApk first checks pure mode
 * and the remote feature feed, then gathers manifest facts, hashes the base APK, and walks the DEX
 * files of the base and split APKs. It sends batches of per-method string constants to the native
 * risk core and ORs together the evidence bits it returns. The collected facts then go to the same
 * core for a score, and feed matches and a local companion clue adjust that score. Pure mode is
 * checked repeatedly and, like thread interruption, aborts work with InterruptedIOException.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ThreatScanner {
    /**
     * Single shared progress object, restarted and finished by scanInstalledPackages around each
     * whole-device scan.
     */
    public static final ScanProgress scanProgress = new ScanProgress();

    /**
     * Streams the file through SHA-256 in 32 KiB chunks, so large APKs are never loaded whole into
     * memory.
     */
    public static byte[] fileSha256(Context context, File file) throws IOException, NoSuchAlgorithmException {
        checkNotPureMode(context);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                checkNotPureMode(context);
                // Checking for interruption on every chunk lets a cancelled scan stop partway
                // through a large file instead of after hashing it.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    /**
     * Reporting pure mode as InterruptedIOException means every catch block that rethrows
     * interruptions also stops the scan when pure mode is switched on, and scanInstalledPackages
     * reports it as cancelled.
     */
    public static void checkNotPureMode(Context context) throws InterruptedIOException {
        if (PureModePolicy.isPureModeEnabled(context)) throw new InterruptedIOException("已切换纯净模式，停止静态特征检查");
    }

    /**
     * Wraps a batch of per-method string arrays as {"methods": [...]} for the native riskScore
     * command and returns its integer evidence field, which is 0 when absent.
     */
    public static int riskEvidence(Context context, JSONArray methods) throws IOException, JSONException {
        checkNotPureMode(context);
        JSONObject erased = new JSONObject(NativeCore.core("riskScore", new JSONObject().put("methods", methods).toString()));
        // Checked again after the native call, because pure mode may have been enabled while the
        // core was working.
        checkNotPureMode(context);
        if (!erased.optBoolean("ok")) throw new IOException("风险核心不可用");
        return erased.optInt("evidence");
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as "ff" rather
        // than a long negative value.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    public static JSONObject scanPackage(Context context, PackageInfo info, ScanProgress progress) throws PackageManager.NameNotFoundException, InterruptedIOException {
        // Re-queries the package manager for receivers, services, providers and permissions if the
        // given PackageInfo lacks receivers or providers. Otherwise the caller's object is reused.
        PackageInfo full = info.receivers == null || info.providers == null
                ? context.getPackageManager().getPackageInfo(info.packageName, PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS)
                : info;
        // The base APK path and the label from the package manager feed straight into scanApk.
        return scanApk(context, new File(full.applicationInfo.sourceDir), full,
                context.getPackageManager().getApplicationLabel(full.applicationInfo).toString(), progress);
    }

    /**
     * Has no throws clause, but the outer catch rethrows every Throwable unchanged through
     * sneakyThrow. Callers can therefore still receive InterruptedIOException, IOException or
     * JSONException.
     */
    public static JSONObject scanApk(Context context, File file, PackageInfo info, String savedLabel, ScanProgress progress) {
        try {
            RemoteThreatFeed.FeatureClass remoteFeatureClass = RemoteThreatFeed.FeatureClass.NONE;
            // In pure mode nothing is inspected, and a fixed zero-score result is returned at
            // once.
            if (PureModePolicy.isPureModeEnabled(context)) return pureModeResult(info, savedLabel, progress);
            if (progress != null) progress.log("检查清单、权限与桌面入口");
            // A package with no requested permissions yields an empty set, so every permission
            // fact below becomes false.
            HashSet<String> permissions = new HashSet<>(Arrays.asList(info.requestedPermissions == null ? new String[0] : info.requestedPermissions));

            boolean accessibility = false;
            // Flags an accessibility service if any service is guarded by the accessibility
            // binding permission. Device admin receivers are flagged the same way below.
            if (info.services != null) for (ServiceInfo service : info.services)
                if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(service.permission)) accessibility = true;
            boolean deviceAdmin = false;
            if (info.receivers != null) for (ActivityInfo receiver : info.receivers)
                if ("android.permission.BIND_DEVICE_ADMIN".equals(receiver.permission)) deviceAdmin = true;
            boolean exportedProvider = false;
            boolean bridgeProvider = false;
            // Both provider flags are ORed across all providers, so a single exported provider, or
            // one authority ending in ".bridge" in any letter case, is enough.
            if (info.providers != null) for (ProviderInfo provider : info.providers) {
                exportedProvider |= provider.exported;
                String auth = provider.authority;
                bridgeProvider |= auth != null && auth.toLowerCase(Locale.ROOT).endsWith(".bridge");
            }

            boolean launcher = false;
            int launcherCount = 0;
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(info.packageName);
                // MATCH_DISABLED_COMPONENTS counts launcher activities even when they are
                // disabled, so an app that has hidden its icon still reports them.
                launcherCount = context.getPackageManager()
                        .queryIntentActivities(mainIntent,
                                PackageManager.MATCH_ALL | PackageManager.MATCH_DISABLED_COMPONENTS)
                        .size();
                launcher = launcherCount > 0;
            } catch (RuntimeException err) {
                launcher = false;
            }
            String installer = "";
            try {
                // The installer may be null or empty. The shellInstall fact below treats both
                // cases like installation from the shell package.
                installer = context.getPackageManager().getInstallerPackageName(info.packageName);
            } catch (RuntimeException ignored) {
            }
            // Updated system apps count as system apps along with preinstalled ones.
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                    | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            boolean pureMode = PureModePolicy.isPureModeEnabled(context);
            // Packages the user has cloud-ignored skip feed classification, and both feed match
            // flags stay false for them.
            boolean cloudIgnored = !pureMode && ThreatIgnoreState.isCloudIgnored(context, info.packageName, savedLabel);
            // remoteFeatureClass is still NONE here, so a pure-mode or ignored package is never
            // classified by the feed.
            RemoteThreatFeed.FeatureClass featureClass = pureMode || cloudIgnored ? remoteFeatureClass
                    : RemoteThreatFeed.classify(info.packageName, savedLabel);
            boolean remotePackageMatch = !pureMode && !cloudIgnored
                    && RemoteThreatFeed.isCertainPackage(info.packageName);
            boolean remoteNameMatch = !pureMode && !cloudIgnored
                    && RemoteThreatFeed.isCertainName(savedLabel);
            if (progress != null) progress.log("云特征核对：包名" + (remotePackageMatch ? "命中" : "未命中")
                    + "，应用名" + (remoteNameMatch ? "命中" : "未命中"));
            // Gathers every manifest and installer fact into one object. Once DEX analysis
            // finishes, it is sent to the native core for the final score.
            JSONObject facts = new JSONObject()
                    .put("packageName", info.packageName).put("name", savedLabel).put("size", file.length())
                    .put("overlay", permissions.contains("android.permission.SYSTEM_ALERT_WINDOW"))
                    .put("accessibility", accessibility).put("deviceAdmin", deviceAdmin)
                    .put("exportedProvider", exportedProvider).put("bridgeProvider", bridgeProvider)
                    .put("launcher", launcher)
                    .put("system", system)
                    .put("install", permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES"))
                    .put("allFiles", permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE"))
                    .put("cameraMic", permissions.contains("android.permission.CAMERA") && permissions.contains("android.permission.RECORD_AUDIO"))
                    .put("killBackground", permissions.contains("android.permission.KILL_BACKGROUND_PROCESSES"))
                    .put("boot", permissions.contains("android.permission.RECEIVE_BOOT_COMPLETED"))
                    .put("battery", permissions.contains("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
                    .put("queryAll", permissions.contains("android.permission.QUERY_ALL_PACKAGES"))
                    .put("specialUse", permissions.contains("android.permission.FOREGROUND_SERVICE_SPECIAL_USE"))
                    .put("shellInstall", installer == null || installer.isEmpty() || "com.android.shell".equals(installer))
                    .put("oldTarget", info.applicationInfo != null && info.applicationInfo.targetSdkVersion <= 29)
                    .put("debuggable", info.applicationInfo != null
                            && (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    .put("remotePackageMatch", remotePackageMatch)
                    .put("remoteNameMatch", remoteNameMatch)
                    .put("remoteHighTrustMatch", remotePackageMatch || remoteNameMatch)
                    .put("remoteFeatureVersion", pureMode ? "disabled" : RemoteThreatFeed.versionLabel)
                    .put("pureMode", pureMode);

            // A feed classification short-circuits the scan: no hashing or DEX analysis runs, and
            // the verdict is fixed. CERTAIN gives score 100 and malicious, while any other
            // non-NONE class gives 60 and suspect only.
            if (featureClass != RemoteThreatFeed.FeatureClass.NONE) {
                boolean certain = featureClass == RemoteThreatFeed.FeatureClass.CERTAIN;
                String reason = certain ? "该软件存在黑客行为，它会危害设备的安全" : "该软件可能存在黑客行为，但我们无法确定";
                return new JSONObject().put("ok", true)
                        .put("packageName", info.packageName).put("name", savedLabel).put("label", savedLabel)
                        .put("score", certain ? 100 : 60).put("suspicious", true).put("malicious", certain)
                        .put("severity", certain ? "MALICIOUS" : "SUSPECT")
                        .put("reasons", new JSONArray().put(reason))
                        .put("featureClass", certain ? "certain" : "suspect").put("featureMessage", reason)
                        .put("remotePackageMatch", remotePackageMatch).put("remoteNameMatch", remoteNameMatch)
                        .put("remoteHighTrustMatch", certain)
                        .put("remoteFeatureVersion", RemoteThreatFeed.versionLabel)
                        .put("pureMode", false).put("incomplete", false)
                        .put("staticChecksSkipped", true)
                        .put("scannedAt", System.currentTimeMillis()).put("updatedAt", info.lastUpdateTime)
                        .put("revision", 10);
            }

            try {
                if (progress != null) progress.log("校验基础 APK SHA-256");
                // A hash failure other than cancellation stores an empty digest rather than
                // failing the whole scan.
                facts.put("sha256", toHex(fileSha256(context, file)));
            } catch (InterruptedIOException err) { throw err; } catch (Exception err) { facts.put("sha256", ""); }

            // An empty digest is what marks the result incomplete from the hashing step.
            boolean incomplete = facts.optString("sha256").isEmpty();
            ArrayList<File> apkFiles = new ArrayList<>();
            apkFiles.add(file);
            // The base APK is analysed first, then each split APK in the order the system lists
            // them.
            if (info.applicationInfo.splitSourceDirs != null) for (String split : info.applicationInfo.splitSourceDirs) apkFiles.add(new File(split));

            int dexCount = 0, methodsScanned = 0, evidence = 0, packageTextChars = 0, pictures = 0, audio = 0;
            JSONArray pending = new JSONArray();
            long packageDexBytes = 0;
            // Limits are 32 MiB per DEX, 128 MiB of DEX across the package, 64 DEX entries, 500000
            // methods and 16 Mi characters of collected strings. Batches hold 64 methods each.
            final int MAX_DEX_BYTES = 33554432;
            final long MAX_PACKAGE_ANALYZED_BYTES = 134217728L;
            final int MAX_PACKAGE_DEXES = 64;
            final int MAX_PACKAGE_METHODS = 500000;
            final int MAX_PACKAGE_TEXT_CHARS = 16777216;
            final int BATCH_SIZE = 64;
            if (!pureMode) for (File apkFile : apkFiles) {
                checkNotPureMode(context);
                if (progress != null) progress.log("读取 APK：" + apkFile.getName());
                try (ZipFile zip = new ZipFile(apkFile)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        checkNotPureMode(context);
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                        ZipEntry entry = entries.nextElement();
                        // The match runs on the full lowercased entry path. Pictures and audio are
                        // counted in every APK, including splits.
                        String name = entry.getName().toLowerCase(Locale.ROOT);
                        if (name.matches(".*\\.(png|jpg|jpeg|webp)$")) pictures++;
                        if (name.matches(".*\\.(mp3|ogg|wav)$")) audio++;
                        // Only top-level entries named classes, an optional number, then .dex are
                        // analysed. For example, "classes2.dex" matches but "assets/classes.dex"
                        // does not.
                        if (!name.matches("classes[0-9]*\\.dex")) continue;
                        // Skipped entries are counted too, so dexCount reports entries found
                        // rather than entries analysed.
                        dexCount++;
                        // A declared size of zero or below, which includes ZipEntry's -1 for an
                        // unknown size, makes the entry skipped. So does exceeding any running
                        // package total.
                        if (dexCount > MAX_PACKAGE_DEXES || entry.getSize() <= 0
                                || entry.getSize() > MAX_DEX_BYTES
                                || packageDexBytes + entry.getSize() > MAX_PACKAGE_ANALYZED_BYTES
                                || methodsScanned >= MAX_PACKAGE_METHODS
                                || packageTextChars >= MAX_PACKAGE_TEXT_CHARS) {
                            if (progress != null) progress.log("未检查 " + entry.getName() + "：达到安全资源上限");
                            incomplete = true;
                            continue;
                        }
                        // Remembers the method total so the number of methods in this DEX alone
                        // can be reported afterwards.
                        int methodsBefore = methodsScanned;
                        try {
                            if (progress != null) progress.log("分析 DEX：" + entry.getName());
                            byte[] bytes;
                            try (InputStream stream = zip.getInputStream(entry);
                                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = stream.read(buffer)) != -1) {
                                    checkNotPureMode(context);
                                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                                    // Enforces the 32 MiB cap on the bytes actually read,
                                    // independent of the size the entry declared.
                                    if (output.size() + read > 33554432) throw new IOException("DEX 超过检查上限");
                                    output.write(buffer, 0, read);
                                }
                                bytes = output.toByteArray();
                            }
                            // Adds the real byte count, not the declared size, to the package
                            // total checked for later entries.
                            packageDexBytes += bytes.length;
                            // Collect the string constants referenced by each method and send them to the risk core in batches.
                            org.jf.dexlib2.dexbacked.DexBackedDexFile dexFile = new org.jf.dexlib2.dexbacked.DexBackedDexFile(org.jf.dexlib2.Opcodes.forApi(20), bytes);
                            Iterator<?> classDefs = dexFile.getClasses().iterator();
                            // The label lets a method or text limit inside the inner loop stop all
                            // remaining classes of this DEX at once.
                            classLoop:
                            while (classDefs.hasNext()) {
                                Iterator<?> methods = ((org.jf.dexlib2.iface.ClassDef) classDefs.next()).getMethods().iterator();
                                while (methods.hasNext()) {
                                    org.jf.dexlib2.iface.Method method = (org.jf.dexlib2.iface.Method) methods.next();
                                    checkNotPureMode(context);
                                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                                    // The counter rises before the check. At 500000 methods
                                    // already scanned, the next one makes 500001, marks the scan
                                    // incomplete and ends this DEX. The limit check at the top of
                                    // the entry loop then skips later DEX entries.
                                    if (++methodsScanned > MAX_PACKAGE_METHODS || packageTextChars > MAX_PACKAGE_TEXT_CHARS) { incomplete = true; break classLoop; }
                                    org.jf.dexlib2.iface.MethodImplementation implementation = method.getImplementation();
                                    if (implementation == null) continue;
                                    JSONArray strings = new JSONArray();
                                    Iterator<?> instructions = implementation.getInstructions().iterator();
                                    while (instructions.hasNext()) {
                                        org.jf.dexlib2.iface.instruction.Instruction instruction = (org.jf.dexlib2.iface.instruction.Instruction) instructions.next();
                                        // Only instructions that reference a string constant
                                        // contribute. Method, field and type references are
                                        // skipped.
                                        if (!(instruction instanceof org.jf.dexlib2.iface.instruction.ReferenceInstruction)) continue;
                                        org.jf.dexlib2.iface.reference.Reference reference = ((org.jf.dexlib2.iface.instruction.ReferenceInstruction) instruction).getReference();
                                        if (!(reference instanceof org.jf.dexlib2.iface.reference.StringReference)) continue;
                                        String value = ((org.jf.dexlib2.iface.reference.StringReference) reference).getString();
                                        // Strings longer than 4096 characters are cut to 4096. The
                                        // cut marks the result incomplete even though the text is
                                        // still analysed.
                                        if (value.length() > 4096) { value = value.substring(0, 4096); incomplete = true; }
                                        // A method contributes at most 128 strings. Reaching a
                                        // 129th stops that method's collection and marks the
                                        // result incomplete.
                                        if (strings.length() >= 128) { incomplete = true; break; }
                                        packageTextChars += value.length();
                                        strings.put(value);
                                    }
                                    // Methods without string constants add nothing, so each
                                    // pending element is one non-empty array of strings.
                                    if (strings.length() > 0) pending.put(strings);
                                    // Evidence is a bit set. If one batch returns 1 and a later
                                    // one returns 4, the total becomes 5. A batch sent but failing
                                    // inside the core lands in the catch below and marks the
                                    // result incomplete.
                                    if (pending.length() >= BATCH_SIZE) { evidence |= riskEvidence(context, pending); pending = new JSONArray(); }
                                }
                            }
                            if (progress != null) {
                                int methodCount = methodsScanned - methodsBefore;
                                // The per-DEX method count reaches the progress record only when a
                                // progress object is given.
                                progress.recordMethods(methodCount);
                                progress.log("DEX 分析结束：" + entry.getName() + "，检查 " + methodCount + " 个方法");
                            }
                        } catch (InterruptedIOException err) {
                            throw err;
                        } catch (Exception err) {
                            if (progress != null) progress.log("DEX 未完成：" + entry.getName() + "（" + err.getClass().getSimpleName() + "）");
                            incomplete = true;
                        }
                    }
                } catch (InterruptedIOException err) {
                    throw err;
                } catch (IOException err) {
                    if (progress != null) progress.log("APK 读取未完成：" + apkFile.getName() + "（" + err.getClass().getSimpleName() + "）");
                    incomplete = true;
                }
            }
            checkNotPureMode(context);
            // Sends the final partial batch. A failure here is not caught locally, so it aborts
            // the whole scan.
            if (pending.length() > 0) evidence |= riskEvidence(context, pending);
            facts.put("pictures", pictures).put("audio", audio).put("evidence", evidence)
                    .put("incomplete", incomplete);
            // The same native riskScore command now gets the full facts object instead of a
            // methods batch, and returns the scored verdict.
            JSONObject result = new JSONObject(NativeCore.core("riskScore", facts.toString()));
            checkNotPureMode(context);
            if (!result.optBoolean("ok")) throw new IOException(result.optString("message", "风险核心不可用"));
            // A certain package-name match overrides the core entirely: score 100, malicious, and
            // a reason line added once even if the core already supplied it.
            if (remotePackageMatch) {
                result.put("score", 100).put("suspicious", true).put("malicious", true)
                        .put("severity", "MALICIOUS").put("remoteHighTrust", true).put("remoteForced", true);
                JSONArray reasons = result.optJSONArray("reasons");
                if (reasons == null) reasons = new JSONArray();
                boolean hasReason = false;
                for (int i = 0; i < reasons.length(); i++)
                    if ("命中高信任远程风险特征包名".equals(reasons.optString(i))) hasReason = true;
                if (!hasReason) reasons.put("命中高信任远程风险特征包名");
                result.put("reasons", reasons);
            }
            if (remoteNameMatch) {
                // A name match raises the score to at least 70 without lowering it. A core score
                // of 40 becomes 70, while 100 from a package match stays 100.
                result.put("score", Math.max(70, result.optInt("score"))).put("suspicious", true)
                        .put("malicious", true).put("severity", "MALICIOUS").put("remoteHighTrust", true);
                JSONArray reasons = result.optJSONArray("reasons");
                if (reasons == null) reasons = new JSONArray();
                boolean hasReason = false;
                for (int i = 0; i < reasons.length(); i++)
                    if ("命中高信任远程风险特征名称".equals(reasons.optString(i))) hasReason = true;
                if (!hasReason) reasons.put("命中高信任远程风险特征名称");
                result.put("reasons", reasons);
            }
            // A non-system package with this hard-coded name gets a score of at least 50 and is
            // marked suspicious but not malicious. Its reason is appended without the duplicate
            // check used above.
            if (!pureMode && "mio.android.shell".equals(info.packageName) && !system) {
                result.put("score", Math.max(50, result.optInt("score"))).put("suspicious", true)
                        .put("localCompanionMatch", true);
                JSONArray reasons = result.optJSONArray("reasons");
                if (reasons == null) reasons = new JSONArray();
                reasons.put("命中本地辅助包线索：mio.android.shell（介入时一并处理）");
                result.put("reasons", reasons);
                if (progress != null) progress.log("命中本地辅助包线索：" + info.packageName);
            }
            // The final log line prefers the suspicious verdict, then reports incompleteness, and
            // otherwise reports no match.
            if (progress != null) progress.log(result.optBoolean("suspicious") ? "发现风险线索"
                : incomplete ? "检查范围不完整" : "当前特征未命中风险");
            // Adds scan metadata to the core's result. versionCode uses the long form on API 28
            // and later.
            return result.put("remotePackageMatch", remotePackageMatch)
                    .put("remoteNameMatch", remoteNameMatch)
                    .put("remoteFeatureVersion", RemoteThreatFeed.versionLabel).put("pureMode", false)
                    .put("label", savedLabel).put("launcherCount", launcherCount).put("dexCount", dexCount).put("methodsScanned", methodsScanned)
                    .put("scannedAt", System.currentTimeMillis()).put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode)
                    .put("updatedAt", info.lastUpdateTime).put("revision", 10);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Builds the pure-mode verdict: score 0, no reasons, every static check marked skipped. A
     * failure while logging is ignored so the result is still returned.
     */
    public static JSONObject pureModeResult(PackageInfo info, String savedLabel, ScanProgress progress) throws JSONException {
        if (progress != null) try {
            progress.log("纯净模式：跳过 APK、DEX、云端与本地特征检查，运行态防护继续守护");
        } catch (Exception ignored) {
        }
        return new JSONObject().put("ok", true).put("packageName", info.packageName)
                .put("name", savedLabel).put("label", savedLabel).put("score", 0)
                .put("suspicious", false).put("malicious", false).put("severity", "NONE")
                .put("reasons", new JSONArray()).put("pureMode", true)
                .put("staticChecksSkipped", true).put("dexAnalysis", false)
                .put("remotePackageMatch", false).put("remoteNameMatch", false)
                .put("remoteFeatureVersion", "disabled").put("dexCount", 0)
                .put("methodsScanned", 0).put("incomplete", false)
                .put("scannedAt", System.currentTimeMillis())
                .put("versionCode", Build.VERSION.SDK_INT >= 28
                        ? info.getLongVersionCode() : info.versionCode)
                .put("updatedAt", info.lastUpdateTime)
                .put("revision", 10);
    }

    /**
     * Starts the shared progress, refreshes the cloud feature feed unless in pure mode, and
     * delegates the package walk to PackageWatch. It then finishes progress with a completed,
     * cancelled or failed status.
     */
    public static JSONArray scanInstalledPackages(Context context) throws JSONException {
        scanProgress.start();
        try {
            boolean pureMode = PureModePolicy.isPureModeEnabled(context);
            scanProgress.log(pureMode
                    ? "纯净模式：跳过云端与本地特征识别" : "同步云特征库");
            // Picks one of three feed statuses: refresh succeeded, refresh failed with no stored
            // package or name features, or refresh failed but previously saved features remain.
            String cloudStatus = pureMode ? null
                    : (RemoteThreatFeed.refreshFeatures(context) ? "云特征库同步完成"
                    : RemoteThreatFeed.allPackages.isEmpty() && RemoteThreatFeed.allNames.isEmpty()
                    ? "云特征库不可用，本次仅执行本地检查" : "云特征库同步失败，使用已保存特征");
            if (cloudStatus != null) scanProgress.log(cloudStatus);
            JSONArray scanned = PackageWatch.scanInstalledPackages(context, scanProgress);
            // Reads the count of packages left incomplete from the progress record, so the
            // completion message can state it.
            int incomplete = scanProgress.toJson().optInt("incompleteCount");
            scanProgress.finish("completed", incomplete == 0 ? "扫描完成"
                    : "扫描完成，" + incomplete + " 个应用未完成全部检查");
            return scanned;
        } catch (Exception | LinkageError err) {
            // Interruption and pure-mode aborts both count as cancelled, and every other error as
            // failed. The message falls back to the exception class name when there is no message
            // text.
            scanProgress.finish(Thread.currentThread().isInterrupted()
                            || err instanceof InterruptedIOException ? "cancelled" : "failed",
                    "扫描未完成：" + (err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage()));
            throw sneakyThrow(err);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged.
        // Callers write "throw sneakyThrow(x)" so the compiler sees the statement end in a throw.
        throw (T) thrown;
    }
}
