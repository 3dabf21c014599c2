/*
 * Queues a ProtectionWork onto MainActivity's protection executor through runAsync, tagged
 * "native" with the given callback source and flag. Kind 0 creates ProtectionWork with kind 0, and
 * every other kind creates it with 1.
 */
package com.garnolio.guard;

import java.util.concurrent.ExecutorService;

/**
 * ProtectionWork'ü koruma yürütücüsüne "native" kaynağıyla gönderir.
 */
public final class NativeProbeTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    public final MultiCallbackAdapter source;

    public final boolean flag;

    public NativeProbeTask(MainActivity activity, MultiCallbackAdapter source, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.source = source;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The protection executor is read from the activity each time run() executes, so the
        // current field value is used. Each run queues a fresh ProtectionWork.
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                ExecutorService executorService = mainActivity.protectionExecutor;
                ProtectionWork protectionWork = new ProtectionWork(mainActivity, this.flag, 0);
                mainActivity.runAsync(executorService, this.source, "native", protectionWork);
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                ExecutorService executorService2 = mainActivity2.protectionExecutor;
                ProtectionWork protectionWork2 = new ProtectionWork(mainActivity2, this.flag, 1);
                mainActivity2.runAsync(executorService2, this.source, "native", protectionWork2);
                return;
            }
        }
    }
}
