/*
 * Shows text in an emergency prompt overlay, and both modes do the same thing. When the decision
 * has a deadline, it posts a Countdown carrying the state's active value, the deadline and the
 * text instead of setting the message directly.
 */
package com.garnolio.guard;

public final class OverlayTextRunnable implements Runnable {
    public final int mode;
    public final EmergencyPrompt.Decision decision;
    public final EmergencyPrompt.Overlay overlay;
    public final String text;

    public OverlayTextRunnable(
            EmergencyPrompt.Decision decision, EmergencyPrompt.Overlay overlay, String text, int mode) {
        this.mode = mode;
        this.decision = decision;
        this.overlay = overlay;
        this.text = text;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                var active = decision.state.active;
                var deadline = decision.deadline;
                // Long.MAX_VALUE means there is no deadline to count down to.
                if (deadline == Long.MAX_VALUE) overlay.message.setText(text);
                else overlay.panel.post(new EmergencyPrompt.Overlay.Countdown(overlay, active, deadline, text));
                break;
            }
            default: {
                var active = decision.state.active;
                var deadline = decision.deadline;
                if (deadline == Long.MAX_VALUE) overlay.message.setText(text);
                else overlay.panel.post(new EmergencyPrompt.Overlay.Countdown(overlay, active, deadline, text));
                break;
            }
        }
    }
}
