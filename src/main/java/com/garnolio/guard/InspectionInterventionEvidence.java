/*
 * Tracks, for each context key, how many interventions are open and when the following cooldown
 * ends. beginIntervention increments the count. endIntervention decrements it and starts a 3 s
 * cooldown. recordIntervention only sets the cooldown. isSuppressed holds while any intervention
 * is open or the cooldown is still running. entryFor lazily drops idle, expired entries and caps
 * the map at 256 keys.
 */
package com.garnolio.guard;

import java.util.HashMap;

/** 按前台上下文记录进行中的介入次数与随后的冷却截止时间。 */
final class InspectionInterventionEvidence {
    /**
     * Example: endIntervention at now=10_000 sets until to 13_000. With count 0, isSuppressed is
     * true at 12_999 and false at 13_000.
     */
    private static final long WINDOW_MS = 3_000;

    public static final class Entry {
        public long until;
        public int count;
    }

    public final HashMap<String, Entry> entries = new HashMap<>();

    public synchronized void beginIntervention(long now, String context) {
        Entry entry = entryFor(now, context);
        if (entry != null) {
            entry.count++;
        }
    }

    public synchronized boolean isSuppressed(long now, String context) {
        Entry entry = entries.get(context);
        // A negative time is never suppressed, and neither is a context that has no entry.
        return entry != null && now >= 0 && (entry.count > 0 || now < entry.until);
    }

    /** 空上下文、@global 或负时间返回 null；条目数达到上限时不再新建。 */
    public Entry entryFor(long now, String context) {
        if (context == null || context.isEmpty() || "@global".equals(context) || now < 0) return null;
        // Pruning on each lookup removes entries that have no open intervention and whose cooldown
        // has passed, so only live entries count toward the cap.
        entries.entrySet().removeIf(entry -> entry.getValue().count == 0 && now >= entry.getValue().until);
        Entry entry = entries.get(context);
        if (entry == null) {
            // Once 256 keys are live, a new context gets null, and begin or record calls for it
            // change nothing.
            if (entries.size() >= 256) return null;
            entry = new Entry();
            entries.put(context, entry);
        }
        return entry;
    }

    public synchronized void endIntervention(long now, String context) {
        Entry entry = entries.get(context);
        // An end call for a context with no entry, for example one never begun or already pruned,
        // creates nothing and does nothing.
        if (entry == null) {
            return;
        }
        // Clamped at zero, so extra end calls cannot drive the count negative.
        entry.count = Math.max(0, entry.count - 1);
        entry.until = now + WINDOW_MS;
    }

    public synchronized void recordIntervention(long now, String context) {
        Entry entry = entryFor(now, context);
        if (entry != null) {
            entry.until = now + WINDOW_MS;
        }
    }
}
