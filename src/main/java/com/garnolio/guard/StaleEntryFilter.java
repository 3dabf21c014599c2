/*
 * Tests map entries whose values are retry states against the engine. test returns true only when
 * the entry's window does not cover windowTime and its key is neither an active target nor has a
 * pending operation.
 */
package com.garnolio.guard;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Pencere içinde olmayan, etkin ya da bekleyen hedeflerde de bulunmayan girdileri seçen predicate.
 */
public final class StaleEntryFilter implements Predicate {

    public final GuardEngine engine;

    public final long windowTime;

    public StaleEntryFilter(long windowTime, GuardEngine engine) {
        this.engine = engine;
        this.windowTime = windowTime;
    }

    @Override
    public final boolean test(Object entryObj) {
        Map.Entry entry = (Map.Entry) entryObj;
        // An entry still inside its window is kept without consulting the engine's sets.
        if (((VerifiedWindowRetryState) entry.getValue()).isWithinWindow(windowTime))
            return false;

        GuardEngine guard = this.engine;
        if (guard.activeTargets.contains(entry.getKey()))
            return false;

        if (guard.pendingOperations.containsKey(entry.getKey()))
            return false;

        return true;
    }
}
