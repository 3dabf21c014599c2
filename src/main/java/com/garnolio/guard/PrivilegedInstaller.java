/*
 * Installs a verified APK through a pm install session (create, write from a stream, commit), run
 * either directly or through su, and records a handoff stage in the installation preferences so
 * that an interrupted install can be resumed or awaited. The static entry points check the package
 * name, size, meta-data flag and signer digest, stream exactly the expected bytes into the
 * session, then read back the installed signer and compare it again. Failures come back as failure
 * JSON, with an outcomeUnknown flag when a commit did not finish in time. The instance side holds
 * the running flag, a single-thread executor and status fields: the constructor reconciles the
 * stored stage, startInstall and resumeSystemInstall queue work, and getStatus reports progress
 * from the preferences plus the guard engine's state.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// 通过 pm 安装会话执行特权安装，并跟踪保存在 installation 偏好中的交接阶段。
public final class PrivilegedInstaller {
    /**
     * Upper bound on the delay until the next outcome check; a stored deadline far in the future,
     * for example after the wall clock moved back, is capped at 290 s.
     */
    private static final long MAX_OUTCOME_DELAY_MS = 290_000L;
    /**
     * Window for confirming a commit whose result is unknown; scheduleOutcomeDeadline stores now +
     * 30 s when no deadline is saved yet.
     */
    private static final long OUTCOME_DEADLINE_MS = 30_000L;
    /**
     * Cap on the text kept by readLimitedString: 65,536 bytes, which is 64 KiB.
     */
    private static final int MAX_DUMP_SIZE = 65_536;
    /**
     * 256 MiB, the largest APK accepted by both the descriptor path and the file path.
     */
    private static final int MAX_APK_SIZE = 256 * 1024 * 1024;
    /**
     * Takes the numeric session id from the install-create output; "Success: created install
     * session [1234]" yields "1234", and at most ten digits are accepted.
     */
    private static final Pattern SESSION_EXTRACT = Pattern.compile("Success: created install session \\[(\\d{1,10})\\]");

    public static PrivilegedInstaller instance;
    public final Context context;
    /**
     * Set by compareAndSet in startInstall and resumeSystemInstall, so only one install task is
     * queued at a time.
     */
    public final AtomicBoolean running = new AtomicBoolean();
    /**
     * A single worker thread, so queued install tasks run one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean installed;
    public volatile boolean systemInstallActive;
    public long lastAttemptTime;
    /**
     * Measured on the elapsedRealtime clock, not wall time, and set by scheduleOutcomeDeadline.
     */
    public volatile long nextCheckTime;
    /**
     * Fallback message that getStatus shows when neither a trusted receipt nor the signature_core
     * stage gives a more specific one.
     */
    public volatile String statusMessage = "等待生成安装包";

    public PrivilegedInstaller(BootstrapActivity activity) {
        context = activity.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        // An empty string means no handoff has been recorded; then none of the branches apply and
        // the fields keep their defaults.
        String stage = preferences.getString("handoff-stage", "");
        // 上次停在 installing 时结局未知：标记为 install_result_unknown 并安排确认时限。
        if ("installing".equals(stage)) {
            preferences.edit().putString("handoff-stage", "install_result_unknown").apply();
            scheduleOutcomeDeadline(preferences);
            statusMessage = "安装结果尚未确认，请稍候";
        } else if ("install_result_unknown".equals(stage)) {
            // An unknown result from an earlier run keeps its stored deadline, because
            // scheduleOutcomeDeadline writes a new one only when none is saved.
            scheduleOutcomeDeadline(preferences);
            statusMessage = "安装结果尚未确认，请稍候";
        } else if ("system_install_opened".equals(stage)) {
            // 系统安装界面已打开过，继续等待其确认。
            systemInstallActive = true;
            statusMessage = "等待系统安装确认";
        }
    }

    // 运行 /system/bin/pm；Root 通道经 su -c 执行，标准输出、错误输出和输入由辅助线程池处理。
    public static String runPackageManager(
        ExecutorService helperExecutor, boolean rootChannel, InputStream stdin, String[] arguments
    ) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // The pm path goes first in the list, so the root branch whitelists and quotes it together
        // with the arguments.
        List<String> command = new ArrayList<>();
        command.add("/system/bin/pm");
        Collections.addAll(command, arguments);
        Process process;
        if (rootChannel) {
            // 参数只允许白名单字符，并逐个加单引号后交给 su 的 shell，防止被解释为命令语法。
            StringBuilder shell = new StringBuilder();
            for (String argument : command) {
                // For example "install-write", "--user" and "-" pass, while anything containing a
                // space or a quote is rejected before a shell sees it. Since the whitelist has no
                // quote character, an argument wrapped in single quotes cannot end its quoting
                // early.
                if (!argument.matches("[A-Za-z0-9_./-]+")) {
                    throw new SecurityException("安装命令参数无效");
                }
                if (shell.length() > 0) {
                    shell.append(' ');
                }
                shell.append('\'').append(argument).append('\'');
            }
            process = new ProcessBuilder("su", "-c", shell.toString()).start();
        } else {
            // Without root the argument list goes straight to ProcessBuilder, so no shell parses
            // it and the whitelist is not applied.
            process = new ProcessBuilder(command).start();
        }
        Future<String> stdout = helperExecutor.submit(new StreamReaderCallable(process, 0));
        Future<String> stderr = helperExecutor.submit(new StreamReaderCallable(process, 1));
        // stdin may be null for commands that take no input; it is passed to the helper unchanged.
        Future<?> input = helperExecutor.submit(new GuardDispatchTask2(process, 4, stdin));
        try {
            // Each pm command gets 60 s; after the process exits, each helper result gets at most
            // 2 s more.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                // commit 超时后无法确定系统是否继续安装，报告为结果未知。
                if ("install-commit".equals(arguments[0])) {
                    throw new InstallOutcomeUnknown();
                }
                throw new IOException("安装命令 60 秒内未完成");
            }
            // The input helper has to finish before output is collected; any helper exceeding its
            // 2 s limit throws TimeoutException, which is handled below.
            input.get(2, TimeUnit.SECONDS);
            String out = stdout.get(2, TimeUnit.SECONDS);
            String err = stderr.get(2, TimeUnit.SECONDS);
            // A non-zero exit is reported with stdout followed by stderr in the message.
            if (process.exitValue() != 0) {
                throw new IOException("安装失败：" + out + err);
            }
            return out;
        } catch (TimeoutException exception) {
            // A helper timing out during commit is also treated as an unknown outcome; for every
            // other command the TimeoutException is rethrown.
            if ("install-commit".equals(arguments[0])) {
                throw new InstallOutcomeUnknown();
            }
            throw exception;
        } finally {
            // Runs on every path, so the pm process and any helper still reading or writing are
            // stopped, even after success.
            process.destroyForcibly();
            input.cancel(true);
            stdout.cancel(true);
            stderr.cancel(true);
        }
    }

    // 校验并安装调用方传入的 APK 文件描述符，描述符在返回前关闭；失败时返回错误 JSON。
    public static String installFromFileDescriptor(Context context, ParcelFileDescriptor fd, long expectedSize, String expectedPackage, String expectedCertificate) {
        // try-with-resources accepts a null resource and skips its close, so a null fd still
        // reaches the size check below and gets a size error.
        try (fd) {
            if (fd == null || expectedSize <= 0 || expectedSize > MAX_APK_SIZE) {
                throw new IOException("安装文件大小不符合限制");
            }
            StructStat descriptorStat = Os.fstat(fd.getFileDescriptor());
            // The descriptor must be a regular file whose current size equals expectedSize;
            // expectedSize 5,000,000 with st_size 4,999,999 is rejected.
            if (!OsConstants.S_ISREG(descriptorStat.st_mode) || descriptorStat.st_size != expectedSize) {
                throw new IOException("只接受完整的常规 APK 文件描述符");
            }
            // 静态校验经 /proc/self/fd 读取同一个打开的文件描述符。
            File verified = new File("/proc/self/fd/" + fd.getFd());
            verifyApk(context, verified, expectedPackage, expectedCertificate);
            // 校验后把文件偏移复位到开头，再按精确大小流式写入安装会话。
            Os.lseek(fd.getFileDescriptor(), 0, OsConstants.SEEK_SET);
            try (ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                // false selects the non-root channel, which the result JSON labels "shizuku"; the
                // wrapper caps the stream so pm receives exactly expectedSize bytes.
                JSONObject status = installViaSession(context, new ExactSizeInputStream(input, expectedSize), expectedSize, false);
                // After a successful commit, the signer now installed under expectedPackage must
                // still match the expected digest; a mismatch turns the success into a failure
                // response.
                if (!SignatureGuard.sameDigest(expectedCertificate, SignatureGuard.hex(SignatureGuard.installedSigner(context, expectedPackage)))) {
                    throw new SecurityException("系统安装回读证书不一致");
                }
                return status.toString();
            }
        // LinkageError 同样转换为失败响应。
        } catch (Exception | LinkageError exception) {
            JSONObject status = ProcessRunner.failureResult(exception.getMessage());
            // InstallOutcomeUnknown adds outcomeUnknown so the caller can tell a timed-out commit
            // from a definite failure.
            if (exception instanceof InstallOutcomeUnknown) {
                try {
                    status.put("outcomeUnknown", true);
                } catch (Exception ignored) {
                    // 无法写入标记时仍返回原失败响应。
                }
            }
            return status.toString();
        }
    }

    public static JSONObject installFromFile(Context context, File file, String expectedPackage, String expectedCertificate) {
        try {
            // Same flow as the descriptor variant, but it reads a path over the root channel and
            // returns the JSON object instead of its string.
            verifyApk(context, file, expectedPackage, expectedCertificate);
            try (FileInputStream input = new FileInputStream(file)) {
                // file.length() is read again here; ExactSizeInputStream rejects the stream if the
                // file grew or shrank after verification.
                JSONObject status = installViaSession(context, new ExactSizeInputStream(input, file.length()), file.length(), true);
                if (!SignatureGuard.sameDigest(expectedCertificate, SignatureGuard.hex(SignatureGuard.installedSigner(context, expectedPackage)))) {
                    throw new SecurityException("系统安装回读证书不一致");
                }
                return status;
            }
        // LinkageError 同样转换为失败响应。
        } catch (Exception | LinkageError exception) {
            JSONObject status = ProcessRunner.failureResult(exception.getMessage());
            if (exception instanceof InstallOutcomeUnknown) {
                try {
                    status.put("outcomeUnknown", true);
                } catch (Exception ignored) {
                    // 无法写入标记时仍返回原失败响应。
                }
            }
            return status;
        }
    }

    public static JSONObject installViaSession(Context context, InputStream stdin, long expectedSize, boolean rootChannel) throws PackageManager.NameNotFoundException, IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        // The Android user id is the uid divided by 100000, so uid 1010123 gives user "10", and
        // the session targets the caller's user.
        String user = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid / 100000);
        // Three threads cover the stdout, stderr and input helpers that runPackageManager submits
        // for each command.
        ExecutorService helperExecutor = Executors.newFixedThreadPool(3);
        String sessionId = null;
        boolean committed = false;
        try {
            // -S declares the total size up front, and -r allows replacing an existing install.
            String create = runPackageManager(helperExecutor, rootChannel, null, new String[]{"install-create", "-r", "--user", user, "-S", String.valueOf(expectedSize)});
            Matcher matcher = SESSION_EXTRACT.matcher(create);
            if (!matcher.find()) {
                throw new IOException("无法建立安装会话：" + create);
            }
            sessionId = matcher.group(1);
            // "-" makes pm read the APK from standard input, which the stdin stream feeds; the
            // split is named base.apk.
            String writeOutput = runPackageManager(helperExecutor, rootChannel, stdin, new String[]{"install-write", "-S", String.valueOf(expectedSize), sessionId, "base.apk", "-"});
            if (!writeOutput.trim().startsWith("Success")) {
                throw new IOException("系统拒绝 APK 管道写入：" + writeOutput);
            }

            String commitOutput = runPackageManager(helperExecutor, rootChannel, null, new String[]{"install-commit", sessionId});
            // After trimming, the commit must print exactly "Success"; anything else is an error,
            // and the finally block then abandons the session.
            if (!"Success".equals(commitOutput.trim())) {
                throw new IOException("安装会话提交失败：" + commitOutput);
            }
            committed = true;
            return new JSONObject().put("ok", true).put("channel", rootChannel ? "root" : "shizuku").put("message", "特权安装会话已完成");
        } finally {
            // 写入或提交失败时放弃已建立的会话；提交成功后不再放弃。
            if (sessionId != null && !committed) {
                try {
                    runPackageManager(helperExecutor, rootChannel, null, new String[]{"install-abandon", sessionId});
                } catch (Exception ignored) {
                    // 放弃会话失败不覆盖原错误。
                }
            }
            // shutdownNow stops this call's helper threads, including any still running after an
            // error.
            helperExecutor.shutdownNow();
        }
    }

    // 读取整个流并关闭它，最多保留 64 KiB 的 UTF-8 文本。
    public static String readLimitedString(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            // Reading continues past the cap so the stream is drained to its end; 70,000 bytes of
            // output keep the first 65,536 and drop the rest.
            while ((count = input.read(buffer)) != -1) {
                if (output.size() < MAX_DUMP_SIZE) {
                    output.write(buffer, 0, Math.min(count, MAX_DUMP_SIZE - output.size()));
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    // 校验目标包名、APK 大小、生成标识和签名证书；已安装的同名应用必须同签名且不是系统应用。
    public static void verifyApk(Context context, File file, String expectedPackage, String expectedCertificate) throws IOException, NoSuchAlgorithmException, CertificateEncodingException, com.android.apksig.apk.ApkFormatException {
        // The target must be a valid package name and must not be a root manager, a protected
        // package or this app itself.
        if (!CommandPolicy.isValidPackageName(expectedPackage) || BasePackages.isRootManager(expectedPackage) || CommandPolicy.isProtectedPackage(expectedPackage) || expectedPackage.equals(context.getPackageName())) {
            throw new SecurityException("安装目标包名不符合随机实例协议");
        }
        // The certificate must be 64 lowercase hex digits, that is, a 32-byte digest.
        if (!expectedCertificate.matches("[a-f0-9]{64}") || !file.isFile() || file.length() <= 0 || file.length() > MAX_APK_SIZE) {
            throw new SecurityException("APK 大小或证书记录无效");
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_META_DATA);
        // The archive must declare the expected package and carry the boolean meta-data flag set
        // to true; a missing applicationInfo or meta-data bundle fails the same way.
        if (info == null || !expectedPackage.equals(info.packageName) || info.applicationInfo == null || info.applicationInfo.metaData == null || !info.applicationInfo.metaData.getBoolean("moonshot.installed", false)) {
            throw new SecurityException("APK 包名或生成标识不匹配");
        }
        byte[] expectedDigest = new byte[32];
        // Decodes one hex pair per byte; "a0" at index 0 becomes 0xA0, which is -96 as a signed
        // byte.
        for (int index = 0; index < expectedDigest.length; index++) {
            expectedDigest[index] = (byte) Integer.parseInt(expectedCertificate.substring(index * 2, index * 2 + 2), 16);
        }
        SignatureGuard.checkApk(file, expectedDigest);
        try {
            // A NameNotFoundException from this lookup means the target is not installed.
            ApplicationInfo installed = context.getPackageManager().getApplicationInfo(expectedPackage, 0);
            // An existing install of the same package is refused if it is a system app or is
            // signed with a different certificate.
            if ((installed.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || !SignatureGuard.sameDigest(expectedCertificate, SignatureGuard.hex(SignatureGuard.installedSigner(context, expectedPackage)))) {
                throw new SecurityException("安装目标已有不同签名或属于系统应用");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // 目标未安装，允许首次安装。
        }
    }

    public final synchronized void startInstall() {
        // The preferences are read again on each call because other methods, and earlier
        // processes, change the stage.
        SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String stage = preferences.getString("handoff-stage", "");
        // Returns without starting while a system installer is awaited or a previous commit is
        // unconfirmed, so no second session is created over it.
        if (systemInstallActive || "system_install_opened".equals(stage) || "install_result_unknown".equals(stage)) {
            return;
        }
        if (!running.compareAndSet(false, true)) return;
        // startInstall queues task mode 0, and resumeSystemInstall queues mode 1.
        executor.execute(new PrivilegedInstallTask(this, 0));
    }

    public final void completeInstall(String packageName) {
        // The fields are set before the preferences are touched, so getStatus reports completion
        // right away.
        installed = true;
        statusMessage = "安装完成，等待新应用完成授权和防护自检";
        SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        // 仅在回执策略对当前阶段返回 0 时才记为 installed。
        if (InstallationReceiptPolicy.trustLevel(preferences.getString("handoff-stage", "")) == 0) {
            preferences.edit().putString("handoff-stage", "installed").apply();
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            statusMessage = "安装完成，请从桌面打开新应用";
            return;
        }
        try {
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } catch (RuntimeException exception) {
            statusMessage = "安装完成，请从桌面打开新应用";
        }
    }

    public final synchronized boolean isSystemInstallPending() {
        // Pending only when the stage is system_install_pending and no task or system installer is
        // active.
        return !systemInstallActive && !running.get() && "system_install_pending".equals(context.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("handoff-stage", ""));
    }

    // 截止时间以墙钟保存以便跨进程保留，下一次检查时间用 elapsedRealtime 计算。
    public final void scheduleOutcomeDeadline(SharedPreferences preferences) {
        long now = System.currentTimeMillis();
        // 0 means no deadline has been stored.
        long deadline = preferences.getLong("handoff-outcome-deadline", 0);
        if (deadline <= 0) {
            deadline = now + OUTCOME_DEADLINE_MS;
            preferences.edit().putLong("handoff-outcome-deadline", deadline).apply();
        }
        long delay;
        if (deadline <= 0) delay = OUTCOME_DEADLINE_MS;
        else if (deadline <= now) delay = 0;
        else delay = Math.min(MAX_OUTCOME_DELAY_MS, Math.max(0, deadline - now));
        // Adding the delay to elapsedRealtime keeps the next check unaffected by wall-clock
        // changes within this process.
        nextCheckTime = SystemClock.elapsedRealtime() + delay;
    }

    public final JSONObject getStatus() {
        try {
        SharedPreferences preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
        String trustedPackage = preferences.getString("handoff-package", "");
        // The receipt is trusted only when the handoff-protected flag is set, a package is
        // recorded, and the installed signer's digest matches the stored certificate; a failure in
        // these calls ends in the catch fallback.
        boolean receiptTrusted = preferences.getBoolean("handoff-protected", false)
            && !trustedPackage.isEmpty()
            && SignatureGuard.sameDigest(preferences.getString("handoff-certificate", ""), SignatureGuard.hex(SignatureGuard.installedSigner(context, trustedPackage)));
        JSONArray recoveriesSnapshot = GuardApp.engineFrom(context).stateSnapshot().optJSONArray("recoveries");
        // 缺少恢复记录列表时按仍有待恢复记录处理。
        boolean recoveries = recoveriesSnapshot == null || recoveriesSnapshot.length() > 0;
        String stage = preferences.getString("handoff-stage", "");
        // running stays true while a system installer is awaited or the commit result is
        // unconfirmed. readyToRemove also needs no pending recoveries and inactive protection. The
        // message checks pending recoveries first, then active protection, then readiness, then
        // signature_core, and otherwise uses statusMessage.
        return new JSONObject()
            .put("running", running.get() || systemInstallActive || "install_result_unknown".equals(stage))
            .put("installed", installed || receiptTrusted)
            .put("systemInstallPending", isSystemInstallPending())
            .put("receiptTrusted", receiptTrusted)
            .put("readyToRemove", receiptTrusted && !recoveries && !GuardApp.engineFrom(context).isProtectionActive())
            .put("stage", stage).put("packageName", trustedPackage).put("session", preferences.getString("handoff-session", ""))
            .put("authorized", GuardApp.engineFrom(context).engine.isAuthorized(GuardApp.engineFrom(context).identity()))
            .put("message", receiptTrusted && recoveries ? "新应用已就绪；请先恢复旧实例的冻结记录" : receiptTrusted && GuardApp.engineFrom(context).isProtectionActive() ? "新应用已就绪；请先暂停旧实例防护" : receiptTrusted ? "新应用已通过授权与防护自检，可以移除旧实例" : "signature_core".equals(stage) ? "新应用签名与核心已就绪，等待授权" : statusMessage);
        } catch (Exception | LinkageError error) {
            // 出错时仍返回最小状态。
            try {
                // The minimal fallback keeps running and the message and forces receiptTrusted and
                // readyToRemove to false.
                return new JSONObject()
                    .put("running", running.get() || systemInstallActive || "install_result_unknown".equals(context.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("handoff-stage", "")))
                    .put("receiptTrusted", false).put("readyToRemove", false).put("message", statusMessage);
            } catch (Exception ignored) {
                // If even the fallback fails, an empty object is returned.
                return new JSONObject();
            }
        }
    }

    // 系统安装界面已打开时，启动一次确认任务。
    public final synchronized void resumeSystemInstall() {
        String stage = context.getSharedPreferences("installation", Context.MODE_PRIVATE).getString("handoff-stage", "");
        // Either the in-memory flag or the stored stage can show an open installer; after a
        // restart the constructor sets the flag from the stage.
        if (!systemInstallActive && !"system_install_opened".equals(stage)) return;
        if (!running.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new PrivilegedInstallTask(this, 1));
    }

    // 只有阶段同步保存成功时才返回 true。
    public final synchronized boolean markSystemInstallOpened() {
        if (!isSystemInstallPending()) return false;
        // commit() writes synchronously and reports success, unlike apply(), so a stage that was
        // not saved can be reported as false.
        boolean saved = context.getSharedPreferences("installation", Context.MODE_PRIVATE).edit().putString("handoff-stage", "system_install_opened").commit();
        if (!saved) {
            statusMessage = "无法保存系统安装任务";
            return false;
        }
        // The flag is set only after the save, so isSystemInstallPending then returns false and
        // startInstall returns early.
        systemInstallActive = true;
        statusMessage = "等待系统安装确认";
        return true;
    }

    // 只读取恰好 size 字节；文件在校验后变大或被截断都会抛出异常。
    public static final class ExactSizeInputStream extends FilterInputStream {
        /**
         * Bytes still allowed; counts down to zero.
         */
        public long remaining;
        public ExactSizeInputStream(FileInputStream input, long size) {
            super(input);
            remaining = size;
        }

        @Override
        public final int read(byte[] buffer, int offset, int length) throws IOException {
            // Once the declared size is reached, one more byte is probed: any data means the file
            // grew, and -1 is the normal end.
            if (remaining == 0) {
                if (read() != -1) throw new IOException("APK 文件在校验后变大，安装已拒绝");
                return -1;
            }
            // The request is capped at remaining, so remaining 10 with a 4096-byte buffer reads at
            // most 10 bytes.
            int count = super.read(buffer, offset, (int) Math.min(length, remaining));
            // Reaching end of stream before the declared size means the file was truncated.
            if (count < 0) throw new IOException("APK 文件在校验后截断，安装已拒绝");
            remaining -= count;
            return count;
        }
    }

    // install-commit 超时或未在时限内返回，无法确定安装是否完成。
    public static final class InstallOutcomeUnknown extends IOException {
        /**
         * Subclasses IOException so it passes through the throws IOException signatures up to the
         * install entry points, which check for it.
         */
        public InstallOutcomeUnknown() {
            super("安装提交结果尚未确认");
        }
    }
}
