/*
 * Defers one of two overlay actions, picked by which constructor was used. Mode 0 sets the overlay
 * state to 0 only if the given overlay is still the current one for the same engine and stamp and
 * is attached and active, so a stale task does nothing. Mode 1 shows a bubble prompt for the
 * engine, handing the overlay over in a new AtomicReference together with the stamp.
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicReference;

public final class OverlayRunnable implements Runnable {
    public final int mode;
    public final EmergencyPrompt.Overlay overlay;
    public final GuardEngine engine;
    public final long stamp;

    /**
     * Overlay first selects mode 0; the engine-first constructor below selects mode 1, so argument
     * order alone tells them apart.
     */
    public OverlayRunnable(EmergencyPrompt.Overlay overlay, GuardEngine engine, long stamp) {
        this.mode = 0;
        this.overlay = overlay;
        this.engine = engine;
        this.stamp = stamp;
    }

    public OverlayRunnable(GuardEngine engine, EmergencyPrompt.Overlay overlay, long stamp) {
        this.mode = 1;
        this.engine = engine;
        this.overlay = overlay;
        this.stamp = stamp;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                EmergencyPrompt.Overlay overlay = this.overlay;
                GuardEngine engine = this.engine;
                long stamp = this.stamp;
                EmergencyPrompt.Overlay current = EmergencyPrompt.currentOverlay;
                // Act only if the same overlay is still shown for this engine and stamp.
                if ((current == overlay) && (EmergencyPrompt.currentEngine == engine) && (current != null)
                        && (current.stamp == stamp) && current.attached && current.active) {
                    EmergencyPrompt.Overlay.setState(current, 0);
                }
                return;
            }
            default: {
                GuardEngine engine = this.engine;
                EmergencyPrompt.Overlay overlay = this.overlay;
                long stamp = this.stamp;
                EmergencyPrompt.showPrompt(engine, "bubble", null, new AtomicReference<>(overlay), stamp);
                return;
            }
        }
    }
}
