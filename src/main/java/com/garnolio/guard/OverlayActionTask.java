/*
 * Performs one step on an EmergencyPrompt overlay chosen by the action code. Codes 0 and 2 remove
 * the overlay. Code 1 removes it unless it is the pending overlay, and clears the current
 * reference if it points here. Any other code reapplies the overlay's layout.
 */
package com.garnolio.guard;

// EmergencyPrompt 覆盖层的移除与布局刷新任务
public final class OverlayActionTask implements Runnable {
    public final int action;
    public final EmergencyPrompt.Overlay overlay;

    public OverlayActionTask(final EmergencyPrompt.Overlay overlay, final int action) {
        this.action = action;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> EmergencyPrompt.removeOverlay(overlay);
            case 1 -> {
                // The pending overlay is kept, but current is still cleared if it refers to this
                // overlay.
                if (overlay != EmergencyPrompt.pending) {
                    EmergencyPrompt.removeOverlay(overlay);
                }
                if (EmergencyPrompt.current == overlay) {
                    EmergencyPrompt.current = null;
                }
            }
            case 2 -> EmergencyPrompt.removeOverlay(overlay);
            default -> {
                // Layout is updated only for an overlay marked shown that is still attached, and a
                // RuntimeException from the window manager is swallowed.
                if (overlay.shown && overlay.view.isAttachedToWindow()) {
                    try {
                        overlay.windowManager.updateViewLayout(overlay.view, overlay.layoutParams);
                    } catch (final RuntimeException ignored) {
                    }
                }
            }
        }
    }
}
