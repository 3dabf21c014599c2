/*
 * Reports true only when the held prompt decision is confirmed and the engine accepts applying its
 * choice at the stored timestamp.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class DecisionReadyCheck implements BooleanSupplier {
    public final EmergencyPrompt.Decision decision;
    public final GuardEngine engine;
    public final long timestamp;

    public DecisionReadyCheck(EmergencyPrompt.Decision decision, GuardEngine engine, long timestamp) {
        this.decision = decision;
        this.engine = engine;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean getAsBoolean() {
        EmergencyPrompt.Decision current = this.decision;
        // The && short-circuits, so applyDecision is called only for a confirmed decision.
        return current.isConfirmed() && engine.applyDecision(timestamp, current.choice);
    }
}
