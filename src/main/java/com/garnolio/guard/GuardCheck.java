/*
 * Lazily re-evaluates whether an intervention may still go ahead. Mode 0 asks the guard engine
 * directly, and mode 1 defers to Privileges with the snapshot and an inner condition. Each
 * constructor fixes its own mode.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.function.BooleanSupplier;

public final class GuardCheck implements BooleanSupplier {
    public final int mode;
    public final Object target;
    public final Object argument;
    public final InterventionSnapshot snapshot;

    public GuardCheck(GuardEngine target, String argument, InterventionSnapshot snapshot) {
        this.mode = 0;
        this.target = target;
        this.argument = argument;
        this.snapshot = snapshot;
    }

    @Override
    public final boolean getAsBoolean() {
        int mode = this.mode;
        Object argument = this.argument;
        InterventionSnapshot snapshot = this.snapshot;
        Object target = this.target;
        switch (mode) {
            case 0:
                GuardEngine engine = (GuardEngine) target;
                String packageName = (String) argument;
                Handler handler = EmergencyPrompt.mainHandler;
                // Because of short-circuit order, the snapshot validity check is skipped when pure
                // mode is enabled or the package is not guarded.
                return !PureModePolicy.isPureModeEnabled(engine.context) && engine.isGuarded(packageName) && snapshot.isStillValid(engine.context);
            default:
                // The argument here is itself a BooleanSupplier, so conditions can be nested.
                return ((Privileges) target).isTargetStillValid(snapshot, (BooleanSupplier) argument);
        }
    }


    public GuardCheck(Privileges target, InterventionSnapshot snapshot, BooleanSupplier argument) {
        mode = 1;
        this.target = target;
        this.snapshot = snapshot;
        this.argument = argument;
    }
}
