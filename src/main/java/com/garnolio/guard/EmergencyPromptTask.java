/*
 * Bundles several small follow-up jobs, chosen by a mode number and carrying one long token. Modes
 * 1 and 4 compare the token with the current token in EmergencyPrompt and skip their main work
 * when it is stale. Mode 3 scans the processing targets and then posts mode 4 to
 * EmergencyPrompt.mainHandler to finish. Modes 5 and 6 start or stop MusicPlaybackService work,
 * but only for the current request. Any other mode finishes a privileged status request.
 */
package com.garnolio.guard;

import java.util.Collection;

public final class EmergencyPromptTask implements Runnable {
    public final int mode;
    public final long token;

    public EmergencyPromptTask(int mode, long token) {
        this.mode = mode;
        this.token = token;
    }

    @Override
    public void run() {
        long snapshot = token;
        switch (mode) {
            case 0: {
                EmergencyPrompt.handleToken(snapshot);
                return;
            }
            case 1: {
                // If the overlay token has changed since this task was created, the overlay state
                // is left alone.
                if (snapshot != EmergencyPrompt.overlayToken.get()) {
                    return;
                }
                EmergencyPrompt.overlayVisible = false;
                EmergencyPrompt.removeOverlay(EmergencyPrompt.pendingOverlay);
                // Clearing the reference after removal keeps the removed overlay from being handed
                // to removeOverlay again through pendingOverlay.
                EmergencyPrompt.pendingOverlay = null;
                if (EmergencyPrompt.shouldRefresh()) {
                    EmergencyPrompt.refresh();
                }
                return;
            }
            case 2: {
                long processingId = snapshot;
                // processingTargets is keyed by the long id. An id with no entry is ignored, and
                // no refresh happens.
                EmergencyPrompt.ProcessingTarget processing = (EmergencyPrompt.ProcessingTarget) EmergencyPrompt.processingTargets.get(processingId);
                if (processing != null) {
                    processing.finished = true;
                    EmergencyPrompt.refresh();
                    EmergencyPrompt.refreshProcessing();
                }
                return;
            }
            case 3: {
                long processingId = snapshot;
                try {
                    for (EmergencyPrompt.ProcessingTarget processing : (Collection<EmergencyPrompt.ProcessingTarget>) EmergencyPrompt.processingTargets.values()) {
                        // A target stays unfinished only while its engine is active and its
                        // package is absent from trackedPackages. In that state, a target already
                        // marked finished has finishProcessing called on its request.
                        if (processing.engine.isActive() && !processing.engine.trackedPackages.contains(processing.packageName)) {
                            if (processing.finished) {
                                processing.engine.finishProcessing(processing.request);
                            }
                            continue;
                        }
                        // This is reached when the engine is inactive or the package is tracked,
                        // so the target is marked finished.
                        processing.finished = true;
                    }
                }
                catch (Exception | LinkageError ignored) {
                    // 检查失败时仍投递后续处理
                }
                // Posting after the try block means mode 4 still runs and clears checkRunning even
                // if the scan threw.
                EmergencyPrompt.mainHandler.post(new EmergencyPromptTask(4, processingId));
                return;
            }
            case 4: {
                long processingId = snapshot;
                // The flag is cleared before the token test, so a check whose token is stale still
                // releases it.
                EmergencyPrompt.checkRunning.set(false);
                if (processingId == EmergencyPrompt.checkToken.get()) {
                    EmergencyPrompt.refresh();
                    EmergencyPrompt.syncState();
                    if (EmergencyPrompt.tracker.lastTime == 0L) {
                        EmergencyPrompt.resetState();
                    }
                }
                if (EmergencyPrompt.shouldRefresh()) {
                    // This runs even when the token is stale: whenever shouldRefresh allows, it
                    // schedules BubbleCleanupTask mode 6 after 250 ms.
                    EmergencyPrompt.mainHandler.postDelayed(new BubbleCleanupTask(6), 250L);
                }
                return;
            }
            case 5: {
                long processingId = snapshot;
                MusicPlaybackService service = MusicPlaybackService.instance;
                // Work happens only when a service instance exists and requests still reports this
                // id as current.
                if (service != null && MusicPlaybackService.requests.isCurrent(processingId)) {
                    service.startFor(processingId);
                }
                return;
            }
            case 6: {
                long processingId = snapshot;
                MusicPlaybackService service = MusicPlaybackService.instance;
                if (service != null && MusicPlaybackService.requests.isCurrent(processingId)) {
                    service.stopFor(processingId);
                }
                return;
            }
            default: {
                PrivilegedManagerClient.finishStatusRequest(snapshot);
                return;
            }
        }
    }
}
