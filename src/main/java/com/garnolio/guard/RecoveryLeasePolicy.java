/*
 * A pure freshness check used by RecoveryLease, in which every condition must hold. The boot count
 * must be known and equal to the lease's, and the heartbeat must be no later than now and under
 * 120,000 ms old; for example, a gap of exactly 120,000 ms fails.
 */
package com.garnolio.guard;

/**
 * 租约须在同一次开机内，且心跳距今不足 120 秒。
 */
abstract class RecoveryLeasePolicy {
    public static boolean isLeaseFresh(boolean wanted, String credential, int leaseBootCount, int currentBootCount,
            long lastHeartbeat, long now) {
        return wanted
                && credential != null && credential.matches("[a-f0-9]{32}")
                && currentBootCount >= 0
                && leaseBootCount == currentBootCount
                && lastHeartbeat >= 0
                && now >= lastHeartbeat
                && now - lastHeartbeat < 120_000L;
    }
}
