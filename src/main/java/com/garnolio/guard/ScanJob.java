/*
 * Runs each scheduled scan job by submitting a TaskDispatcher for this service and its parameters
 * to a single-thread executor. Returning true from onStartJob keeps the job open while that work
 * runs. onStopJob cancels the work with an interrupt, and onDestroy shuts the executor down.
 */
package com.garnolio.guard;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs each scan job on a single background thread. */
public final class ScanJob extends JobService {
    public static final int JOB_ID;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the latest submission, so a later start replaces the one that onStopJob cancels.
     */
    public Future scanFuture;

    static {
        JOB_ID = 0;
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        TaskDispatcher task = new TaskDispatcher(this, 22, params);
        scanFuture = executor.submit(task);
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Future future = scanFuture;
        if (future != null) future.cancel(true);
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
