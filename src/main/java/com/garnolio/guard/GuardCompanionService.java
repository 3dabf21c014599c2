/*
 * Runs a foreground companion service that watches the recovery lease while that lease stays
 * valid, and restarts GuardKeepAliveService when its heartbeats look stale. onCreate posts the
 * notification and the first runHeartbeatCheck, which reposts itself on mainHandler once a second.
 * The loop ends when the lease is invalid or when onDestroy clears the handler. onDestroy and
 * onTaskRemoved both call scheduleRestartAlarm, which brings this service back about 1.8 seconds
 * later while the lease is still valid.
 */
package com.garnolio.guard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

public final class GuardCompanionService extends Service {
    public static final int NO_FLAGS = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the lease afresh on every pass, so a lease that was revoked stops the service on the
     * next tick without any other signal.
     */
    public static void runHeartbeatCheck(final GuardCompanionService service) {
        if (!RecoveryLease.isLeaseValid(service, RecoveryLease.readLease(service))) {
            service.stopSelf();
            return;
        }
        final JSONObject tokenLease = RecoveryLease.readLease(service);
        final JSONObject lease = RecoveryLease.readLease(service);
        final boolean wanted = lease.optBoolean("wanted");
        final String token = lease.optString("token");
        final int storedBoot = lease.optInt("boot", -1);
        // Stays -1 when the setting is absent or reading it throws; isLeaseFresh compares this
        // value with the stored boot number.
        int globalBootCount = -1;
        try {
            globalBootCount = Settings.Global.getInt(service.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (final RuntimeException ignored) { }
        final long heartbeat = lease.optLong("heartbeat", -1L);
        final long anchorHeartbeat = lease.optLong("serviceHeartbeat", -1L);
        final long elapsed = SystemClock.elapsedRealtime();
        // Restart the keep-alive service when the lease heartbeat or the service heartbeat is stale or invalid.
        if (RecoveryLeasePolicy.isLeaseFresh(wanted, token, storedBoot, globalBootCount, heartbeat, elapsed)
                && (elapsed - heartbeat >= 2500L || anchorHeartbeat < 0L || anchorHeartbeat > elapsed
                        || elapsed - anchorHeartbeat >= 2500L)) {
            // Reached, for example, with elapsed 10000, heartbeat 8000 (2000 ms old) and
            // serviceHeartbeat 7000 (3000 ms old): the service-heartbeat test trips. An anchor of
            // -1, or one later than elapsed, also forces a restart. The token goes out as the
            // moonshot_recovery extra that GuardKeepAliveService checks.
            final Intent intent = new Intent(service, GuardKeepAliveService.class)
                    .putExtra("moonshot_recovery", tokenLease.optString("token"));
            try {
                service.startForegroundService(intent);
            } catch (final RuntimeException error) {
                AppLog.log("WARN", "companion", error.toString());
            }
        }
        // Rescheduled whether or not a restart was sent; only the invalid-lease branch above
        // leaves without reposting.
        service.mainHandler.postDelayed(() -> runHeartbeatCheck(service), 1000L);
    }

    public void scheduleRestartAlarm() {
        // Read before the try, so no alarm is set once the lease is invalid.
        final boolean shouldRestart = RecoveryLease.isLeaseValid(this, RecoveryLease.readLease(this));
        try {
            if (!shouldRestart) return;
            final AlarmManager alarmManager = getSystemService(AlarmManager.class);
            if (alarmManager == null) return;
            // Request code 9 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second call
            // replaces the pending alarm instead of adding another.
            final PendingIntent pendingIntent = PendingIntent.getService(this, 9,
                    new Intent(this, GuardCompanionService.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the wall clock plus 1800 ms; setAndAllowWhileIdle lets the alarm fire during
            // Doze, though its timing is inexact.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1800L, pendingIntent);
        } catch (final RuntimeException error) {
            AppLog.log("WARN", "companionRestart", error.toString());
        }
    }

    @Override public IBinder onBind(final Intent intent) { return null; }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_NOT_STICKY stops the system from recreating a service whose lease has lapsed; a
        // valid lease returns START_STICKY.
        if (!RecoveryLease.isLeaseValid(this, RecoveryLease.readLease(this))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(
                    new NotificationChannel("guard-companion", "安全互保", NotificationManager.IMPORTANCE_MIN));
            final PendingIntent openApp = PendingIntent.getActivity(this, 1,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification notification = new Notification.Builder(this, "guard-companion")
                    .setSmallIcon(android.R.drawable.ic_secure).setContentTitle("安全通道")
                    .setContentText("后台恢复通道已就绪").setContentIntent(openApp)
                    .setOngoing(true).setOnlyAlertOnce(true).build();
            startForeground(43, notification);
            // Posted only after startForeground succeeds; if any step throws, the catch stops the
            // service before any loop exists.
            mainHandler.post(() -> runHeartbeatCheck(this));
        } catch (final RuntimeException error) {
            AppLog.log("ERROR", "companion", error.toString());
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runHeartbeatCheck, so the loop cannot outlive this
        // instance.
        mainHandler.removeCallbacksAndMessages(null);
        scheduleRestartAlarm();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        scheduleRestartAlarm();
        super.onTaskRemoved(rootIntent);
    }
}
