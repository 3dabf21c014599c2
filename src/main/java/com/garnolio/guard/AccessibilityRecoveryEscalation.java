package com.garnolio.guard;

final class AccessibilityRecoveryEscalation {
    public String key = "";
    public long lastSeen;
    public long pendingAt;
    public int count;
    public boolean armed;
    public boolean escalated;

    public synchronized void reset() {
        key = "";
        lastSeen = 0L;
        pendingAt = 0L;
        count = 0;
        armed = false;
        escalated = false;
    }

    // Expired when the clock went backwards or more than two minutes passed since the last record.
    public boolean isExpired(long now) {
        return now < lastSeen || now - lastSeen > 120000L;
    }

    public synchronized void record(long now, String recoveryKey) {
        // A different key or a stale record discards the old state, so count starts over for each
        // new key.
        if (!recoveryKey.equals(key) || isExpired(now)) {
            reset();
            key = recoveryKey;
        }
        lastSeen = now;
    }

    public synchronized void clearFor(String recoveryKey) {
        // Clears only keys of the form recoveryKey followed by '|'; an exact match does not reset.
        if (key.startsWith(recoveryKey + "|")) {
            reset();
        }
    }

    // Returns the key once for an armed recovery seen more than three times, else an empty string.
    public synchronized String escalate(long now) {
        // Any pending escalation is cancelled on every call, whatever the outcome.
        pendingAt = 0L;
        if (key.isEmpty() || isExpired(now)) {
            reset();
            return "";
        }
        if (!armed || escalated) {
            return "";
        }
        armed = false;
        if (count <= 3) {
            return "";
        }
        escalated = true;
        return key;
    }
}
