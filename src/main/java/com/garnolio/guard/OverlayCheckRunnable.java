/*
 * Checks a shown emergency overlay against an accessibility snapshot of window layers. It marks
 * the token as checked first. Then, if the engine, overlay and service are all still current, it
 * queues a PromptCoverageCheck on EmergencyPrompt.executor. Separately, it moves the overlay to
 * the snapshot's layer only when every state still matches and the snapshot is fresh.
 */
package com.garnolio.guard;

import android.os.SystemClock;

public final class OverlayCheckRunnable implements Runnable {
    public final long token;
    public final EmergencyPrompt.Overlay overlay;
    public final long windowId;
    public final GuardEngine engine;
    public final EmergencyAccessibilityService service;
    public final EmergencyAccessibilityService.PromptLayerSnapshot snapshot;
    public final long startedAt;

    public OverlayCheckRunnable(long token, EmergencyPrompt.Overlay overlay, long windowId, GuardEngine engine, EmergencyAccessibilityService service, EmergencyAccessibilityService.PromptLayerSnapshot snapshot, long startedAt) {
        this.token = token;
        this.overlay = overlay;
        this.windowId = windowId;
        this.engine = engine;
        this.service = service;
        this.snapshot = snapshot;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        long token = this.token;
        EmergencyPrompt.Overlay overlay = this.overlay;
        long windowId = this.windowId;
        GuardEngine engine = this.engine;
        EmergencyAccessibilityService service = this.service;
        EmergencyAccessibilityService.PromptLayerSnapshot snapshot = this.snapshot;
        long startedAt = this.startedAt;
        // The mark happens before any test, so even a check that finds stale state counts as done.
        EmergencyPrompt.markChecked(token);
        // When the overlay has moved to another window, the coverage check is still queued, but
        // only if the snapshot found at least one layer.
        boolean sameWindow = overlay.windowId == windowId;
        if (engine != null && EmergencyPrompt.currentOverlay == overlay && overlay.showing && EmergencyAccessibilityService.instance == service && (sameWindow || !snapshot.layers.isEmpty())) {
            EmergencyPrompt.executor.execute(new PromptCoverageCheck(overlay, service, engine, snapshot, sameWindow, windowId, startedAt));
        }

        // Only acts on a snapshot taken in the last 350 ms.
        if (EmergencyPrompt.currentOverlay == overlay && overlay.showing && overlay.windowId == windowId && EmergencyAccessibilityService.instance == service && EmergencyPrompt.currentToken.get() == token && snapshot.layerIndex >= 0 && SystemClock.elapsedRealtime() - snapshot.capturedAt <= 350L) {
            // This path also needs the current token to equal this one and a non-negative
            // layerIndex; e.g. capturedAt 1000 passes at 1300 but not at 1400.
            EmergencyPrompt.Overlay.moveToLayer(overlay, snapshot.layerIndex);
        }
    }
}
