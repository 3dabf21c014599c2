/*
 * Runs one step of an EmergencyPrompt decision, chosen by step. Step 1 either completes an
 * inactive decision or, when it is not cancelled, queues step 2 on the engine; the scheduled flag
 * acts as a guard. Step 2 asks the engine for a decision under the decision's lock and finishes
 * the decision if it is still active. Steps 0 and 3 post the outcome, and step 3 also clears the
 * record's pending entry and target. Any other step cancels threat deletion for every pending key.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public final class DecisionTask2 implements Runnable {
    public final int step;
    public final EmergencyPrompt.Decision decision;

    public DecisionTask2(EmergencyPrompt.Decision decision, int i) {
        this.step = i;
        this.decision = decision;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                EmergencyPrompt.Decision decision = this.decision;
                Handler handler = EmergencyPrompt.handler;
                EmergencyPrompt.postOutcome(decision.outcome);
                return;
            }
            case 1: {
                EmergencyPrompt.Decision decision = this.decision;
                Handler handler = EmergencyPrompt.handler;
                if (!decision.isActive()) {
                    decision.complete(true);
                } else if (!decision.cancelled.get() && decision.scheduled.compareAndSet(false, true)) {
                    try {
                        decision.engine.submit(new DecisionTask2(decision, 2));
                    } catch (RejectedExecutionException ignored) {
                        decision.scheduled.set(false);
                    }
                }
                return;
            }
            case 2: {
                EmergencyPrompt.Decision decision = this.decision;
                Handler handler = EmergencyPrompt.handler;
                try {
                    Object lock = decision.lock;
                    // The request and the finish check both run under this lock, so they cannot
                    // interleave with other code holding the same lock.
                    synchronized (lock) {
                        if (!decision.cancelled.get()) {
                            decision.engine.requestDecision(decision.key, decision.id, new DecisionCallback(1, decision));
                        }
                        // This checks state.cancelled, which is a different flag from the
                        // decision.cancelled checked above.
                        if (!decision.state.cancelled.get() && decision.isActive()) {
                            EmergencyPrompt.finishDecision(decision, decision.id);
                        }
                    }
                } finally {
                    // This sits in finally, so the flag is cleared even when the request throws; a
                    // flag left set would block every later scheduling attempt.
                    decision.scheduled.set(false);
                }
                return;
            }
            case 3: {
                EmergencyPrompt.Decision decision = this.decision;
                EmergencyPrompt.postOutcome(decision.outcome);
                if (decision.recordId > 0L) {
                    decision.engine.pending.remove(Long.valueOf(decision.recordId));
                    EmergencyPrompt.ProcessingTarget target = (EmergencyPrompt.ProcessingTarget) EmergencyPrompt.TARGETS.get(decision.recordId);
                    // The target is marked stopped only when it belongs to this decision's engine.
                    if (target != null && target.engine == decision.engine) target.stopped = true;
                    EmergencyPrompt.clearTargets();
                }
                return;
            }
            default: {
                EmergencyPrompt.Decision decision = this.decision;
                synchronized (decision.pendingLock) {
                    // The key set is iterated while pendingLock is held, the same lock other
                    // holders use.
                    for (String key : (ConcurrentHashMap.KeySetView<String, ?>) decision.pendingKeys) {
                        PrivilegedManagerClient.cancelThreatDeletion(decision.engine.context, key, decision.reason);
                    }
                }
                return;
            }
        }
    }
}
