/*
 * Receives a prompt-layer snapshot from the accessibility service and moves the follow-up work
 * onto the emergency prompt main handler. It reads the snapshot's capture time and posts an
 * OverlayCheckRunnable with the snapshot, that time and the event timestamp, overlay, observed
 * foreground event time, engine and service captured at construction. The overlay check itself
 * runs later on that handler, not in this class.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

public final class PromptSnapshotConsumer implements Consumer<EmergencyAccessibilityService.PromptLayerSnapshot> {
    public final long eventTimestamp;
    public final EmergencyPrompt.Overlay overlay;
    public final long observedForegroundEventTime;
    public final GuardEngine engine;
    public final EmergencyAccessibilityService service;

    public PromptSnapshotConsumer(long eventTimestamp, EmergencyPrompt.Overlay overlay,
            long observedForegroundEventTime, GuardEngine engine, EmergencyAccessibilityService service) {
        this.eventTimestamp = eventTimestamp;
        this.overlay = overlay;
        this.observedForegroundEventTime = observedForegroundEventTime;
        this.engine = engine;
        this.service = service;
    }

    @Override
    public void accept(EmergencyAccessibilityService.PromptLayerSnapshot promptSnapshot) {
        long snapshotCapturedAt = promptSnapshot.capturedAt;
        EmergencyPrompt.mainHandler.post(new OverlayCheckRunnable(eventTimestamp, overlay, observedForegroundEventTime, engine, service, promptSnapshot, snapshotCapturedAt));
    }
}
