/*
 * Reports a known risk app through a high-importance notification, and runs background tasks for
 * it. isActive reads an "active" flag from the "known-threat" preferences, defaulting to false,
 * and returns false in pure mode; showNotification also does nothing in pure mode. postTask is not
 * gated. It wraps the task with the application context in a TaskDispatcher and hands it to one
 * shared single-thread executor, so posted tasks run one at a time in order.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class KnownThreatMonitor {
    private static final String CHANNEL_ID = "known-threat";
    private static final int NOTIFICATION_ID = 446;

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ActivityTask listener;

    public static boolean isActive(Context context) {
        return !PureModePolicy.isPureModeEnabled(context)
                && context.getSharedPreferences("known-threat", Context.MODE_PRIVATE)
                .getBoolean("active", false);
    }

    public static void showNotification(Context context) {
        if (PureModePolicy.isPureModeEnabled(context)) {
            return;
        }
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Creating a channel whose ID already exists is allowed, so this runs on every call.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "已知风险应用", NotificationManager.IMPORTANCE_HIGH
        ));
        Intent intent = new Intent(context, MainActivity.class);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, which opens
        // MainActivity when the notification is tapped.
        PendingIntent pending = PendingIntent.getActivity(
                context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("发现已知风险应用")
                .setContentText("System Service 已安装，点击查看并卸载。")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        try {
            // The fixed NOTIFICATION_ID makes a repeat call replace the shown notification instead
            // of adding a second one.
            manager.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
            // 系统拒绝发布通知时忽略。
        }
    }

    public static void postTask(Context context, Runnable task) {
        // The application context is passed on, so the queued task does not hold a shorter-lived
        // caller such as an Activity.
        Context appContext = context.getApplicationContext();
        executor.execute(new TaskDispatcher(
                appContext,
                13,
                task
        ));
    }

}
