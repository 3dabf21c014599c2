/*
 * Tracks a start generation under the instance lock. begin claims the current round and raises the
 * generation only when no claim is held, so repeated begin calls share one number. advance moves
 * to a new generation and clears both the claim and the active flag. isCurrent lets a holder check
 * that its generation is still the claimed one.
 */
package com.garnolio.guard;

final class ProtectionStartState {
    public long generation;
    public boolean claimed;
    public boolean active;

    public ProtectionStartState() {}

    public final synchronized void advance() {
        generation++;
        claimed = false;
        active = false;
    }

    public final synchronized boolean isCurrent(long expectedGeneration) {
        return claimed && generation == expectedGeneration;
    }

    public final synchronized long getGeneration() {
        return generation;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized long begin() {
        if (!claimed) generation++;
        claimed = true;
        active = true;
        return generation;
    }
}
