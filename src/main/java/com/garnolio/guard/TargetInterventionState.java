package com.garnolio.guard;

final class TargetInterventionState {
    public boolean active;
    public int level;
    public long since;
    public boolean pending;
    /**
     * Long.MIN_VALUE is below every other long, so any recorded value compares later.
     */
    public long lastSeen = Long.MIN_VALUE;

    // TargetInterventionState 的 active 访问需要同步
    public synchronized boolean getActive() { return active; }

    // TargetInterventionState 的 since 访问需要同步
    public synchronized long getSince() { return since; }
}
