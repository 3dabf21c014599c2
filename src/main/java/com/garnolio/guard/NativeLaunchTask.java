/*
 * Deferred launcher that, when run, hands a new EvmefenSetupWork to MainActivity.runAsync under
 * the "native" label, together with the given callback adapter.
 */
package com.garnolio.guard;

/**
 * Runs EvmefenSetupWork on privilegedExecutor rather than actionExecutor, passing both flags
 * unchanged.
 */
public final class NativeLaunchTask implements Runnable {
    /**
     * The activity supplies the executor, the runAsync entry point and the context for the work.
     */
    public final MainActivity activity;
    public final MultiCallbackAdapter task;
    public final boolean flagOne;
    public final boolean flagTwo;

    public NativeLaunchTask(MainActivity activity, MultiCallbackAdapter task, boolean flagOne, boolean flagTwo) {
        this.activity = activity;
        this.task = task;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }

    @Override
    public void run() {
        activity.runAsync(activity.privilegedExecutor, task, "native", new EvmefenSetupWork(activity, flagOne, flagTwo));
    }
}
