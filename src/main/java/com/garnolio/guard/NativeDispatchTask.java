/*
 * Queues a BatchWhitelistTask onto MainActivity's batch executor through runAsync, tagged "native"
 * with the given callback source. The two branches differ only in the kind handed to
 * BatchWhitelistTask: kind 0 builds it with 1, and every other kind builds it with 0.
 */
package com.garnolio.guard;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

/**
 * Toplu listeyi MainActivity'nin toplu işlem yürütücüsüne "native" kaynağıyla gönderir.
 */
public final class NativeDispatchTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final MultiCallbackAdapter source;
    public final JSONArray entries;
    public final boolean enabled;

    public NativeDispatchTask(MainActivity activity, MultiCallbackAdapter source, JSONArray entries, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.source = source;
        this.entries = entries;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run creates a new BatchWhitelistTask over the same entries array and enabled flag,
        // so running this task twice queues the batch twice. The executor field is read at run
        // time, not at construction.
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                ExecutorService executorService = mainActivity.batchExecutor;
                BatchWhitelistTask batchWhitelistTask = new BatchWhitelistTask(mainActivity, this.entries, this.enabled, 1);
                mainActivity.runAsync(executorService, this.source, "native", batchWhitelistTask);
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                ExecutorService executorService2 = mainActivity2.batchExecutor;
                BatchWhitelistTask batchWhitelistTask2 = new BatchWhitelistTask(mainActivity2, this.entries, this.enabled, 0);
                mainActivity2.runAsync(executorService2, this.source, "native", batchWhitelistTask2);
                return;
            }
        }
    }
}
