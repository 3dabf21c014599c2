package com.garnolio.guard;

final class FrozenWindowState {
    public long windowStart;
    public long windowEnd;

    public FrozenWindowState() {
        reset();
    }

    /**
     * Uses -1 to mark both bounds as unset; the constructor calls this too.
     */
    public synchronized void reset() {
        windowStart = -1L;
        windowEnd = -1L;
    }
}
