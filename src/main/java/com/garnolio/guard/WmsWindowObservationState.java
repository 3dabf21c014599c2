/*
 * Remembers the last text observed for each watched window key, up to 256 keys, and reports which
 * keys are new or changed between observations.
 */
package com.garnolio.guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class WmsWindowObservationState {
    private static final int MAX_WATCHED = 256;

    // 所有读写都经由实例锁串行化。
    public final HashMap cache = new HashMap();

    public WmsWindowObservationState() {}

    /**
     * A full query first drops keys missing from the snapshot, which frees room, and a new key is
     * reported once it is admitted. For example, with 256 keys cached and no pruning, an unseen
     * key is skipped, while a cached key whose value differs is reported and updated.
     */
    public final synchronized HashSet collectChanged(HashMap snapshot, boolean queryAll) {
        HashSet changed = new HashSet();
        // 全量查询时先裁掉快照中已不存在的键。
        if (queryAll) {
            cache.keySet().retainAll(snapshot.keySet());
        }
        for (Object raw : snapshot.entrySet()) {
            Map.Entry entry = (Map.Entry) raw;
            String previous = (String) cache.get(entry.getKey());
            // 监听集合最多 256：新增键必须在容量内；已监听键永远放行。
            if (previous == null && cache.size() >= MAX_WATCHED) {
                continue;
            }
            if (!((String) entry.getValue()).equals(previous)) {
                changed.add((String) entry.getKey());
            }
            cache.put((String) entry.getKey(), (String) entry.getValue());
        }
        return changed;
    }

    public final synchronized boolean putIfChanged(String key, String value) {
        // A null or empty value means the key is no longer observed, so the key is removed and
        // never reported as changed.
        if (value == null || value.isEmpty()) {
            cache.remove(key);
            return false;
        }
        // 容量外的新增键不得进入。
        String previous = (String) cache.get(key);
        if (previous == null && cache.size() >= MAX_WATCHED) {
            return false;
        }
        cache.put(key, value);
        return !value.equals(previous);
    }
}
