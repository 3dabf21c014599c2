/*
 * Spacing and backoff state for accessibility repair attempts, guarded by synchronized methods. A
 * caller takes a generation from tryAcquire, performs the attempt, then reports it through
 * onResult with that generation. Because reset increments the generation, results from attempts
 * started before a reset are ignored.
 */
package com.garnolio.guard;

final class AccessibilityRepairFailures {
    public long lastAttempt = -800L;
    public long blockedUntil;
    public int failureCount;
    public long generation;
    public String lastKey = "";
    public boolean active;

    // Returns the current generation, or -1 while backing off or when called again within 800 ms.
    public synchronized long tryAcquire(long now, String key) {
        if (blockedUntil > 0L) {
            if (now < blockedUntil) return -1L;
            blockedUntil = 0L;
            // Leaving a backoff counts as one more failure, capped at 3.
            failureCount = Math.min(3, failureCount + 1);
        }
        if (now - lastAttempt < 800L) return -1L;
        if (lastKey.isEmpty() && key != null) {
            lastKey = key;
        }
        lastAttempt = now;
        return generation;
    }

    public synchronized void reset() {
        ++generation;
        failureCount = 0;
        blockedUntil = 0L;
        // Starting at -800 lets the next tryAcquire pass the 800 ms spacing check even when now is
        // 0.
        lastAttempt = -800L;
        lastKey = "";
        active = false;
    }

    public synchronized void onResult(long expectedGeneration, long now, boolean success, boolean terminalConfiguration) {
        if (expectedGeneration != generation) return;
        if (success) {
            reset();
        } else if (terminalConfiguration) {
            // A terminal configuration failure blocks attempts for five seconds; for example, a
            // failure at now 10000 blocks them until 15000.
            blockedUntil = now + 5000L;
        } else {
            failureCount = Math.min(3, failureCount + 1);
        }
    }
}
