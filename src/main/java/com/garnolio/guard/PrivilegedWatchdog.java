/*
 * Keeps the watchdog state in private shared preferences and uses it to decide when to relaunch
 * the privileged server. tick is the periodic entry point: if control answers, it resets the retry
 * counters through markRunning; otherwise it waits out a backoff based on the stored attempt count
 * and then calls restart. restart reads the configured channel from the manager status and
 * relaunches through Shizuku, root or the wireless ADB service. For the USB and manual channels it
 * can only show a notification. A static flag lets one restart run at a time, and overlapping
 * callers get false.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 统一特权意图：Root、Shizuku、Wireless ADB 都由 Moonshot 自动重连并控制退避；USB ADB 只提示重连。 */
public final class PrivilegedWatchdog {
    private static final String PREFS = "moonshot-privileged-watchdog";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_EVER_RUNNING = "everRunning";
    private static final String KEY_USER_STOPPED = "userStopped";
    private static final String KEY_ATTEMPTS = "attempts";
    private static final String KEY_LAST_ATTEMPT = "lastAttempt";

    /**
     * Indexed by the stored attempt count, which is capped at the last index; see tick for the
     * resulting wait sequence.
     */
    private static final long[] BACKOFF = {5_000L, 15_000L, 60_000L, 300_000L, 900_000L};

    /**
     * Process-wide guard so two restarts never run together; restart's finally block clears it.
     */
    private static final AtomicBoolean restarting = new AtomicBoolean(false);

    private PrivilegedWatchdog() {}

    public static boolean enabled(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // KEY_ENABLED falls back to everRunning when it has never been written, and a user stop
        // overrides both.
        boolean acquired = prefs.getBoolean(KEY_ENABLED, prefs.getBoolean(KEY_EVER_RUNNING, false));
        return acquired && !prefs.getBoolean(KEY_USER_STOPPED, false);
    }

    public static boolean everRunning(Context context) {
        if (context == null) return false;
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_EVER_RUNNING, false);
    }

    public static void markEnabled(Context context) {
        if (context == null) return;
        // commit writes before returning, unlike the apply used in markRunning.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_USER_STOPPED, false).putBoolean(KEY_ENABLED, true).commit();
    }

    public static void markRunning(Context context) {
        if (context == null) return;
        // Records nothing when the runtime is no longer requested; otherwise it clears the
        // backoff, so the next failure retries at once.
        if (!PrivilegedManagerClient.runtimeRequested(context)) return;
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_EVER_RUNNING, true)
            .putInt(KEY_ATTEMPTS, 0)
            .putLong(KEY_LAST_ATTEMPT, 0L)
            .apply();
    }

    public static void markStopped(Context context) {
        if (context == null) return;
        // Clears every flag and the backoff and marks the stop as the user's, so enabled stays
        // false until markEnabled runs.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_EVER_RUNNING, false)
            .putBoolean(KEY_USER_STOPPED, true)
            .putBoolean(KEY_ENABLED, false)
            .putInt(KEY_ATTEMPTS, 0)
            .putLong(KEY_LAST_ATTEMPT, 0L)
            .commit();
    }

    /** 按已配置的通道重新拉起特权服务端；同一时刻只允许一次重拉。 */
    public static boolean restart(Context context, boolean userInitiated) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) return false;
        if (userInitiated) {
            // A user action needs a selected channel, and it re-enables the watchdog, which clears
            // any earlier user stop.
            if (!PrivilegedManagerClient.selected(app)) return false;
            markEnabled(app);
        }
        if (!PrivilegedManagerClient.runtimeRequested(app)) return false;
        // Claimed after the cheap checks, so the early returns above leave the flag untouched.
        if (!restarting.compareAndSet(false, true)) return false;
        try {
            JSONObject status = PrivilegedManagerClient.status(app);
            if (!status.optBoolean("configured", false)) return false;
            String channel = status.optString("channel", "");
            if ("shizuku".equals(channel)) {
                return ShizukuStarter.startPrivilegedControl(app, false).optBoolean("ok");
            }
            if ("root".equals(channel)) {
                JSONObject result = PrivilegedManagerClient.launchViaRoot(app);
                // A null root result counts as a failure.
                return result != null && result.optBoolean("ok", false);
            }
            if ("adb_usb".equals(channel)) {
                // USB ADB 无法自动重连，仅在用户主动操作时提示
                if (userInitiated) {
                    RescueNotification.notifyRescue(app, "请连接电脑，在 adb shell 中执行内置特权启动命令");
                }
                return false;
            }
            if ("adb_wireless".equals(channel)) {
                Intent intent = new Intent(app, AdbPairingService.class);
                intent.setAction("com.garnolio.guard.action.PRIVILEGED_RECONNECT");
                try {
                    // true here only means the reconnect service was asked to start, not that the
                    // server is back.
                    app.startForegroundService(intent);
                } catch (Throwable error) {
                    AppLog.log("WARN", "privileged", "无法启动重连服务：" + error);
                    return false;
                }
                return true;
            }
            if ("manual".equals(channel)) {
                if (userInitiated) {
                    RescueNotification.notifyRescue(app, "请在 ADB 或 Root 终端执行内置特权服务启动命令");
                }
                return false;
            }
            // Unknown or empty channels are not relaunched.
            return false;
        } finally {
            // Runs on every return inside the try, so each finished or failed restart frees the
            // guard.
            restarting.set(false);
        }
    }

    public static boolean tick(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) return false;
        // 仅在曾经运行过且仍请求特权运行时时巡检
        if (!everRunning(app) || !PrivilegedManagerClient.runtimeRequested(app)) return false;
        // A responsive server resets the backoff and needs no restart.
        if (PrivilegedManagerClient.controlResponsive()) {
            markRunning(app);
            return false;
        }

        // 按退避间隔限制重拉频率
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // After markRunning, attempts and last are 0, so the first failure restarts at once and
        // stores attempts 1. Later failures wait 15 s, 60 s, 300 s, and then 900 s each time,
        // because the stored count stops at 4.
        int attempts = Math.max(0, prefs.getInt(KEY_ATTEMPTS, 0));
        long last = prefs.getLong(KEY_LAST_ATTEMPT, 0L);
        long delay = BACKOFF[Math.min(attempts, BACKOFF.length - 1)];
        long now = SystemClock.elapsedRealtime();
        // last comes from elapsedRealtime, which restarts at boot, so a stored value above now, as
        // after a reboot, skips the wait instead of blocking retries.
        if (last > 0L && now >= last && now - last < delay) return false;

        // apply writes asynchronously, and the new count only gates the next tick.
        prefs.edit()
            .putInt(KEY_ATTEMPTS, Math.min(attempts + 1, BACKOFF.length - 1))
            .putLong(KEY_LAST_ATTEMPT, now)
            .apply();
        // The logged number stops at 5 because the stored count is capped at 4.
        AppLog.log("WARN", "privileged",
            "特权服务端失联，尝试第 " + (attempts + 1) + " 次重拉");
        return restart(app, false);
    }

    /**
     * Reports only the user-stop flag, separate from everRunning and enabled.
     */
    public static boolean userStopped(Context context) {
        return context != null
            && context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_USER_STOPPED, false);
    }
}
