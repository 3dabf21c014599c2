/*
 * Tracks a run of taps against a sliding time window. start clears the tap counters, timestamps
 * and pending map, then sets a deadline one window after the first tap. countTap decides whether a
 * new tap extends the current streak. reset clears everything, including the deadline. The
 * counters and timestamps are public fields shared with callers, and only reset is synchronized.
 */
package com.garnolio.guard;

import java.util.HashMap;
import java.util.HashSet;

final class ManualShortcutPreview {
    public final HashSet seenKeys = new HashSet();
    public final HashMap pendingByKey = new HashMap();
    public int threshold = 3;
    public long windowMillis = 600L;
    public long holdMillis = 3000L;
    public int streakCount;
    public int recentCount;
    public int count;
    public long previousTapTime;
    public long lastTapTime;
    public long firstTapTime;
    public long deadline;

    public ManualShortcutPreview() {
    }

    public final void start(long firstTap, String key) {
        this.count = 0;
        this.recentCount = 0;
        this.streakCount = 0;
        this.previousTapTime = 0L;
        this.lastTapTime = 0L;
        this.firstTapTime = 0L;
        this.pendingByKey.clear();
        // With the default 600 ms window, a first tap at 1000 gives a deadline of 1600.
        this.deadline = firstTap + this.windowMillis;
    }

    // Extends the streak when the tap follows the previous one within the window, otherwise starts over at 1.
    public final int countTap(int currentStreak, long previousTap, long currentTap) {
        // Example with the 600 ms window: a streak of 2 with the previous tap at 1000 and the
        // current one at 1500 gives 3. At 1700 the gap of 700 exceeds the window, so the result is
        // 1, as it also is for a non-positive streak or a tap earlier than the previous one.
        return (currentStreak <= 0 || currentTap < previousTap || currentTap - previousTap > this.windowMillis)
                ? 1 : currentStreak + 1;
    }

    public final synchronized void reset() {
        this.pendingByKey.clear();
        this.count = 0;
        this.recentCount = 0;
        this.streakCount = 0;
        this.previousTapTime = 0L;
        this.lastTapTime = 0L;
        this.firstTapTime = 0L;
        // Unlike start, which sets a fresh deadline, reset zeroes it.
        this.deadline = 0L;
    }
}
