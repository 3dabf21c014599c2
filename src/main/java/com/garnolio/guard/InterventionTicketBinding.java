/*
 * Binds positive prompt IDs to a package name and signing identity, and refuses to reuse an ID
 * after it is revoked. entries holds both live and revoked bindings, and consumedIds holds revoked
 * IDs. canBind, matches and bind reject any ID at or below floor. bind and revoke call trim, which
 * raises floor and drops the lowest IDs until the two sets together hold at most 256.
 */
package com.garnolio.guard;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 票据编号与目标身份的绑定；低于或等于水位的编号不能再绑定。
 */
final class InterventionTicketBinding {
    /** 最多保留的活动状态数量，超过后推进水位以换取有界内存。 */
    private static final int MAX_STATES = 256;
    /** 编号 → 绑定的身份。 */
    public final TreeMap<Long, Entry> entries = new TreeMap<>();
    /** 已撤销的编号，不能再绑定。 */
    public final TreeSet<Long> consumedIds = new TreeSet<>();
    /** 回收后的单调水位，低于或等于它的编号一律拒绝处理。 */
    public long floor;

    public InterventionTicketBinding() {}

    public final synchronized boolean canBind(long promptId) {
        Entry existing = entries.get(promptId);
        // An ID already bound and not revoked still passes, so true does not mean the ID is
        // unbound.
        return promptId > 0L
                && promptId > floor
                && !consumedIds.contains(promptId)
                && (existing == null || !existing.revoked);
    }

    public final synchronized boolean matches(long promptId, String packageName, String signingIdentity) {
        Entry existing = entries.get(promptId);
        // Name and signing identity must both match exactly; a revoked ID, or one at or below
        // floor, never matches.
        return promptId > floor
                && existing != null
                && !existing.revoked
                && existing.packageName.equals(packageName)
                && existing.signingIdentity.equals(signingIdentity);
    }

    public final synchronized void bind(long promptId, String packageName, String signingIdentity) {
        if (promptId <= 0L || signingIdentity == null || signingIdentity.isEmpty()) {
            throw new IllegalArgumentException("介入票据身份无效");
        }
        if (promptId <= floor || consumedIds.contains(promptId)) {
            throw new IllegalStateException("介入票据已取消");
        }
        Entry existing = entries.get(promptId);
        if (existing != null) {
            // 重复绑定只是幂等重试；已撤销、包名或签名不同都不能替换已绑定票据。
            if (existing.revoked
                    || !existing.packageName.equals(packageName)
                    || !existing.signingIdentity.equals(signingIdentity)) {
                throw new IllegalStateException("介入票据不能复用");
            }
            return;
        }
        // A new binding can push the total past MAX_STATES, and trim then drops the lowest IDs.
        entries.put(promptId, new Entry(packageName, signingIdentity));
        trim();
    }

    public final synchronized void revoke(long promptId) {
        // IDs at or below floor are rejected everywhere already, so they are not stored; this
        // keeps consumedIds bounded.
        if (promptId > floor) {
            consumedIds.add(promptId);
        }
        Entry entry = entries.get(promptId);
        if (entry != null) {
            entry.revoked = true;
        }
        trim();
    }

    /**
     * Marks every bound ID revoked and consumed without calling trim; the next bind or revoke
     * trims.
     */
    public final synchronized void revokeAll() {
        consumedIds.addAll(entries.keySet());
        for (Entry entry : entries.values()) {
            entry.revoked = true;
        }
    }

    /**
     * Has no lock of its own; bind and revoke call it while holding the object's lock. Example:
     * with 257 items and lowest IDs 5 in entries and 3 in consumedIds, floor becomes 3 and only ID
     * 3 is cleared. The loop repeats until the total is at most 256.
     */
    public final void trim() {
        while (entries.size() + consumedIds.size() > MAX_STATES) {
            long oldestEntry = entries.isEmpty() ? Long.MAX_VALUE : entries.firstKey();
            long oldestConsumed = consumedIds.isEmpty() ? Long.MAX_VALUE : consumedIds.first();
            long oldest = Math.min(oldestEntry, oldestConsumed);
            // Math.max keeps floor from moving down.
            floor = Math.max(floor, oldest);
            entries.headMap(floor, true).clear();
            consumedIds.headSet(floor, true).clear();
        }
    }

    public static final class Entry {
        public final String packageName;
        public final String signingIdentity;
        public boolean revoked;

        public Entry(String packageName, String signingIdentity) {
            this.packageName = packageName;
            this.signingIdentity = signingIdentity;
        }
    }
}
