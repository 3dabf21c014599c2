/*
 * Queues a SelectAuthorizationTask on the activity's action executor through runAsync, with the
 * given callback and the tag "native". The two branches differ only in the task mode: mode 0 gives
 * task mode 3, any other value gives task mode 4.
 */
package com.garnolio.guard;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class NativeCallTask implements Runnable {
    public final MultiCallbackAdapter callback;
    public final MainActivity activity;
    public final JSONObject params;
    public final int mode;

    public NativeCallTask(MainActivity activity, MultiCallbackAdapter callback, JSONObject params, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activityInstance = activity;
                ExecutorService executor = activityInstance.actionExecutor;
                // params is handed to the task as is, together with the same activity.
                SelectAuthorizationTask task = new SelectAuthorizationTask(activityInstance, params, 3);
                activityInstance.runAsync(executor, callback, "native", task);
                return;
            default:
                activityInstance = activity;
                executor = activityInstance.actionExecutor;
                task = new SelectAuthorizationTask(activityInstance, params, 4);
                activityInstance.runAsync(executor, callback, "native", task);
                return;
        }
    }
}
