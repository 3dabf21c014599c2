/*
 * Runs one step of the emergency prompt flow for an engine and target id, chosen by kind. Most
 * steps read and write static state on EmergencyPrompt and call into GuardEngine. That state
 * covers the active flag, the active engine, the overlay, the confirm timer, the generation
 * counter and the target maps. Kinds 1 and 2 first check that the target still belongs to this
 * engine or is still valid. Kinds 5 and above all call handleTarget.
 */
package com.garnolio.guard;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EmergencyRunnable implements Runnable {
    public final GuardEngine engine;
    public final long targetId;
    public final int kind;

    /**
     * The two-argument form always builds kind 1, the target-release step.
     */
    public EmergencyRunnable(long j, GuardEngine guardEngine) {
        this.kind = 1;
        this.targetId = j;
        this.engine = guardEngine;
    }

    public EmergencyRunnable(GuardEngine guardEngine, long j, int kind) {
        this.kind = kind;
        this.engine = guardEngine;
        this.targetId = j;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GuardEngine engine = this.engine;
                long targetId = this.targetId;
                // Clears the overlay and timer before marking the prompt active for this engine,
                // then clears state and redraws. A TargetRefreshTask for the target follows one
                // second later.
                EmergencyPrompt.pendingOverlay = null;
                EmergencyPrompt.confirmTimer.value = 0L;
                EmergencyPrompt.active = true;
                EmergencyPrompt.activeEngine = engine;
                EmergencyPrompt.generation.incrementAndGet();
                EmergencyPrompt.clearState();
                EmergencyPrompt.refreshPrompt();
                EmergencyPrompt.promptHandler.postDelayed(new TargetRefreshTask(1, targetId), 1000L);
                return;
            }
            case 1: {
                long targetId = this.targetId;
                GuardEngine engine = this.engine;
                ConcurrentHashMap targets = EmergencyPrompt.processingTargets;
                EmergencyPrompt.ProcessingTarget processingTarget = (EmergencyPrompt.ProcessingTarget) targets.get(targetId);
                // remove with an expected value succeeds only if the id still maps to this same
                // entry, so an entry that was replaced meanwhile is left alone.
                if (processingTarget != null && processingTarget.engine == engine && targets.remove(Long.valueOf(targetId), processingTarget)) {
                    engine.pendingTargets.remove(Long.valueOf(targetId));
                    EmergencyPrompt.generation.incrementAndGet();
                    // With no targets left the prompt returns to idle; otherwise it is redrawn for
                    // the remaining targets.
                    if (!EmergencyPrompt.hasRemainingTargets()) {
                        EmergencyPrompt.active = false;
                        EmergencyPrompt.confirmTimer.value = 0L;
                        EmergencyPrompt.activeEngine = null;
                        EmergencyPrompt.pendingOverlay = null;
                        EmergencyPrompt.setState(EmergencyPrompt.idleState);
                        return;
                    }
                    EmergencyPrompt.refreshPrompt();
                    return;
                }
                return;
            }
            case 2: {
                GuardEngine engine = this.engine;
                long targetId = this.targetId;
                // A target that is no longer valid is dropped from engineTargets, and no overlay
                // is made.
                if (!engine.isTargetStillValid(targetId)) {
                    EmergencyPrompt.engineTargets.remove(engine, Long.valueOf(targetId));
                    return;
                }
                NativePrompt.postToMainThread();
                // An active confirmation is left alone, and no second overlay is opened.
                if (EmergencyPrompt.hasActiveConfirmation()) {
                    return;
                }
                EmergencyPrompt.setState(EmergencyPrompt.confirmState);
                EmergencyPrompt.Overlay overlay = EmergencyPrompt.createOverlay(engine, "紧急求助", "正在确认目标");
                // When no overlay can be created, the message goes out as a notification instead.
                if (overlay == null) {
                    RescueNotification.notifySecurityKind(engine.context, "正在确认求助目标");
                    return;
                }
                // The overlay records the target and the confirming flag before it is shown. Its
                // primary button runs OverlayRunnable, and button 2 runs this class's kind 4,
                // which cancels.
                overlay.targetId = targetId;
                overlay.confirming = true;
                overlay.show();
                overlay.setPrimaryButton("正在确认", new OverlayRunnable(engine, overlay, targetId));
                overlay.addButton(2, new EmergencyRunnable(engine, targetId, 4), "取消");
                EmergencyPrompt.startCapture(engine, overlay, new AtomicReference<>(overlay), new AtomicBoolean(), 0L, "正在确认当前前台和最近的真实霸屏来源。", Long.MAX_VALUE);
                return;
            }
            case 3: {
                GuardEngine engine = this.engine;
                long targetId = this.targetId;
                engine.clearPending();
                engine.startConfirmation(targetId);
                return;
            }
            case 4: {
                GuardEngine engine = this.engine;
                long targetId = this.targetId;
                engine.cancelConfirmation(targetId);
                return;
            }
            case 5:
                this.engine.handleTarget(this.targetId);
                return;
            case 6:
                this.engine.handleTarget(this.targetId);
                return;
            default:
                this.engine.handleTarget(this.targetId);
                return;
        }
    }
}
