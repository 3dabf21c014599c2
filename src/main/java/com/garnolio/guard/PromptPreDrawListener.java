/*
 * One-shot pre-draw hook for engine prompts: on the first frame it unregisters itself and posts a
 * FinishPromptTask (mode 2) carrying the engine, deadline value, claimed flag and task to the main
 * handler.
 */
package com.garnolio.guard;

import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicBoolean;

class PromptPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final EmergencyPrompt.Overlay overlay;
    public final GuardEngine engine;
    public final long deadline;
    public final AtomicBoolean claimed;
    public final ActionRunnable task;

    public PromptPreDrawListener(
            EmergencyPrompt.Overlay overlay,
            GuardEngine engine,
            long deadline,
            AtomicBoolean claimed,
            ActionRunnable task
    ) {
        this.overlay = overlay;
        this.engine = engine;
        this.deadline = deadline;
        this.claimed = claimed;
        this.task = task;
    }

    @Override
    public final boolean onPreDraw() {
        // Unregistering first keeps later redraws from posting the task again.
        overlay.root.getViewTreeObserver().removeOnPreDrawListener(this);
        EmergencyPrompt.mainHandler.post(new FinishPromptTask(engine, deadline, claimed, task, 2));
        return true;
    }
}
