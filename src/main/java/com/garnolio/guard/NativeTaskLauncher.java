/*
 * Deferred launcher that runs BatchListWork on the activity's actionExecutor through runAsync
 * under the "native" label. Its own mode is passed on as the work's mode.
 */
package com.garnolio.guard;

public final class NativeTaskLauncher implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MultiCallbackAdapter task;
    public final String text;
    public final boolean flag;

    public NativeTaskLauncher(MainActivity activity, MultiCallbackAdapter task, String text, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.task = task;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Only modes 0 and 1 launch work; any other mode returns without scheduling anything.
        switch (mode) {
            case 0: {
                activity.runAsync(activity.actionExecutor, task, "native", new BatchListWork(activity, text, flag, 0));
                return;
            }
            case 1: {
                activity.runAsync(activity.actionExecutor, task, "native", new BatchListWork(activity, text, flag, 1));
                return;
            }
        }
    }
}
