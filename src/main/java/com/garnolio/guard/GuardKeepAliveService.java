/*
 * Runs the main protection foreground service. onCreate goes foreground and starts heartbeatTask,
 * which updates the recovery lease and refreshes the intervention bubble every second.
 * onStartCommand checks an optional recovery token and makes sure the runtime overlay exists. It
 * then hands recovery bookkeeping and the protection restart to a single-thread worker. The static
 * helpers use engine state and feature preferences to start or stop the service. The running flag,
 * set only after onCreate succeeds, gates both commands and heartbeats. onTaskRemoved reapplies
 * critical protection and restarts the service 300 ms later.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GuardKeepAliveService extends Service {
    public static final int NO_FLAGS = 0;
    private static final String EXTRA_RECOVERY_OBSERVED_AT = "moonshot_recovery_observed";
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the first command that gets through; nothing here resets it, so each instance queues
     * startProtectionAfterRecovery at most once.
     */
    public final AtomicBoolean commandInFlight = new AtomicBoolean();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in onCreate and onDestroy and read by main-looper callbacks, so all access happens
     * on the main thread.
     */
    public boolean running;
    public final Runnable heartbeatTask = new Runnable() {
        @Override public void run() {
            if (!running) return;
            RecoveryLease.updateHeartbeat(GuardKeepAliveService.this, true);
            InterventionBubble.refresh(GuardKeepAliveService.this);
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * True if any protection feature is enabled. The keepalive-overlay preference counts only
     * while overlay permission is granted.
     */
    public static boolean shouldStayAlive(final Context context) {
        return CoreProtection.isEnabled(context) || StorageBombMonitor.isStorageEnabled(context)
                || WallpaperMonitor.getPrefs(context).getBoolean("enabled", false)
                || VoiceWakeService.isVoiceWakeEnabled(context)
                || (context.getSharedPreferences("runtime-ui", Context.MODE_PRIVATE)
                        .getBoolean("keepalive-overlay", false) && Settings.canDrawOverlays(context));
    }

    /**
     * With an active engine the service is started and notification 41 is left alone; otherwise
     * the service is started or stopped and 41 is always cancelled.
     */
    public static void refreshKeepAlive(final Context context) {
        final GuardEngine engine = GuardApp.engineFrom(context);
        if (engine != null && engine.isActive()) {
            startKeepAlive(context);
            return;
        }
        if (shouldStayAlive(context)) startKeepAlive(context);
        else context.stopService(new Intent(context, GuardKeepAliveService.class));
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(41);
    }

    public static void startKeepAlive(final Context context) {
        final Intent intent = new Intent(context, GuardKeepAliveService.class);
        // startForegroundService can throw, for example when background starts are refused; the
        // error goes to the engine if there is one, otherwise to the log.
        try { context.startForegroundService(intent); }
        catch (final RuntimeException error) {
            final GuardEngine engine = GuardApp.engineFrom(context);
            if (engine != null) engine.recordError("keepAlive", "", false, error.getMessage());
            else AppLog.log("WARN", "keepAlive", error.toString());
        }
    }

    @Override public IBinder onBind(final Intent intent) { return null; }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If onCreate failed to go foreground, running stays false and every command is ignored.
        if (!running) return START_NOT_STICKY;
        final GuardEngine engine = ((GuardApp) getApplicationContext()).engine;
        // Counts as verified only when the moonshot_recovery extra passes isTokenValid; a null
        // intent from a sticky restart is never verified.
        final boolean verifiedRecovery = intent != null && engine.strongProtection
                .isTokenValid(intent.getStringExtra("moonshot_recovery"));
        if (verifiedRecovery) {
            final BackgroundAttackMonitor monitor = engine.backgroundAttackMonitor;
            final long observedAt = intent.getLongExtra(EXTRA_RECOVERY_OBSERVED_AT, 0L);
            final GuardEngine monitorEngine = monitor.engine;
            // An observedAt of 0, which is also the default when the extra is absent, means there
            // is no timestamp to report; the handler runs on the engine executor only while the
            // engine is active.
            if (observedAt > 0L && monitorEngine.isActive()) {
                monitorEngine.executor.execute(() -> monitor.handleRecoveryObserved(observedAt));
            }
        }
        // The service keeps running if the engine is active, the recovery was verified, or any
        // feature still wants it.
        if (!engine.isActive() && !verifiedRecovery && !shouldStayAlive(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The overlay is created once per service lifetime; onDestroy clears instance so the next
        // service makes a fresh one.
        if (RuntimeOverlay.instance == null) {
            final RuntimeOverlay overlay = RuntimeOverlay.instance = new RuntimeOverlay(this);
            RuntimeOverlay.handler.post(overlay.updateTask);
        }
        InterventionBubble.refresh(this);
        if (!engine.isActive() && shouldStayAlive(this)) {
            final NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                final PendingIntent openApp = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Uses ID 42, the same as the foreground notification, so this replaces its text
                // rather than adding a second notification.
                manager.notify(42, new Notification.Builder(this, "guard-runtime")
                        .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("扩展保护")
                        .setContentText("后台监测已开启").setContentIntent(openApp)
                        .setOngoing(true).setOnlyAlertOnce(true).build());
            }
        }
        // Recorded for every command, including repeats that skip the protection restart below.
        worker.execute(() -> RecoveryLease.recordRecoveryMarker(this, intent));
        if (!commandInFlight.compareAndSet(false, true)) return START_STICKY;
        worker.execute(() -> GuardEngine.startProtectionAfterRecovery(this));
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(
                    new NotificationChannel("guard-runtime", "主动安全", NotificationManager.IMPORTANCE_LOW));
            final PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification notification = new Notification.Builder(this, "guard-runtime")
                    .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("主动防护")
                    .setContentText("防护服务正在运行").setContentIntent(openApp)
                    .setOngoing(true).setOnlyAlertOnce(true).build();
            startForeground(42, notification);
            // Set only after startForeground succeeds, so a failed start never runs heartbeats or
            // accepts commands.
            running = true;
            mainHandler.post(heartbeatTask);
        } catch (final RuntimeException error) {
            AppLog.log("ERROR", "keepAlive", "前台服务初始化失败：" + error);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Marks the lease heartbeat as stopped before any teardown begins.
        RecoveryLease.updateHeartbeat(this, false);
        running = false;
        mainHandler.removeCallbacks(heartbeatTask);
        final Handler bubbleHandler = InterventionBubble.mainHandler;
        // The bubble must be hidden on its own handler's looper, so the call is direct only when
        // already on that looper.
        if (Looper.myLooper() == bubbleHandler.getLooper()) InterventionBubble.hide();
        else bubbleHandler.post(InterventionBubble::hide);
        final RuntimeOverlay overlay = RuntimeOverlay.instance;
        RuntimeOverlay.instance = null;
        if (overlay != null) {
            overlay.stopped = true;
            RuntimeOverlay.handler.removeCallbacks(overlay.updateTask);
            overlay.hideOverlay();
        }
        stopForeground(true);
        // shutdownNow interrupts queued work; later execute calls throw
        // RejectedExecutionException, which onTaskRemoved catches.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        final GuardEngine engine = ((GuardApp) getApplicationContext()).engine;
        if (engine.isActive() || shouldStayAlive(this)) {
            try { worker.execute(engine.strongProtection::reapplyCritical); }
            catch (final RejectedExecutionException ignored) { }
            // Posted on a fresh main-looper Handler rather than mainHandler, so onDestroy's
            // removeCallbacks(heartbeatTask) does not cancel this restart.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startKeepAlive(this), 300L);
        }
        super.onTaskRemoved(rootIntent);
    }
}
