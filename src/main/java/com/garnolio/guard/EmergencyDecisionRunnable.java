/*
 * Carries one of four deferred steps for an emergency prompt decision. The four constructors
 * differ only in parameter order, and that order alone fixes kind. Kind 0 performs the action
 * itself if the decision is still active and can be claimed. Kind 1 hands off to
 * EmergencyPrompt.handleDecision. Kind 2 completes the decision and queues the action on the
 * engine's executor. Kind 3 posts a follow-up task to the prompt handler and then calls
 * EmergencyPrompt.proceed.
 */
package com.garnolio.guard;

import android.os.Handler;

public final class EmergencyDecisionRunnable implements Runnable {
    public final int kind;
    public final EmergencyPrompt.Decision decision;
    public final long token;
    public final GuardEngine engine;
    public final String action;
    public final String reason;

    /**
     * Order decision, token, engine gives kind 0.
     */
    public EmergencyDecisionRunnable(EmergencyPrompt.Decision decision, long token, GuardEngine engine, String action, String reason) {
        this.kind = 0;
        this.decision = decision;
        this.token = token;
        this.engine = engine;
        this.action = action;
        this.reason = reason;
    }

    /**
     * Order decision, engine, token, action gives kind 2.
     */
    public EmergencyDecisionRunnable(EmergencyPrompt.Decision decision, GuardEngine engine, long token, String action, String reason) {
        this.kind = 2;
        this.decision = decision;
        this.engine = engine;
        this.token = token;
        this.action = action;
        this.reason = reason;
    }

    /**
     * Order decision, engine, action, reason, token gives kind 3.
     */
    public EmergencyDecisionRunnable(EmergencyPrompt.Decision decision, GuardEngine engine, String action, String reason, long token) {
        this.kind = 3;
        this.decision = decision;
        this.engine = engine;
        this.action = action;
        this.reason = reason;
        this.token = token;
    }

    /**
     * Order engine first, decision last gives kind 1.
     */
    public EmergencyDecisionRunnable(GuardEngine engine, String action, String reason, long token, EmergencyPrompt.Decision decision) {
        this.kind = 1;
        this.engine = engine;
        this.action = action;
        this.reason = reason;
        this.token = token;
        this.decision = decision;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        EmergencyPrompt.Decision decision = this.decision;
        switch (kind) {
            case 0:
                {
                    long token = this.token;
                    String action = this.action;
                    Handler handler = EmergencyPrompt.handler;
                    try {
                        // Both the active flag and claim() must hold; if either fails, nothing is
                        // performed, but the finally block still runs.
                        if (decision.state.active.get() && decision.claim()) {
                            GuardEngine engine = this.engine;
                            // A token of zero or less skips the currency check; a positive token
                            // acts only while engine.isCurrent(token) is true.
                            if (token <= 0L || engine.isCurrent(token)) {
                                String reason = this.reason;
                                // These six action names are recorded as sensitive before being
                                // performed; any other action is performed without a record.
                                if ("guard".equals(action) || "storageGuard".equals(action) || "disable".equals(action)
                                        || "suspend".equals(action) || "hide".equals(action) || "stop".equals(action)) {
                                    EmergencyPrompt.recordSensitiveAction(token, engine, reason);
                                }
                                engine.performAction(action, reason, token, false);
                            }
                        }
                    } finally {
                        // The pending token is cleared and the decision released whether the
                        // action ran, was skipped or threw.
                        EmergencyPrompt.clearPending(token);
                        decision.release();
                    }
                    return;
                }
            case 1:
                EmergencyPrompt.handleDecision(decision, this.token, this.engine, this.action, this.reason);
                return;
            case 2:
                {
                    Handler handler = EmergencyPrompt.handler;
                    // The decision completes and the token is acknowledged on this thread before
                    // the action itself is queued to run on engine.executor.
                    decision.complete(true);
                    GuardEngine engine = this.engine;
                    long token = this.token;
                    engine.acknowledge(token);
                    engine.executor.execute(new EngineActionTask(engine, this.action, this.reason, token));
                    return;
                }
            default:
                // The follow-up task is only posted, so proceed runs on this thread before it.
                EmergencyPrompt.handler.post(new DecisionTask2(decision, 0));
                EmergencyPrompt.proceed(this.engine, this.token, this.action, this.reason);
                return;
        }
    }
}
