/*
 * A Callable that posts a TaskRunnable to EmergencyPrompt's main handler and returns the result of
 * Handler.post, which is false when the message could not be queued. Mode 0 treats target as an
 * EmergencyPrompt.Overlay and builds TaskRunnable mode 4; any other mode treats it as an
 * AtomicReference and uses mode 5. Both modes cast task to PromptThenRunTask, so any other
 * Runnable throws ClassCastException.
 */
package com.garnolio.guard;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class OverlayPostTask implements Callable<Object> {
    public final Object target;
    public final AtomicBoolean enabled;
    public final Runnable task;
    public final int mode;

    public OverlayPostTask(AtomicBoolean enabled, Object target, Runnable task, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.target = target;
        this.task = task;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0: {
                EmergencyPrompt.Overlay overlay = (EmergencyPrompt.Overlay) target;
                PromptThenRunTask promptThenRun = (PromptThenRunTask) task;
                return EmergencyPrompt.mainHandler.post(new TaskRunnable(enabled, overlay, promptThenRun, 4));
            }
            default: {
                AtomicReference reference = (AtomicReference) target;
                PromptThenRunTask promptThenRun = (PromptThenRunTask) task;
                return EmergencyPrompt.mainHandler.post(new TaskRunnable(enabled, reference, promptThenRun, 5));
            }
        }
    }
}
