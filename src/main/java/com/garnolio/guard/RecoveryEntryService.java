/*
 * A short-lived foreground service that passes a recovery request on to GuardKeepAliveService.
 * onCreate posts an ongoing low-importance notification. onStartCommand forwards the intent's
 * token, plus its observed time and reason when present and valid, but only if the foreground
 * start succeeded and RecoveryLease accepts the token. Each start request ends by removing the
 * notification and calling stopSelf with that startId. START_NOT_STICKY tells the system not to
 * recreate the service after it is killed.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RecoveryEntryService extends Service {
    /**
     * Set only after startForeground succeeds; while it is false, onStartCommand forwards nothing.
     */
    private boolean foregroundReady;
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() {
        super.onCreate();
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("guard-recovery", "后台恢复", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "guard-recovery")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("恢复中")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build();
            startForeground(45, notification);
            foregroundReady = true;
        } catch (RuntimeException error) {
            // Without a foreground notification, the service stops rather than keep running.
            stopSelf();
        }
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String token = intent == null ? null : intent.getStringExtra("moonshot_recovery");
            if (foregroundReady && RecoveryLease.matchesToken(this, token)) {
                Intent recovery = new Intent(this, GuardKeepAliveService.class).putExtra("moonshot_recovery", token);
                long observedAt = intent.getLongExtra("moonshot_recovery_observed", 0L);
                // Zero or negative observed times are not forwarded.
                if (observedAt > 0) recovery.putExtra("moonshot_recovery_observed", observedAt);
                int reason = intent.getIntExtra("moonshot_recovery_reason", 0);
                // A reason of zero, or one with bits outside RecoveryReason's mask, is dropped.
                if (RecoveryReason.valid(reason)) recovery.putExtra("moonshot_recovery_reason", reason);
                startForegroundService(recovery);
            }
        } catch (RuntimeException error) {
            AppLog.log("WARN", "recoveryEntry", "后台恢复未启动：" + error.getClass().getSimpleName());
        } finally {
            stopForeground(STOP_FOREGROUND_REMOVE);
            // stopSelf(startId) stops the service only if no later start request has arrived in
            // the meantime.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
