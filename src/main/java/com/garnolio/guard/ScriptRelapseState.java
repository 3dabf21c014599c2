/*
 * Tracks relapses for a script under this object's lock. The count is clamped to 0 through 4, and
 * a relapse counts only while armed and confirmed. Counting disarms the state, so each arming
 * allows at most one count.
 */
package com.garnolio.guard;

final class ScriptRelapseState {
    public int relapseCount;
    public boolean armed;

    public ScriptRelapseState(int relapseCount, boolean armed) {
        // Out-of-range input is clamped: -3 becomes 0 and 9 becomes 4.
        this.relapseCount = Math.max(0, Math.min(4, relapseCount));
        this.armed = armed;
    }

    public final synchronized boolean isArmed() { return armed; }

    public final synchronized void setArmed(boolean value) { armed = value; }

    public final synchronized int getRelapseCount() { return relapseCount; }

    /** Counts a confirmed relapse (at most 4) only while armed, then disarms. */
    public final synchronized void recordRelapse(boolean confirmed) {
        // An unconfirmed report leaves both the count and the armed flag unchanged.
        if (!armed || !confirmed) return;
        relapseCount = Math.min(4, relapseCount + 1);
        armed = false;
    }
}
