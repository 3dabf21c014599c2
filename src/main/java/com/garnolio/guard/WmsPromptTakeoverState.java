/*
 * Counts consecutive sightings of a visible prompt and reports true once 4 sightings arrive each
 * within 1.5 s of the previous one, or once the run spans 3 s; a hidden prompt resets the count.
 */
package com.garnolio.guard;

final class WmsPromptTakeoverState {
    private static final int THRESHOLD = 4;
    private static final long MAX_INTERVAL = 1500;
    private static final long MAX_DURATION = 3000;

    public int count;
    public long firstTime = -1;
    public long lastTime = -1;

    public final synchronized boolean recordPrompt(long now, boolean promptVisible) {
        if (now < 0) return false;
        if (!promptVisible) { reset(); return false; }
        // A gap over 1500 ms, or time moving backwards, starts a new run at count 1. Sightings at
        // 0, 500, 1000 and 1500 ms return true on the fourth.
        if (firstTime < 0 || lastTime < 0
                || now < lastTime || now - lastTime > MAX_INTERVAL) {
            count = 1;
            firstTime = now;
            lastTime = now;
            return false;
        }
        count++;
        lastTime = now;
        return count >= THRESHOLD || now - firstTime >= MAX_DURATION;
    }

    public final synchronized void reset() {
        count = 0;
        firstTime = -1;
        lastTime = -1;
    }
}
