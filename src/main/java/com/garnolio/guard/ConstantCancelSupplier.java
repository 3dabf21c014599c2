/*
 * Answers a yes/no question chosen by kind. Kind 0 reports whether a prompt decision is still
 * open, and kind 1 also requires that its session was not dismissed. Any other kind reports
 * whether the GuardEngine is running.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.function.BooleanSupplier;

/** {@code kind} değerine göre bir kararın ya da motorun durumunu bildiren BooleanSupplier. */
public final class ConstantCancelSupplier implements BooleanSupplier {

    public final int kind;
    public final Object target;

    public ConstantCancelSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                return ((EmergencyPrompt.Decision) this.target).isOpen();
            case 1: {
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) this.target;
                Handler handler = EmergencyPrompt.mainHandler;
                // The session's dismissed flag is consulted only after isOpen() returns true.
                return decision.isOpen() && !decision.session.dismissed.get();
            }
            default:
                return ((GuardEngine) this.target).isRunning();
        }
    }
}
