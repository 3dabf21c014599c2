package com.garnolio.guard;

/**
 * Work retried later, chosen by kind. Kind 3: a freeze notice that found a prompt or decision
 * open; the holder's first slot is the notice task itself (GuardDispatchTask 0), which is posted
 * to the main thread again and re-checks, deferring once more while the prompt is still open.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 3) {
            Runnable self = ((Runnable[]) target)[0];
            if (self != null) EmergencyPrompt.mainHandler.post(self);
        }
    }
}
