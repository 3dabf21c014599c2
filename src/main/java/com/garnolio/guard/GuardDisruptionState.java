/*
 * Holds a disruption flag and level; only the level getter is synchronized.
 */
package com.garnolio.guard;

final class GuardDisruptionState {
    public boolean disrupted;
    public int disruptionLevel;

    public GuardDisruptionState() { }

    public synchronized int getDisruptionLevel() { return disruptionLevel; }

}
