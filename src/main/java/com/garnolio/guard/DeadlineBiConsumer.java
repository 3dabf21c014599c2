/*
 * A BiConsumer whose behaviour depends on mode. Mode 0 removes a Long ticket from the engine's
 * processingTickets. Modes 1 and 2 mark a ScriptContainmentDeadline as fired. Any other mode
 * cancels a ScheduledFuture without interrupting it. Only mode 0 reads the first argument.
 */
package com.garnolio.guard;

import java.util.function.BiConsumer;

public final class DeadlineBiConsumer implements BiConsumer {
    public final int mode;

    public DeadlineBiConsumer(int mode) {
        this.mode = mode;
    }

    @Override public void accept(Object deadlineKey, Object timeout) {
        switch (mode) {
            case 0: {
                var ticket = (Long) deadlineKey;
                var watch = (EmergencyPrompt.ProcessingTarget) timeout;
                var engine = watch.engine;
                engine.processingTickets.remove(ticket);
                break;
            }
            case 1: {
                var deadline = (ScriptContainmentDeadline) timeout;
                // The flag is set while holding the deadline's own monitor, so other code that
                // locks the same object sees the update.
                synchronized (deadline) {
                    deadline.fired = true;
                }
                break;
            }
            case 2: {
                ScriptContainmentDeadline scheduled = (ScriptContainmentDeadline) timeout;
                synchronized (scheduled) {
                    scheduled.fired = true;
                }
                break;
            }
            case 3: ((java.util.concurrent.ScheduledFuture<?>) timeout).cancel(false); break;
            default: ((java.util.concurrent.ScheduledFuture<?>) timeout).cancel(false); break;
        }
    }
}
