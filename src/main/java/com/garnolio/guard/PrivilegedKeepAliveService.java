/*
 * Keeps a foreground service alive while the privileged runtime is requested and either has run
 * before or is under control, and checks the watchdog every two seconds. The static start and
 * reconnectIfConfigured entry points apply the same gate before asking the platform to start the
 * service. onCreate posts the notification, sets foregroundReady, and only then schedules tick on
 * the main looper. Each tick hands the slow watchdog check to a per-instance background thread. A
 * static daemon thread runs one extra check at reconnect, so recovery need not wait for the first
 * tick.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PrivilegedKeepAliveService extends Service {
    private static final String CHANNEL = "privileged-runtime";
    private static final int NOTIFICATION_ID = 0x30;
    /**
     * Used both as the delay before the first tick and as the spacing between ticks.
     */
    private static final long INTERVAL_MS = 2_000L;
    /**
     * Static and single-threaded, so startup recovery checks from any caller run one at a time and
     * are not tied to one service instance.
     */
    private static final ExecutorService startupRecovery = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "moonshot-startup-recovery");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set while a startup recovery check is queued or running, so repeated reconnectIfConfigured
     * calls add at most one task.
     */
    private static final AtomicBoolean startupChecking = new AtomicBoolean(false);
    /**
     * tick runs on the main thread through this handler, while the check itself goes to
     * watchdogExecutor, which onDestroy shuts down along with its instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService watchdogExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * True while a watchdog check from this instance is in flight, so checks do not pile up when
     * one takes longer than the interval.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Set only after startForeground succeeds in onCreate and cleared in onDestroy; tick and
     * onStartCommand do nothing useful while it is false.
     */
    private boolean foregroundReady;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!foregroundReady) {
                return;
            }
            // When the runtime is no longer requested, the service stops and tick is not reposted,
            // which ends the polling loop.
            if (!PrivilegedManagerClient.runtimeRequested(PrivilegedKeepAliveService.this)) {
                stopSelf();
                return;
            }
            // A busy check makes this tick skip its work, but the repost below still happens, so
            // ticks keep their two-second spacing.
            if (checking.compareAndSet(false, true)) {
                watchdogExecutor.execute(() -> {
                    try {
                        PrivilegedWatchdog.tick(PrivilegedKeepAliveService.this);
                    } catch (Throwable error) {
                        AppLog.log("WARN", "privileged", "服务端巡检失败：" + error);
                    } finally {
                        checking.set(false);
                    }
                });
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /** 已配置特权运行时：拉起巡检服务，并在后台执行一次恢复巡检。 */
    public static void reconnectIfConfigured(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        if (!PrivilegedManagerClient.runtimeRequested(app)) {
            return;
        }
        // The extra tick runs at once on the static thread, because the service's own first tick
        // only comes two seconds after onCreate.
        if (PrivilegedWatchdog.everRunning(app) || PrivilegedManagerClient.hasControl()) {
            start(app);
            if (startupChecking.compareAndSet(false, true)) {
                startupRecovery.execute(() -> {
                    try {
                        PrivilegedWatchdog.tick(app);
                    } catch (Throwable error) {
                        AppLog.log("WARN", "privileged", "启动恢复巡检失败：" + error);
                    } finally {
                        startupChecking.set(false);
                    }
                });
            }
        }
    }

    public static void start(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // These checks mirror onStartCommand, so a start that would stop itself at once is not
        // requested.
        if (!PrivilegedManagerClient.runtimeRequested(app)) return;

        if (!PrivilegedWatchdog.everRunning(app) && !PrivilegedManagerClient.hasControl()) {
            return;
        }
        Intent intent = new Intent(app, PrivilegedKeepAliveService.class);
        // A RuntimeException from the platform, for example a refused foreground start, is logged
        // instead of being thrown to the caller.
        try {
            app.startForegroundService(intent);
        } catch (RuntimeException error) {
            AppLog.log("WARN", "privileged", "无法启动特权服务巡检：" + error);
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            // Uses the caller's context as given, and any failure, such as stopping a service that
            // is not running, is ignored.
            context.stopService(new Intent(context, PrivilegedKeepAliveService.class));
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and does not support binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Checked first, so a create after the runtime was turned off stops before any channel or
        // notification is made.
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return;
        }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // The platform allows re-creating an existing channel, so this runs on every
                // create.
                manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "特权服务", NotificationManager.IMPORTANCE_LOW));
            }
            Intent open = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0x19f,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL);
            builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("特权服务接管中")
                    .setContentText("正在维持以 shell 身份运行的兼容服务端")
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            // API 34 and later need a foreground service type at start, so this path passes the
            // special-use type through ServiceCompat.
            if (Build.VERSION.SDK_INT >= 34) {
                androidx.core.app.ServiceCompat.startForeground(this, NOTIFICATION_ID, builder.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
            foregroundReady = true;
        } catch (RuntimeException error) {
            AppLog.log("ERROR", "privileged", "特权服务巡检前台化失败：" + error);
            stopSelf();
            return;
        }
        handler.postDelayed(tick, INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        foregroundReady = false;
        handler.removeCallbacks(tick);
        // shutdownNow interrupts a running check and ends this instance's executor; a later
        // instance builds its own.
        watchdogExecutor.shutdownNow();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned only when the service is foreground, requested and eligible, so
        // the system may recreate it after a kill; every other path returns START_NOT_STICKY, and
        // all but this first one also stop the service.
        if (!foregroundReady) {
            return START_NOT_STICKY;
        }
        if (!PrivilegedManagerClient.runtimeRequested(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!PrivilegedWatchdog.everRunning(this) && !PrivilegedManagerClient.hasControl()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }
}
