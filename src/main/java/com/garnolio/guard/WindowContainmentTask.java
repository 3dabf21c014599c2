/*
 * Runs one containment pass for a target package. It first checks that the pass still belongs to
 * the engine's current generation and the target's current identity tag. It then finds or creates
 * the package's OverlayContainment, updates its boundary and takeover flags, and applies it unless
 * the current behavior watch's relapse state is disabled. Containments are shared in
 * engine.containments and published with putIfAbsent, so passes racing on one package end up using
 * a single instance. A failure schedules a window retry for the same tag and is logged, and the
 * package is always removed from pendingChecks at the end.
 */
package com.garnolio.guard;

import android.os.SystemClock;

public final class WindowContainmentTask implements Runnable {
    public final GuardEngine engine;
    public final long generation;
    public final String pkg;
    public final String tag;
    public final boolean takeover;
    public final boolean expandBoundary;

    public WindowContainmentTask(GuardEngine engine, long generation, String pkg, String tag,
            boolean takeover, boolean expandBoundary) {
        this.engine = engine;
        this.generation = generation;
        this.pkg = pkg;
        this.tag = tag;
        this.takeover = takeover;
        this.expandBoundary = expandBoundary;
    }

    @Override
    public void run() {
        try {
            // A pass from an older generation, or for a package that is unmanaged, released,
            // exempt or now has a different tag, does nothing.
            if (generation != engine.generation.get()
                    || !engine.isManagedTarget(pkg)
                    || engine.isReleased(pkg)
                    || engine.exemptPackages.contains(pkg)
                    || !tag.equals(InterventionSnapshot.describe(engine.context, pkg))) {
                return;
            }
            GuardEngine.OverlayContainment containment = (GuardEngine.OverlayContainment) engine.containments.get(pkg);
            if (containment == null) {
                // Once 64 containments are tracked, a new package is handed to fallbackContain
                // instead of getting its own entry.
                if (engine.containments.size() >= 64) {
                    engine.fallbackContain(pkg, tag, takeover);
                    return;
                }
                // A fresh snapshot must still be valid and carry the same identity as tag before
                // anything is created from it.
                final InterventionSnapshot captured = InterventionSnapshot.capture(engine.context, pkg);
                if (!captured.isStillValid(engine.context)
                        || !tag.equals(captured.getIdentity())) {
                    return;
                }
                // A restored containment is preferred. A new one gets takeover only when it was
                // requested and the target rule's action is not NONE.
                containment = engine.restoreContainment(pkg, captured, generation);
                if (containment == null) {
                    containment = new GuardEngine.OverlayContainment(captured, generation,
                            takeover && engine.targetRule(pkg).action != InterventionTargetRule.Action.NONE, 0, false);
                }
                final GuardEngine.OverlayContainment published =
                        (GuardEngine.OverlayContainment) engine.containments.putIfAbsent(pkg, containment);
                // If another pass published first, that instance is used, and only the pass that
                // inserted runs prepareContainment and publishContainment.
                if (published != null) {
                    containment = published;
                } else {
                    engine.prepareContainment(pkg);
                    engine.publishContainment(pkg, containment);
                }
            }
            // An existing containment may carry an older snapshot identity; in that case this pass
            // stops.
            if (!tag.equals(containment.snapshot.getIdentity())) {
                return;
            }
            if (expandBoundary) {
                containment.boundaryExpandedAt = SystemClock.elapsedRealtime();
            }
            // Takeover is only ever raised here, never cleared.
            if (takeover && engine.targetRule(pkg).action != InterventionTargetRule.Action.NONE) {
                containment.takeover = true;
            }
            final GuardEngine.BehaviorWatch watch = (GuardEngine.BehaviorWatch) engine.behaviorWatches.get(pkg);
            if (watch != null && tag.equals(watch.tag)) {
                // A disabled relapse state of the current watch skips containment.
                final TargetRuntimeRelapseState containmentGate = watch.relapseState;
                final boolean containmentEnabled;
                // The disabled flag is read under the relapse state's lock.
                synchronized (containmentGate) {
                    containmentEnabled = !containmentGate.disabled;
                }
                if (!containmentEnabled) {
                    return;
                }
            }
            engine.applyContainment(pkg, containment);
        } catch (Exception | LinkageError error) {
            // A retry is scheduled only when the retry state belongs to this same tag.
            final VerifiedWindowRetryState state = (VerifiedWindowRetryState) engine.windowRetries.get(pkg);
            if (state != null && tag.equals(state.tag)) {
                state.scheduleRetry(SystemClock.elapsedRealtime(), false);
            }
            engine.logIntervention(pkg, tag, "目标介入巡检异常：" + error.getMessage());
            engine.recordEvent("windowContainment", pkg, false, error.getMessage());
        } finally {
            // Runs on every exit path, including the early returns, so the package can be queued
            // for a check again.
            engine.pendingChecks.remove(pkg);
        }
    }
}
