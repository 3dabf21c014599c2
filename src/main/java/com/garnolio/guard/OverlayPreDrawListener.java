/*
 * One-shot pre-draw hook: on the overlay's first frame it unregisters itself and posts a
 * FinishPromptTask with the overlay, decision, captured deadline value and task to the main
 * handler.
 */
package com.garnolio.guard;

import android.view.ViewTreeObserver;

class OverlayPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final EmergencyPrompt.Overlay overlay;
    public final EmergencyPrompt.Decision decision;
    public final long deadline;
    public final Runnable task;

    public OverlayPreDrawListener(
            EmergencyPrompt.Overlay overlay,
            EmergencyPrompt.Decision decision,
            long deadline,
            Runnable task
    ) {
        this.overlay = overlay;
        this.decision = decision;
        this.deadline = deadline;
        this.task = task;
    }

    @Override
    public final boolean onPreDraw() {
        EmergencyPrompt.Overlay overlay = this.overlay;
        // Removed first, so later frames post nothing more.
        overlay.root.getViewTreeObserver().removeOnPreDrawListener(this);
        EmergencyPrompt.mainHandler.post(new FinishPromptTask(overlay, decision, deadline, task));
        return true;
    }
}
