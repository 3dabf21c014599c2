/*
 * Holds process-wide state for the download watch: a main-looper handler that observers post to, a
 * single-thread worker, a map of observers keyed by string, and a started flag. start runs
 * GuardActionRunnable mode 0 on the worker once per process; every later call returns without
 * effect.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AntivirusDownloadWatch {
    public static final LinkedHashMap<String, AntivirusDownloadWatch$1> pendingWatches = new LinkedHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean started = new AtomicBoolean();

    public static void start(Context context) {
        // The application context is used so the long-lived worker task does not hold the caller's
        // context.
        Context applicationContext = context.getApplicationContext();
        // compareAndSet lets exactly one caller across threads get past this point.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        GuardActionRunnable loop = new GuardActionRunnable(applicationContext, 0);
        worker.execute(loop);
    }
}
