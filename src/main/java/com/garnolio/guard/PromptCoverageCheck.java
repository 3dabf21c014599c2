/*
 * Applies one accessibility sample of the on-screen prompt layers to the engine's coverage
 * tracking. The sample is dropped unless its overlay and service are still current, the guard is
 * active and the sample is fresh. Each eligible package covering the prompt is recorded and its
 * watch refreshed, and coverage is reported when the expected layer was seen. After that, the
 * engine's prompt-verification flags are updated and every matching behavior watch's escalation
 * state is advanced, rescheduled and persisted. Errors are reported to the engine, not thrown.
 */
package com.garnolio.guard;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PromptCoverageCheck implements Runnable {
    public final EmergencyPrompt.Overlay overlay;
    public final EmergencyAccessibilityService service;
    public final GuardEngine engine;
    public final EmergencyAccessibilityService.PromptLayerSnapshot snapshot;
    public final boolean layerActive;
    public final long expectedToken;
    public final long sampleTime;

    public PromptCoverageCheck(EmergencyPrompt.Overlay overlay, EmergencyAccessibilityService service,
                         GuardEngine engine,
                         EmergencyAccessibilityService.PromptLayerSnapshot snapshot,
                         boolean layerActive, long expectedToken, long sampleTime) {
        this.overlay = overlay;
        this.service = service;
        this.engine = engine;
        this.snapshot = snapshot;
        this.layerActive = layerActive;
        this.expectedToken = expectedToken;
        this.sampleTime = sampleTime;
    }

    @Override
    public final void run() {
        EmergencyPrompt.Overlay expectedOverlay = overlay;
        EmergencyAccessibilityService expectedService = service;
        GuardEngine coverageEngine = engine;
        EmergencyAccessibilityService.PromptLayerSnapshot promptSnapshot = snapshot;
        boolean activeLayerExpected = layerActive;
        long overlayToken = expectedToken;
        long sampledAt = sampleTime;
        // A replaced or detached overlay, or a reconnected service, makes the sample stale, so it
        // is ignored.
        if (EmergencyPrompt.current != expectedOverlay || !expectedOverlay.attached
                || EmergencyAccessibilityService.connectedService != expectedService) return;
        // The prompt layer counts as seen only when the snapshot was visible, the caller expected
        // an active layer and the overlay token has not changed since sampling.
        boolean expectedLayerMatches = promptSnapshot.visible && activeLayerExpected
                && expectedOverlay.token == overlayToken;
        List<String> currentLayers = promptSnapshot.layers;
        if (!coverageEngine.isGuardActive()) return;
        // sampledAt is compared with elapsedRealtime, so it must come from the same clock;
        // negative and future samples are rejected too.
        long now = SystemClock.elapsedRealtime();
        // Only samples taken within the last 1.5 seconds are used.
        if (sampledAt < 0L || now < sampledAt || now - sampledAt > 1_500L) return;
        try {
            Set<String> coveredPackages = new HashSet<>();
            // A layer package counts as covering the prompt only if it is monitored, not exempt or
            // excluded, and has a watch for its current description.
            if (currentLayers != null) for (String pkg : currentLayers) {
                if (!coverageEngine.isMonitoredPackage(pkg) || coverageEngine.exemptPackages.contains(pkg)
                        || coverageEngine.isExcludedPackage(pkg)) continue;
                String app = InterventionSnapshot.describe(coverageEngine.context, pkg);
                if (coverageEngine.findWatch(pkg, app) == null) continue;
                coveredPackages.add(pkg);
                coverageEngine.recordCoverage(pkg, app, 3, sampledAt);
                coverageEngine.refreshWatch(pkg, false, app, false);
            }
            // Coverage is reported and recorded before the barrier check, so samples behind the
            // barrier still feed those records.
            if (expectedLayerMatches) coverageEngine.reportCoverage(3, coveredPackages, sampledAt);
            // Samples at or before the barrier leave the verification flags and behavior watches
            // untouched.
            if (coverageEngine.coverageBarrierAt > 0 && sampledAt <= coverageEngine.coverageBarrierAt) return;
            if (expectedLayerMatches) {
                coverageEngine.lastPromptCoverageAt = sampledAt;
                coverageEngine.lastVerifiedLayerAt = sampledAt;
                coverageEngine.promptLayerVerified = true;
            } else if (now - coverageEngine.lastVerifiedLayerAt > 1_000L) {
                coverageEngine.promptLayerVerified = false;
            }
            for (var entry : coverageEngine.behaviorWatches.entrySet()) {
                String pkg = entry.getKey();
                GuardEngine.BehaviorWatch watch = entry.getValue();
                if (!coverageEngine.isMonitoredPackage(pkg) || coverageEngine.exemptPackages.contains(pkg)
                        || coverageEngine.isExcludedPackage(pkg)
                        || !watch.identity.equals(InterventionSnapshot.describe(coverageEngine.context, pkg))) continue;
                boolean obscured = coveredPackages.contains(pkg);
                boolean layerHasMetadata = expectedLayerMatches || obscured;
                // update receives whether any layer information existed for this package;
                // escalation happens only when it returns true and the package was itself covering
                // the prompt.
                if (watch.escalation.update(layerHasMetadata, obscured, sampledAt, coverageEngine.escalationClock.now())
                        && obscured) {
                    coverageEngine.escalate(pkg, watch.identity, "accessibility-coverage", 0);
                }
                if (obscured) {
                    GuardEngine.OverlayContainment containment = coverageEngine.containments.get(pkg);
                    if (containment != null) containment.sampler.wake();
                }
                // Every matching watch is rescheduled and persisted, whether or not it escalated.
                coverageEngine.scheduleSampler(pkg, watch);
                coverageEngine.persistWatch(pkg, watch);
            }
        } catch (Exception | LinkageError e) {
            coverageEngine.reportFailure("promptCoverage", "", false, e.getMessage());
        }
    }
}
