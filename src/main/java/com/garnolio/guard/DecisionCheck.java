/*
 * Answers whether an emergency decision still applies, reading the decision from the holder's
 * target and comparing the engine's installation against the stored package name and identity.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class DecisionCheck implements BooleanSupplier {
    public final GuardEngine engine;
    public final ConstantCancelSupplier holder;
    public final String packageName;
    public final String identity;

    public DecisionCheck(GuardEngine engine, ConstantCancelSupplier holder, String packageName, String identity) {
        this.engine = engine;
        this.holder = holder;
        this.packageName = packageName;
        this.identity = identity;
    }

    @Override
    public final boolean getAsBoolean() {
        EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) this.holder.target;
        // Activity is tested again after the installation match, so a decision that stops being
        // active during that call yields false.
        return decision.isActive() && engine.matchesInstallation(packageName, identity) && decision.isActive();
    }
}
