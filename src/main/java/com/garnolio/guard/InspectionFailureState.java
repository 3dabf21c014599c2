/*
 * Holds per-key failure records in a mutable map, a Result value that pairs a remaining count with
 * a blocked flag, and a step that evicts the record whose lastFailure is earliest. Nothing here
 * updates or reads the record fields except eviction; callers set them and decide when to evict.
 * No method or field is synchronized.
 */
package com.garnolio.guard;

import java.util.HashMap;
import java.util.Map;

final class InspectionFailureState {
    public final HashMap<String, Entry> entries = new HashMap<>();

    public static final class Result {
        public final boolean blocked;
        public final int remaining;
        public Result(int remaining, boolean blocked) { this.blocked = blocked; this.remaining = remaining; }
    }

    public static final class Entry {
        public int failures;
        public long windowStart;
        public long suspendedUntil;
        public long lastFailure;
        public boolean collapsed;
    }

    /** 移除 lastFailure 最早的条目。 */
    public void evictOldestEntry() {
        // A strict less-than comparison keeps the first minimum found, and HashMap iteration order
        // decides which entry that is among ties.
        String oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<String, Entry> candidate : entries.entrySet()) {
            Entry fallback = candidate.getValue();
            if (fallback.lastFailure < oldestTime) {
                oldestTime = fallback.lastFailure;
                oldest = candidate.getKey();
            }
        }
        // On an empty map nothing is removed. oldest also stays null when every entry has
        // lastFailure equal to Long.MAX_VALUE.
        if (oldest != null) entries.remove(oldest);
    }
}
