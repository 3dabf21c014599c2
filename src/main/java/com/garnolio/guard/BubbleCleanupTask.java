package com.garnolio.guard;

/**
 * Main-thread follow-up work chosen by index. 13 dismisses the threat prompts that must give way
 * to an emergency prompt; 14 and 15 refresh the keep-alive overlay after a prompt opened or closed
 * or its switch changed; 17 and 19 show the next pending antivirus threat.
 */
public final class BubbleCleanupTask implements Runnable {
    public final int index;

    public BubbleCleanupTask(int index) {
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 13: {
                // Copied first: dismissing runs the dismiss listener, which removes the entry.
                for (NativePrompt.Handle handle : new java.util.ArrayList<>(NativePrompt.handles.values())) {
                    if (handle.dialog.isShowing() && NativePrompt.isThreatMessage(handle.key)) handle.dismiss();
                }
                break;
            }
            case 14:
            case 15: {
                // showOverlay detaches the window while dialogSwitchRequest is set.
                RuntimeOverlay overlay = RuntimeOverlay.instance;
                if (overlay != null) overlay.showOverlay();
                break;
            }
            case 17:
                // The delayed retry of scheduleRetry: allow the next one, then try again.
                TrendAntivirusEngine.retryScheduled = false;
                TrendAntivirusEngine.showNextThreat();
                break;
            case 19:
                // A threat prompt closed; the next pending threat may be shown.
                TrendAntivirusEngine.promptShowing = false;
                TrendAntivirusEngine.showNextThreat();
                break;
            default:
                break;
        }
    }
}
