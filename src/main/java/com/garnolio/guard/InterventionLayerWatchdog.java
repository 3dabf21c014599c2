/*
 * Plain watchdog state with no logic of its own; both timestamps start at -1, meaning not yet
 * recorded.
 */
package com.garnolio.guard;

final class InterventionLayerWatchdog {

    /** -1 表示尚未记录。 */
    public long startedAt = -1L;
    public long lastHeartbeat = -1L;
    public boolean armed;

    public InterventionLayerWatchdog() {}
}
