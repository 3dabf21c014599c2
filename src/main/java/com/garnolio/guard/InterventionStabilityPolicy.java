/*
 * Tracks how long a precondition has held without a break. The first ready call stores now; later
 * ready calls keep that time. A not-ready call clears active and sets activeSince to 0, while
 * reset sets it to -1.
 */
package com.garnolio.guard;

final class InterventionStabilityPolicy {
    /** 前置条件是否持续满足。 */
    public boolean active;
    /** 前置条件开始持续满足的时刻。 */
    public long activeSince = -1L;

    public InterventionStabilityPolicy() {}

    public final synchronized void updateState(long now, boolean preconditionsReady) {
        if (now < 0L) {
            throw new IllegalArgumentException("时间戳无效");
        }
        if (!preconditionsReady) {
            active = false;
            activeSince = 0L;
            return;
        }
        // Only the change from inactive to active records now, so ready calls at 100 and then 250
        // leave activeSince at 100.
        if (!active) {
            active = true;
            activeSince = now;
        }
    }

    public final synchronized void reset() {
        active = false;
        activeSince = -1L;
    }
}
