/*
 * Runnable that hands its flag, scheduled future, reference and prompt handle to
 * EmergencyPrompt.cancelWith. Both mode values make the same call with the same arguments, so the
 * chosen mode gives the same result.
 */
package com.garnolio.guard;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DecisionCancelTask implements Runnable {
    public final AtomicReference reference;
    public final PromptThenRunTask handle;
    public final AtomicBoolean cancelled;
    public final ScheduledFuture future;
    public final int mode;

    /**
     * The arguments are stored as references. cancelWith therefore sees the same flag, future and
     * reference objects that the code creating this task holds and updates.
     */
    public DecisionCancelTask(AtomicBoolean atomicBoolean, ScheduledFuture scheduledFuture, AtomicReference atomicReference, PromptThenRunTask promptThenRunTask, int i) {
        this.mode = i;
        this.cancelled = atomicBoolean;
        this.future = scheduledFuture;
        this.reference = atomicReference;
        this.handle = promptThenRunTask;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AtomicReference atomicReference = this.reference;
                PromptThenRunTask promptThenRunTask = this.handle;

                EmergencyPrompt.cancelWith(this.cancelled, this.future, atomicReference, promptThenRunTask);
                return;
            default:
                AtomicReference atomicReference2 = this.reference;
                PromptThenRunTask promptThenRunTask2 = this.handle;

                EmergencyPrompt.cancelWith(this.cancelled, this.future, atomicReference2, promptThenRunTask2);
                return;
        }
    }
}
