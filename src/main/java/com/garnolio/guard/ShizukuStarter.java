/*
 * Starts a privileged helper through a Shizuku service binder and reports progress as JSON results
 * that carry an "ok" flag. startPrivilegedControl checks the channel setting, compatibility,
 * binder liveness, permission and UID in that order, then hands off to launchWithShizuku. That
 * method runs the generated command in a remote shell that waits for one stdin line, and reads the
 * shell's output with a timeout. Shared atomic flags stop repeated authorization prompts and
 * overlapping launches. waitForRunning polls the live snapshot as a fallback whenever a launch
 * cannot be confirmed directly.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;

abstract class ShizukuStarter {
    public static final AtomicBoolean startupRequested = new AtomicBoolean();
    /**
     * compareAndSet on this flag means only one caller posts the authorization runnable while the
     * flag stays set.
     */
    public static final AtomicBoolean authorizationPrompted = new AtomicBoolean();
    /**
     * Set while a launch is in progress; it is cleared in a finally block so a failed launch does
     * not block later ones.
     */
    public static final AtomicBoolean launching = new AtomicBoolean();

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True only when a context is given, the runtime is requested and the configured channel is
     * exactly "shizuku"; callers re-check it at several steps so that switching the channel off
     * mid-start aborts the start.
     */
    public static boolean isShizukuChannelEnabled(Context context) {
        return context != null && PrivilegedManagerClient.runtimeRequested(context)
                && "shizuku".equals(
                PrivilegedManagerClient.configuredChannel(context));
    }

    public static JSONObject startPrivilegedControl(Context context, boolean fromUser) {
        if (!isShizukuChannelEnabled(context)) {
            return ProcessRunner.failureResult("Shizuku 内置特权启动已取消");
        }
        // An already connected control channel counts as success with no authorization pending, so
        // no second process is launched.
        if (PrivilegedManagerClient.hasControl()) {
            return awaitingResult("内置特权控制通道已连接", false);
        }
        String compatibilityError = PrivilegedManagerClient.starterCompatibilityError(context);
        // An empty string means no compatibility problem was found.
        if (!compatibilityError.isEmpty()) {
            return failureResult(compatibilityError);
        }
        try {
            ShizukuManagerConnection.connectToManager(context, fromUser);
            // The setting is checked again because it may have changed while connecting to the
            // manager.
            if (!isShizukuChannelEnabled(context)) {
                return ProcessRunner.failureResult("Shizuku 内置特权启动已取消");
            }
            IBinder shizukuBinder = Shizuku.getBinder();
            // A missing or dead binder is not a failure: the result is ok with
            // awaitingAuthorization set to true.
            if (shizukuBinder == null || !shizukuBinder.isBinderAlive()) {
                return awaitingResult("已等待 Shizuku 服务连接；连接后会自动继续启动", true);
            }
            IShizukuService manager = IShizukuService.Stub.asInterface(shizukuBinder);
            if (!manager.checkSelfPermission()) {
                // Calls not started by the user never prompt; they fail and record the error
                // instead.
                if (!fromUser) {
                    return failureResult("请在内置特权页面允许 Shizuku 授权");
                }
                if (authorizationPrompted.compareAndSet(false, true)) {
                    new Handler(Looper.getMainLooper()).post(new GuardActionRunnable(context, 5));
                }
                return awaitingResult("请在 Shizuku 授权框中选择允许，随后自动启动内置特权", true);
            }
            int uid = manager.getUid();
            // Only root (0) or shell (2000) is accepted; for example, a service reporting an app
            // UID such as 10123 is rejected.
            if (uid != 0 && uid != 2000) {
                return failureResult("Shizuku 当前 UID 为 " + uid + "，内置服务要求 Root(0) 或系统 shell(2000)；请检查 Shizuku 启动模式");
            }
            // A second concurrent caller gets an awaiting result instead of starting another
            // remote process.
            if (!launching.compareAndSet(false, true)) {
                return awaitingResult("正在通过 Shizuku 启动内置特权", false);
            }
            try {
                return launchWithShizuku(context, manager);
            } finally {
                launching.set(false);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before reporting the failure.
            Thread.currentThread().interrupt();
            return failureResult("Shizuku 启动等待已中断");
        } catch (Exception | LinkageError e) {
            // After any other failure, including linkage errors, the helper may still have
            // started, so it gets up to 5 seconds to appear running before failure is reported.
            if (waitForRunning(context)) {
                return awaitingResult("内置特权已运行", false);
            }
            return failureResult("Shizuku 启动失败：" + e.getMessage());
        }
    }

    public static JSONObject launchWithShizuku(Context context, IShizukuService manager)
            throws RemoteException, IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        String command = PrivilegedManagerClient.buildDiagnosticCommand(context, 0);
        if (command.isEmpty()) {
            return failureResult("无法生成内置特权启动命令");
        }
        // The shell blocks on one line of stdin before running the command.
        String shellScript = "read moonshot_start && { " + command + "; }";
        IRemoteProcess process = manager.newProcess(new String[]{"/system/bin/sh", "-c", shellScript}, null, null);
        if (process == null) {
            return failureResult("Shizuku 未返回启动进程");
        }
        ExecutorService io = Executors.newSingleThreadExecutor();
        Future<?> output = null;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(process.getInputStream());
             OutputStream stdin = new ParcelFileDescriptor.AutoCloseOutputStream(process.getOutputStream())) {
            // The reader is started before stdin is released, so output is collected from the
            // first byte the command writes.
            output = io.submit(new OutputReadingCallable(0, in));
            // Returning here closes stdin without writing a newline; read then hits end of input
            // and fails, so the && keeps the command from running.
            if (!isShizukuChannelEnabled(context)) {
                return ProcessRunner.failureResult("启动期间内置特权已关闭");
            }
            stdin.write('\n');
            stdin.flush();
            // Waits at most 10 seconds; a TimeoutException propagates to the caller's catch block,
            // which falls back to waitForRunning.
            String result = (String) output.get(10L, TimeUnit.SECONDS);
            boolean started = result.contains("moonshot-launch-ok");
            PrivilegedManagerClient.recordShizukuLaunch(started, result);
            // A missing success marker still counts as launched if the helper is seen running
            // within 5 seconds.
            if (started || waitForRunning(context)) {
                return new JSONObject().put("ok", true)
                        .put("launched", true)
                        .put("channel", "shizuku")
                        .put("evidence", result)
                        .put("message", "启动命令已执行，正在等待内置特权控制通道连接");
            }
            return failureResult("Shizuku 启动未确认：" + PrivilegedManagerClient.summarize(result));
        } finally {
            // Cleanup always cancels the reader, stops its executor and destroys the remote
            // process; errors from destroy are ignored so they do not replace the result.
            if (output != null) {
                output.cancel(true);
            }
            io.shutdownNow();
            try {
                process.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean waitForRunning(Context context) {
        // Polls every 100 ms until 5 seconds have passed, which is about 50 checks; the do-while
        // loop makes at least one check.
        long deadline = SystemClock.elapsedRealtime() + 5_000L;
        do {
            if (!isShizukuChannelEnabled(context)) {
                return false;
            }
            JSONObject snapshot = PrivilegedManagerClient.liveSnapshot();
            if (snapshot != null && snapshot.optBoolean("running")) {
                // Seeing the helper running clears any previously recorded error.
                PrivilegedManagerClient.recordError("");
                return true;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (SystemClock.elapsedRealtime() < deadline);
        return false;
    }

    /**
     * Records the message as the last error before building the failure JSON.
     */
    public static JSONObject failureResult(String message) {
        PrivilegedManagerClient.recordError(message);
        return ProcessRunner.failureResult(message);
    }

    /**
     * Returns ok as true even while waiting; authorizationPending tells the caller whether user
     * action is still needed.
     */
    public static JSONObject awaitingResult(String message, boolean authorizationPending) {
        try {
            return new JSONObject().put("ok", true)
                    .put("awaitingAuthorization", authorizationPending)
                    .put("message", message);
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }
}
