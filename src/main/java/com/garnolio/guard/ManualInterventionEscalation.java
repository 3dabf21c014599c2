/*
 * Turns timed taps into escalation actions returned as a bit mask: a tap within 1.5 s of the last
 * counted tap is ignored, the prompt flag fires once on the second counted tap or on a counted tap
 * at least 1.5 s after firstTapMillis, and PAUSE_MACRO fires once on the fifth counted tap. State
 * can be rebuilt from a five-long array, and a clock that moves backwards resets the recorded
 * times.
 */
package com.garnolio.guard;

final class ManualInterventionEscalation {
    static final int NONE = 0;
    static final int WAIT_FOR_PROMPT = 1 << 0;
    static final int PAUSE_MACRO = 1 << 1;

    public long firstTapMillis;

    public long lastTapMillis;

    public int tapCount;

    public boolean doubleTapPrompted;

    public boolean escalated;

    public ManualInterventionEscalation() {
        this.firstTapMillis = -1L;
        this.lastTapMillis = -1L;
    }

    /**
     * Array layout is first tap time, last tap time, count clamped to 0 through 5, prompted flag
     * and escalated flag, with 1 meaning true; any other length leaves the fresh state, and
     * negative times become -1.
     */
    public ManualInterventionEscalation(long[] state) {
        this.firstTapMillis = -1L;
        this.lastTapMillis = -1L;
        if (state.length != 5) {
            return;
        }
        firstTapMillis = state[0] >= 0L ? state[0] : -1L;
        lastTapMillis = state[1] >= 0L ? state[1] : -1L;
        tapCount = (int) Math.max(0L, Math.min(5L, state[2]));
        doubleTapPrompted = state[3] == 1L;
        escalated = state[4] == 1L;
    }

    public final synchronized boolean isTracking() {
        return tapCount > 0 || firstTapMillis >= 0L;
    }

    /**
     * Example with fresh state: taps at 0, 1000 and 2000 ms count the first, ignore the second as
     * under 1500 ms after 0, and count the third, whose count of 2 returns WAIT_FOR_PROMPT.
     * Negative times return NONE without changing state.
     */
    public final synchronized int registerTap(long now) {
        if (now < 0L) {
            return NONE;
        }
        expireWindows(now);
        if (lastTapMillis >= 0L && now - lastTapMillis < 1_500L) {
            return NONE;
        }
        tapCount = Math.min(5, tapCount + 1);
        lastTapMillis = now;
        int actions = NONE;
        if (!doubleTapPrompted && tapCount >= 2) {
            doubleTapPrompted = true;
            actions |= WAIT_FOR_PROMPT;
        }
        if (!doubleTapPrompted && firstTapMillis >= 0L && now - firstTapMillis >= 1_500L) {
            doubleTapPrompted = true;
            actions |= WAIT_FOR_PROMPT;
        }
        if (!escalated && tapCount >= 5) {
            escalated = true;
            actions |= PAUSE_MACRO;
        }
        return actions;
    }

    /** 时钟回拨时重置已记录的时间点。 */
    public final void expireWindows(long now) {
        // Not synchronized itself, so calls need the lock that registerTap already holds; when now
        // is earlier than a recorded time, a set first time becomes 0 and the last time is
        // cleared, so the next tap cannot be suppressed.
        if ((lastTapMillis >= 0L && now < lastTapMillis) || (firstTapMillis >= 0L && now < firstTapMillis)) {
            firstTapMillis = firstTapMillis >= 0L ? 0L : -1L;
            lastTapMillis = -1L;
        }
    }
}
