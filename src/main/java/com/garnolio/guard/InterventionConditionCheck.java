/*
 * Answers whether an intervention may still go ahead, using fields typed Object because their
 * contents differ by kind. Kinds 0 and 1 require the action to be contained, the snapshot to match
 * and the target id to be valid, and kind 1 also fails under pure mode. Kind 2 combines two
 * suppliers with a pending-prompt check for the target package string.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class InterventionConditionCheck implements BooleanSupplier {

    public final int kind;
    public final GuardEngine engine;
    public final Object containment;
    public final Object snapshot;
    public final Object identity;
    public final String action;

    /**
     * Always kind 2: the condition goes into containment, the session check into snapshot and the
     * target string into identity.
     */
    public InterventionConditionCheck(
            GuardEngine engine,
            BooleanSupplier containment,
            BooleanSupplier sessionValid,
            String action,
            String target
    ) {
        this.kind = 2;
        this.engine = engine;
        this.containment = containment;
        this.snapshot = sessionValid;
        this.action = action;
        this.identity = target;
    }

    /**
     * Kinds 0 and 1 read these fields with the matching casts; the default branch would cast them
     * as suppliers.
     */
    public InterventionConditionCheck(
            GuardEngine engine,
            String action,
            GuardEngine.OverlayContainment containment,
            InterventionSnapshot snapshot,
            InterventionTargetRule.Identity identity,
            int kind
    ) {
        this.kind = kind;
        this.engine = engine;
        this.action = action;
        this.containment = containment;
        this.snapshot = snapshot;
        this.identity = identity;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                // && short-circuits, so snapshot matching and the target lookup run only for a
                // contained action.
                return engine.isContained(action,
                        (GuardEngine.OverlayContainment) containment)
                        && (((InterventionSnapshot) snapshot).matches(engine.context))
                        && (engine.isTargetValid(
                        ((InterventionTargetRule.Identity) identity).id));
            case 1:
                // Pure mode is checked first, so while it is active nothing else is evaluated.
                if (PureModePolicy.isActive(engine.context)) return false;
                if (!engine.isContained(action,
                        (GuardEngine.OverlayContainment) containment)) return false;
                if (!((InterventionSnapshot) snapshot).matches(engine.context)) {
                    return false;
                }
                return engine.isTargetValid(
                        ((InterventionTargetRule.Identity) identity).id);
            default:
                BooleanSupplier condition = (BooleanSupplier) containment;
                BooleanSupplier sessionValid = (BooleanSupplier) snapshot;
                if (!condition.getAsBoolean()) return false;
                // A null session check is allowed and simply skipped.
                if (sessionValid != null && !sessionValid.getAsBoolean()) return false;
                // Without a session check, a pending prompt blocks every action but uninstall and enable
                if (sessionValid == null
                        && !"uninstall".equals(action)
                        && !"enable".equals(action)
                        && EmergencyPrompt.hasPendingPrompt(engine, (String) identity)) {
                    return false;
                }
                return true;
        }
    }
}
