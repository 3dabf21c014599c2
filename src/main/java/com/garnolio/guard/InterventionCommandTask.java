package com.garnolio.guard;

import java.util.function.BooleanSupplier;

/**
 * The condition a privileged step re-checks before it acts: the target must still be the app it
 * was when the step was planned. Kind 0 (package, description before the action) and kind 2
 * (package, watch token) compare InterventionSnapshot.describe; kind 2 also needs the watch to
 * still hold that token. Kind 1 (installed identity before the restore, package) compares
 * describeInstalled. A failed read counts as changed.
 */
public final class InterventionCommandTask implements BooleanSupplier {
    public final int kind;
    public final GuardEngine engine;
    public final String first;
    public final String second;

    public InterventionCommandTask(int kind, GuardEngine engine, String first, String second) {
        this.kind = kind;
        this.engine = engine;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean getAsBoolean() {
        try {
            switch (kind) {
                case 0:
                    return second.equals(InterventionSnapshot.describe(engine.context, first));
                case 1:
                    return first.equals(InterventionSnapshot.describeInstalled(engine.context, second));
                default:
                    return second.equals(engine.watchTokens.get(first))
                            && second.equals(InterventionSnapshot.describe(engine.context, first));
            }
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
