/*
 * Tries to cancel the GuardEngine target stored under key, using the reason recorded for that key
 * in targetReasons.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.function.BooleanSupplier;

public final class TargetCancelSupplier implements BooleanSupplier {
    public final GuardEngine engine;
    public final long key;

    public TargetCancelSupplier(long key, GuardEngine engine) {
        this.engine = engine;
        this.key = key;
    }

    @Override
    public boolean getAsBoolean() {
        Handler handler = EmergencyPrompt.mainHandler;
        String reason = (String) engine.targetReasons.get(key);
        // With no recorded reason the result is false, and cancelTarget is not called.
        return reason != null && engine.cancelTarget(key, reason);
    }
}
