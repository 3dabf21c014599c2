/*
 * Drives the app's Wireless Debugging setup from a foreground notification: it takes a six-digit
 * pairing code, finds the pairing and connect ports, pairs, launches the built-in privileged
 * service over ADB and then polls its control status. Each intent enters through onStartCommand,
 * which chooses between the code prompt, pairing, reconnect and wired paths. Discovery callbacks
 * and worker threads hand results back to the main-thread Handler. Every posted step carries the
 * attempt number it began under and is dropped once the attempts counter has moved on. Progress is
 * published to static fields and to a package-scoped broadcast that other components can read.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.garnolio.guard.adb.AdbMdns;
import com.garnolio.guard.adb.AdbPairingClient;
import com.garnolio.guard.adb.AdbWireless;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Transient foreground owner for multi-step Android Wireless Debugging setup.
 *
 * <p>This service shows an ongoing notification with RemoteInput for the pairing
 * code, discovers the pairing and connect ports, pairs, and then launches the
 * built-in privileged service over ADB. Success is confirmed through the control
 * channel status instead of being trusted from the command output.</p>
 */
public final class AdbPairingService extends Service {
    public static final String ACTION_PAIR = "com.garnolio.guard.action.PRIVILEGED_PAIR";
    public static final String ACTION_PREPARE_PAIR = "com.garnolio.guard.action.PRIVILEGED_PREPARE_PAIR";
    public static final String ACTION_RECONNECT = "com.garnolio.guard.action.PRIVILEGED_RECONNECT";
    public static final String ACTION_START_WIRED = "com.garnolio.guard.action.PRIVILEGED_START_WIRED";
    public static final String ACTION_STATE = "com.garnolio.guard.action.PRIVILEGED_STATE";
    public static final String EXTRA_CODE = "code";
    private static final String CHANNEL = "privileged-setup";
    private static final int NOTIFICATION_ID = 47;

    /**
     * Last published progress, kept across service instances; written only through publish and
     * read through the static getters at the end of the class.
     */
    private static volatile String state = "idle";
    private static volatile String detail = "";
    private static volatile long updatedAt;

    /**
     * Main-looper Handler. Every timeout, retry and poll is posted here, so
     * removeCallbacksAndMessages(null) cancels them all at once.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    AdbMdns discovery;
    private String currentAction;
    /**
     * True while a flow is running and not waiting for user input. While set, a repeated start of
     * the same action and any reconnect are ignored.
     */
    private boolean busy;
    /**
     * Generation counter. It is raised on each new request, on each prompt, on each connect phase,
     * in finish and in onDestroy, so callbacks tagged with an older value return early. Example:
     * pair() tags its tasks with 3, and the user re-enters a code, raising it to 4. The late
     * callback then fails attempt != attempts and does nothing.
     */
    volatile int attempts;
    /**
     * Decides whether a pairing failure re-prompts in the notification (true) or ends the flow
     * (false). It is set by the prepare action or when the code arrived through RemoteInput.
     */
    private boolean notificationPairing;
    /**
     * When true, promote adds the RemoteInput action, and incoming reconnect requests are ignored
     * so the prompt is not replaced.
     */
    private boolean waitingForCode;
    /**
     * Host used by the pair and launch workers; it stays on loopback unless something assigns a
     * discovered host.
     */
    String discoveredHost = "127.0.0.1";
    /**
     * Cleared at the start of each request and each connect phase; when non-empty it is appended
     * to the connect-timeout failure message.
     */
    String discoveryError = "";
    /**
     * Number of retryable launch failures already retried in this request; reset in
     * onStartCommand.
     */
    private int connectRetries;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY on every path means the system does not restart the service
        // with a null intent after it is killed.
        PrivilegedManagerClient.attach(this);
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent == null ? null : intent.getAction();
        // Dedupe guards run before any state reset, so an ignored intent leaves the running
        // attempt and its pending callbacks untouched.
        if (waitingForCode && ACTION_RECONNECT.equals(action)) {
            return START_NOT_STICKY;
        }
        if (busy && (ACTION_RECONNECT.equals(action)
                || Objects.equals(currentAction, action))) {
            return START_NOT_STICKY;
        }
        currentAction = action;
        connectRetries = 0;
        discoveryError = "";
        busy = true;
        waitingForCode = false;
        // Raising the counter and clearing the handler invalidates every callback from an earlier
        // request before new work is scheduled.
        attempts += 1;
        stopDiscovery();
        main.removeCallbacksAndMessages(null);
        promote("正在建立特权通道");

        boolean needsAndroid11 = ACTION_PAIR.equals(action)
                || ACTION_PREPARE_PAIR.equals(action)
                || ACTION_RECONNECT.equals(action);
        // Only the wireless actions need API 30; the wired path and the fallback branch below
        // still run on older releases.
        if (needsAndroid11 && Build.VERSION.SDK_INT < 30) {
            finish("failed", "无线调试需要 Android 11 或更高版本，请使用有线 ADB 或 Root");
            return START_NOT_STICKY;
        }
        if (ACTION_PREPARE_PAIR.equals(action)) {
            notificationPairing = true;
            awaitPairingCode("打开无线调试的配对码窗口，再下拉通知栏输入 6 位配对码");
            return START_NOT_STICKY;
        }
        if (ACTION_START_WIRED.equals(action)) {
            launchWired();
            return START_NOT_STICKY;
        }
        if (ACTION_RECONNECT.equals(action)) {
            publish(this, "connecting", "正在重新发现无线调试端口");
            connectAndLaunch();
            return START_NOT_STICKY;
        }
        // Reached for a null intent or any unrecognised action. It falls back to the wired path
        // only if the manager reports the channel as "adb_usb".
        if (!ACTION_PAIR.equals(action)) {
            if ("adb_usb".equals(
                    PrivilegedManagerClient.status(this).optString("channel", ""))) {
                launchWired();
            } else {
                finish("failed", "未知的启动请求");
            }
            return START_NOT_STICKY;
        }
        waitingForCode = false;
        // The code can come from an explicit extra or from the notification's RemoteInput reply.
        // The RemoteInput value wins and is trimmed; the extra is not trimmed, so " 123456" passed
        // as an extra fails the check below.
        String code = intent.getStringExtra(EXTRA_CODE);
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            CharSequence value = results.getCharSequence(EXTRA_CODE);
            if (value != null) code = value.toString().trim();
            notificationPairing = true;
        }
        // Exactly six ASCII digits. Anything else, including null, re-prompts instead of ending
        // the flow.
        if (code == null || !code.matches("[0-9]{6}")) {
            awaitPairingCode("配对码必须是 6 位数字，请重新输入");
            return START_NOT_STICKY;
        }
        promote("正在验证配对码");
        pair(code);
        return START_NOT_STICKY;
    }

    private void launchWired() {
        finish("manual",
                "有线授权请在电脑 adb shell 中执行启动命令，执行后自动连接");
    }

    /**
     * Builds and reposts the ongoing notification. Calling startForeground with it keeps the
     * service in the foreground, and each call replaces the previous text under the same
     * notification id.
     */
    private void promote(String text) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "特权通道配置", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 414,
                new Intent(this, MainActivity.class), 201326592);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL);
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Moonshot 特权通道")
                .setContentText(text)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (waitingForCode) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On API 31+ the PendingIntent must be mutable so the system can attach the
            // RemoteInput reply to the intent it delivers.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            // Tapping the action restarts this service with ACTION_PAIR, and onStartCommand then
            // reads the code from the RemoteInput results.
            PendingIntent service = PendingIntent.getForegroundService(this, 415,
                    new Intent(this, AdbPairingService.class).setAction(ACTION_PAIR), flags);
            RemoteInput input = new RemoteInput.Builder(EXTRA_CODE)
                    .setLabel("6 位无线调试配对码").build();
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_edit, "输入配对码", service)
                    .addRemoteInput(input).build());
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        Throwable failure = null;
        try {
            // On API 34+ the special-use foreground type is passed explicitly through
            // ServiceCompat; older releases use the plain overload.
            if (Build.VERSION.SDK_INT >= 34) {
                androidx.core.app.ServiceCompat.startForeground(this, NOTIFICATION_ID, builder.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
        } catch (Throwable error) {
            failure = error;
        }
        if (failure != null) {
            AppLog.log("WARN", "privileged", "前台服务提升失败：" + failure);
        }
    }

    /**
     * Parks the service on the code prompt. It raises attempts and stops discovery so nothing from
     * the previous try can act, and clears busy so the next ACTION_PAIR is accepted.
     */
    private void awaitPairingCode(String text) {
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        attempts += 1;
        busy = false;
        waitingForCode = true;
        main.removeCallbacksAndMessages(null);
        stopDiscovery();
        publish(this, "waiting_code", text);
        promote(text);
    }

    private void pair(String code) {
        publish(this, "discovering", "正在发现本机无线调试配对端口");
        if (discovery != null) discovery.stop();
        // pair does not raise attempts itself; it reuses the value set by onStartCommand for this
        // request.
        final int attempt = attempts;
        discovery = AdbWireless.discoverPairingPort(this, new AsyncDnsListener(this, attempt, code));
        // Posts a 12 s delayed task tagged with this attempt; finish or a newer attempt cancels it
        // or makes it a no-op.
        main.postDelayed(new AdbPairingTask(this, attempt, 2), 12_000);
    }

    /** The pairing port's discovery callbacks; each result is handled on the main thread. */
    static final class AsyncDnsListener implements AdbWireless.PortCallback {
        final AdbPairingService service;
        final int attempt;
        final String code;

        AsyncDnsListener(AdbPairingService service, int attempt, String code) {
            this.service = service;
            this.attempt = attempt;
            this.code = code;
        }

        @Override public void onPort(int port) {
            // Callers that report only a port are treated as loopback endpoints.
            onEndpoint("127.0.0.1", port);
        }

        @Override public void onEndpoint(String host, int port) {
            // Discovery may report on another thread, so the endpoint is handed to the main
            // Handler together with the attempt and code it belongs to.
            service.main.post(new AdbPairingTask2(this, attempt, code, port, host));
        }

        @Override public void onError(String message) {
            service.main.post(new UiDispatchTask(this, attempt, message, 0));
        }
    }

    void performPair(int port, String code, int attempt) {
        publish(this, "pairing", "正在用配对码完成 ADB 授权"
                                 + "（端口 " + port + "）");
        // Pairing does network I/O, so it runs on a dedicated thread instead of the main looper.
        new Thread(new PairingTask(this, attempt, code, port, 0), "moonshot-adb-pair").start();
    }

    /** The pairing worker: runs on its own thread and posts the outcome to the main thread. */
    void pairInBackground(int attempt, String code, int port) {
        try {
            // Checked again here because the user may have withdrawn the privileged request
            // between scheduling and running.
            if (!PrivilegedManagerClient.runtimeRequested(this)) {
                return;
            }
            AdbWireless.pair(this, discoveredHost, port, code);
            main.post(new AdbPairingTask(this, attempt, 1));
        } catch (Throwable error) {
            // Any Throwable from pairing, including runtime errors, is routed back to the main
            // thread as a failure for this attempt.
            main.post(new UiDispatchTask(this, attempt, error, 6));
        }
    }

    void onPaired(int attempt) {
        if (attempt != attempts) return;
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        publish(this, "paired", "配对成功，正在连接调试端口");
        connectAndLaunch();
    }

    void onPairFailed(int attempt, Throwable error) {
        if (attempt != attempts) return;
        pairingFailed("配对失败："
                      + AdbPairingClient.describeFailure(error)
                      + "。请保持配对码窗口打开后重试");
    }

    void onPairPortTimeout(int attempt) {
        // The discovery null check skips the timeout once discovery has already been stopped.
        if (attempt != attempts || discovery == null) return;
        stopDiscovery();
        pairingFailed("未发现配对端口，请打开无线调试中的"
                      + "「使用配对码配对设备」，然后重新输入");
    }

    void connectAndLaunch() {
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        // Starting the connect phase raises attempts, so late pairing-phase callbacks and timeouts
        // are dropped from this point on.
        final int attempt = ++attempts;
        discoveryError = "";
        if (discovery != null) discovery.stop();
        discovery = AdbWireless.discoverConnectPort(this, new DnsFallbackListener(this, attempt));
        // Same 12 s pattern as pair; onConnectTimeout reports the saved discoveryError if no port
        // shows up in time.
        main.postDelayed(new AdbPairingTask(this, attempt, 3), 12_000);
    }

    /**
     * The connect port's discovery callbacks. Discovery errors are not terminal here: the last
     * message is kept and only reported if the 12 s timeout fires with no port found.
     */
    static final class DnsFallbackListener implements AdbWireless.PortCallback {
        final AdbPairingService service;
        final int attempt;

        DnsFallbackListener(AdbPairingService service, int attempt) {
            this.service = service;
            this.attempt = attempt;
        }

        @Override public void onPort(int port) { onEndpoint("127.0.0.1", port); }

        @Override public void onEndpoint(String host, int port) {
            service.main.post(new PairingTask(this, attempt, host, port, 2));
        }

        @Override public void onError(String message) {
            service.main.post(new UiDispatchTask(this, attempt, message, 1));
        }
    }

    void onConnectTimeout(int attempt) {
        if (attempt != attempts || discovery == null) return;
        stopDiscovery();
        finish("failed", "未发现无线调试连接端口，请保持「无线调试」开启后重试"
                         + (discoveryError.isEmpty() ? "" : "；" + discoveryError));
    }

    void execute(final int port) {
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        // Host and attempt are captured on the main thread before the worker starts, so a later
        // change to discoveredHost does not affect this launch.
        final int attempt = attempts;
        final String host = discoveredHost;
        publish(this, "launching", "正在连接无线调试并启动内置特权");
        new Thread(new PairingTask(this, attempt, host, port, 1), "moonshot-adb-launch").start();
    }

    /** The launch worker: runs the launch over ADB and posts the result to the main thread. */
    void launchInBackground(int attempt, String host, int port) {
        // Runs on the launch thread; the volatile attempts read lets a launch that has already
        // been superseded exit before it touches ADB.
        if (attempt != attempts || !PrivilegedManagerClient.runtimeRequested(this)) return;
        JSONObject result = PrivilegedManagerClient.launchViaAdb(this, host, port);
        final boolean ok = result != null && result.optBoolean("ok", false);
        main.post(new ServiceTask(this, attempt, ok, result));
    }

    void handleLaunchResult(int attempt, boolean ok, JSONObject result) {
        if (attempt != attempts) return;
        // The manager's status is checked first, so a service that is already running counts as
        // success whatever the launch result says.
        if (PrivilegedManagerClient.status(this).optBoolean("serviceStarted", false)) {
            PrivilegedManagerClient.recordError("");
            BuiltInPrivilegeService.markAuthorizationCompleted(this);
            finish("started", "内置特权服务已连接");
            return;
        }
        // Fails early only if the command did not run at all. If it ran but reported not ok, the
        // flow still goes on to poll the control channel.
        if (!ok && (result == null || !result.optBoolean("executed", false))) {
            if (result != null && result.optBoolean("retryable")
                && connectRetries++ < 2) {
                publish(this, "connecting", "连接中，正在重新发现调试端口");
                main.postDelayed(new AdbPairingTask(this, attempt, 0), 800);
                return;
            }
            finish("failed",
                    result == null ? "ADB 通道无响应" : result.optString("message", "启动命令执行失败"));
            return;
        }
        publish(this, "connecting", "正在验证内置特权控制通道");
        // Uses elapsedRealtime, which wall-clock changes do not move, so the 20 s budget holds
        // even if the user changes the time.
        awaitControl(attempt, SystemClock.elapsedRealtime() + 20_000);
    }

    void awaitControl(int attempt, long deadline) {
        if (attempt != attempts) return;
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        JSONObject evidence = PrivilegedManagerClient.status(this);
        // Both flags must be true. A started service whose control link is not yet up keeps the
        // poll going.
        boolean alive = evidence.optBoolean("controlAlive")
                        && evidence.optBoolean("serviceStarted");
        if (alive) {
            PrivilegedManagerClient.recordError("");
            BuiltInPrivilegeService.markAuthorizationCompleted(this);
            finish("started", "内置特权服务已连接");
        } else if (SystemClock.elapsedRealtime() >= deadline) {
            finish("failed", "启动命令已执行但控制通道未连接："
                             + PrivilegedManagerClient.summarize(
                                     PrivilegedManagerClient.lastEvidence()));
        } else {
            // Refreshes the manager's view before the next 500 ms check, giving about 40 polls
            // within the 20 s deadline.
            PrivilegedManagerClient.refresh(this);
            main.postDelayed(new TimedAction(this, attempt, deadline, 0), 500);
        }
    }

    void pairingFailed(String text) {
        if (notificationPairing) {
            awaitPairingCode(text);
        } else {
            finish("failed", text);
        }
    }

    /**
     * Single exit for every outcome. Raising attempts and clearing the handler stop all pending
     * tasks before the result is published and the service stops itself.
     */
    private void finish(String status, String message) {
        busy = false;
        waitingForCode = false;
        notificationPairing = false;
        attempts += 1;
        main.removeCallbacksAndMessages(null);
        AppLog.log("failed".equals(status) ? "WARN" : "INFO", "privileged",
                 "配对流程结束：" + status + " - " + message);
        publish(this, status, message);
        stopDiscovery();
        // Passing true also removes the ongoing notification, including any pending code prompt.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns false without starting anything below API 30 or when privileged mode is not
     * requested. Otherwise it reports whether startForegroundService threw.
     */
    public static boolean prepare(Context context) {
        if (Build.VERSION.SDK_INT < 30
            || !PrivilegedManagerClient.runtimeRequested(context)) return false;
        Intent intent = new Intent(context, AdbPairingService.class)
                .setAction(ACTION_PREPARE_PAIR);
        Throwable failure = null;
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException error) {
            failure = error;
        }
        if (failure != null) {
            AppLog.log("WARN", "privileged",
                     "无法显示配对通知：" + failure.getClass().getSimpleName());
            return false;
        }
        return true;
    }

    void stopDiscovery() {
        // The field is cleared before stop is called, so the timeout handlers' discovery == null
        // check sees discovery as stopped even if stop throws.
        AdbMdns current = discovery;
        discovery = null;
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable ignored) {
                // Stopping discovery is best effort.
            }
        }
    }

    @Override
    public void onDestroy() {
        // Raising attempts here makes the worker threads and any late discovery callbacks do
        // nothing once the service is gone.
        attempts += 1;
        busy = false;
        waitingForCode = false;
        main.removeCallbacksAndMessages(null);
        stopDiscovery();
        super.onDestroy();
    }

    private static void publish(Context context, String nextState, String nextDetail) {
        state = nextState;
        detail = nextDetail == null ? "" : nextDetail;
        updatedAt = System.currentTimeMillis();
        Intent event = new Intent(ACTION_STATE);
        // Limiting the broadcast to this package keeps progress events inside the app.
        event.setPackage(context.getPackageName());
        event.putExtra("state", state);
        event.putExtra("detail", detail);
        context.sendBroadcast(event);
        // Each published state also refreshes the manager, so status readers see the new step.
        PrivilegedManagerClient.refresh(context);
    }
    public static String state() { return state; }
    public static String detail() { return detail; }
    public static long updatedAt() { return updatedAt; }
}
