/*
 * Runs one of four jobs chosen by kind, with first, second and time read differently per job. Kind
 * 0 finishes an emergency decision and applies its generation. Kind 1 checks that an emergency
 * overlay is still on screen and asks the accessibility service for a snapshot of it. Kind 2 fires
 * a decision timer unless it was rescheduled, and other kinds resolve a music stream URL and post
 * the outcome to the playback main handler.
 */
package com.garnolio.guard;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;

/**
 * Runnable whose work is selected by kind.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final long time;

    /**
     * Fixes kind to 2, storing the decision, the deadline its timer must still hold, and the
     * action to run on expiry.
     */
    public MultiTaskRunnable(EmergencyPrompt.Decision decision, long deadline, Runnable permanent) {
        this.kind = 2;
        this.first = decision;
        this.time = deadline;
        this.second = permanent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) first;
                GuardEngine engine = (GuardEngine) second;
                long generation = time;
                decision.finish(true);
                // The generation is applied on this thread before the engine task for the same
                // generation is queued.
                engine.applyDecision(generation);
                engine.executor.execute(new EngineTask(engine, generation, 3));
                break;
            }
            case 1: {
                EmergencyPrompt.Overlay overlay = (EmergencyPrompt.Overlay) first;
                EmergencyAccessibilityService service = (EmergencyAccessibilityService) second;
                long windowGeneration = time;
                // A replaced or hidden overlay, or a changed service instance, makes this check
                // stale, so it is abandoned.
                if (EmergencyPrompt.currentOverlay != overlay || !overlay.showing || EmergencyAccessibilityService.instance != service) {
                    EmergencyPrompt.abandonWindowCheck(windowGeneration);
                    break;
                }
                EmergencyPrompt.lastWindowCheck = SystemClock.elapsedRealtime();
                final long invalidationGeneration = overlay.generation;
                // Scheduled before inspection, so the follow-up task for this window generation
                // runs after 1500 ms even when the inspection below abandons.
                EmergencyPrompt.handler.postDelayed(
                        new EmergencyPromptTask(0, windowGeneration),
                        1500L
                );
                try {
                    final Rect globalBounds = new Rect();
                    int capturedWindowId;
                    AccessibilityNodeInfo inspected = overlay.rootView.createAccessibilityNodeInfo();
                    try {
                        capturedWindowId = inspected.getWindowId();
                    } finally {
                        // The node info is recycled even if reading its window id throws.
                        inspected.recycle();
                    }
                    if (capturedWindowId < 0 || !overlay.contentView.getGlobalVisibleRect(globalBounds)) {
                        EmergencyPrompt.abandonWindowCheck(windowGeneration);
                        break;
                    }
                    GuardEngine engine = EmergencyPrompt.engine;
                    PromptSnapshotConsumer consumer = new PromptSnapshotConsumer(windowGeneration, overlay, invalidationGeneration, engine, service);
                    Handler handler = service.promptHandler;
                    EmergencyAccessibilityService.PromptLayerSnapshot unknownSnapshot = new EmergencyAccessibilityService.PromptLayerSnapshot(
                        false,
                        Collections.emptyList(),
                        -1,
                        SystemClock.elapsedRealtime()
                    );
                    // With no handler, empty bounds or a rejected post, the consumer receives the
                    // unknown snapshot built above at once on this thread, so the check still
                    // completes.
                    if (handler == null || capturedWindowId < 0 || globalBounds.isEmpty() || !handler.post(new UiActionTask(service, capturedWindowId, new Rect(globalBounds), consumer))) {
                        consumer.accept(unknownSnapshot);
                    }
                } catch (RuntimeException inspectionFailure) {
                    // Any runtime failure during inspection abandons the check for this window
                    // generation.
                    EmergencyPrompt.abandonWindowCheck(windowGeneration);
                }
                break;
            }
            case 2:
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) first;
                long deadline = time;
                Runnable permanent = (Runnable) second;
                boolean expired;
                synchronized (decision.timer) {
                    // The deadline comparison under the timer lock ignores a timer rescheduled
                    // since this task was posted; permanent then runs outside the lock.
                    expired = decision.timer.deadline == deadline && decision.timer.tryFire();
                }
                if (expired) permanent.run();
                break;
            default: {
                MusicPlaybackService service = (MusicPlaybackService) first;
                MusicTrack track = (MusicTrack) second;
                long requestVersion = time;
                Handler handler = MusicPlaybackService.mainHandler;
                // Resolves the stream URL here, then hands the result to the service handler.
                try {
                    String streamUrl = MusicApiClient.resolveStreamUrl(track);
                    // A URL rejected by the policy is handled like any other resolution failure
                    // and reported through PlaybackNoticeTask.
                    if (!MusicPlaybackPolicy.isTrustedMusicUrl(streamUrl)) {
                        throw new IllegalArgumentException("播放资源不是受支持的 HTTPS 音乐资源");
                    }
                    // An interrupted thread posts nothing, neither playback nor a notice.
                    if (!Thread.currentThread().isInterrupted()) {
                        handler.post(new MultiStepTask(service, requestVersion, track, streamUrl, 5));
                    }
                } catch (Exception ignored) {
                    handler.post(new PlaybackNoticeTask(service, requestVersion, 1));
                }
                break;
            }
        }
    }

    public MultiTaskRunnable(Object first, Object second, long time, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.time = time;
    }
}
