/*
 * Lazily creates one process-wide monitor whose private single-thread scheduler runs
 * CleanupTask(1, this) first after 2 s and then 3 s after each run finishes, so runs never
 * overlap.
 */
package com.garnolio.guard;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a periodic check task on its own scheduler, starting 2 seconds after
 * creation and repeating every 3 seconds.
 */
final class DesktopMonitor {
    public static DesktopMonitor instance;
    public final Context context;
    public final GuardEngine engine;
    public String status = "";
    public long lastTickTime;

    public DesktopMonitor(Context context) {
        this.context = context;
        this.engine = GuardApp.engineFrom(context);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new CleanupTask(1, this), 2,
                3, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so racing first calls build one instance and one scheduler.
     */
    public static synchronized void ensureInstance(Context context) {
        if (instance == null) {
            instance = new DesktopMonitor(context.getApplicationContext());
        }
    }
}
