/*
 * Tracks a 90-second recovery deadline for each epoch. arm starts a new epoch and clears
 * observedAt when the policy is first armed, when the token changes, or when observed is true;
 * otherwise it only pushes the deadline out. isWithinDeadline lets a caller holding an epoch check
 * that the epoch is still current and has not expired. Both methods synchronize on the instance.
 */
package com.garnolio.guard;

final class RecoveryWatchdogPolicy {
    public boolean armed;
    public String token = "";
    public long epoch;
    public long deadline;
    public long observedAt;

    public RecoveryWatchdogPolicy() {}

    public final synchronized void arm(String recoveryToken, boolean observed, long now) {
        // An invalid token is rejected before any state changes, so the policy is left as it was.
        if (recoveryToken == null || !recoveryToken.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("恢复 token 无效");
        }
        if (!armed || !token.equals(recoveryToken) || observed) {
            epoch++;
            observedAt = 0;
        }
        token = recoveryToken;
        armed = true;
        deadline = now + 90_000L;
    }

    public final synchronized boolean isWithinDeadline(long expectedEpoch, long now) {
        return armed && epoch == expectedEpoch && now < deadline;
    }
}
