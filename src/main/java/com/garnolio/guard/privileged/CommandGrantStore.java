/*
 * Keeps an in-memory allowlist of approved commands, grouped under a key of package name plus APK
 * SHA-256, so an APK with a different hash finds no earlier grants. Mutating methods synchronize
 * on the store, while each group's set has its own lock, so granted and the counters read without
 * the store lock. The store is capped at 1024 groups and each group at 64 commands; requests over
 * either cap are dropped without error.
 */
package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommandGrantStore {
    private static final int PER_PACKAGE_LIMIT = 64;
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();

    public CommandGrantStore(ServerEnvironment treatedAsMemoryOnly) {
        // 指令例外不写入文件，服务端重启后必须重新确认。
    }

    /**
     * Returns false rather than throwing for an empty package, a hash that is not 64 lowercase hex
     * characters, an unknown group or an empty fingerprint.
     */
    public boolean granted(String packageName, String apkSha256, String[] command) {
        if (packageName == null || packageName.isEmpty()) return false;
        String groupKey = key(packageName, apkSha256);
        if (groupKey == null) return false;
        Set<String> items = grants.get(groupKey);
        if (items == null) return false;
        String key = fingerprint(command);
        if (key.isEmpty()) return false;
        synchronized (items) { return items.contains(key); }
    }

    public synchronized void grant(String packageName, String apkSha256, String[] command) {
        if (packageName == null || packageName.isEmpty()) return;
        String groupKey = key(packageName, apkSha256);
        if (groupKey == null) return;
        String key = fingerprint(command);
        if (key.isEmpty()) return;
        // The group cap only blocks new groups; an existing group can still gain commands when
        // 1024 groups exist.
        if (!grants.containsKey(groupKey) && grants.size() >= 1024) return;
        Set<String> items = grants.computeIfAbsent(groupKey, new DispatchFunction(2));
        synchronized (items) {
            // Stops at 64 commands or on a duplicate, so the log line below is written only for a
            // newly added command.
            if (items.size() >= PER_PACKAGE_LIMIT || !items.add(key)) return;
        }
        ServerLog.info("已记住放行指令：" + packageName + "｜" + key);
    }

    public synchronized boolean revokePackage(String packageName) {
        // Passes a null hash, so key() yields null as the current key handed to the filter.
        return revokeExcept(packageName, null);
    }

    public synchronized boolean revokeExcept(String packageName, String currentSha256) {
        if (packageName == null) return false;
        String currentKey = key(packageName, currentSha256);
        // removeIf reports whether anything was removed; if nothing was, no log line is written.
        if (!grants.keySet().removeIf(new StringMatchPredicate(packageName, 0, currentKey))) return false;
        ServerLog.info("已清除指令放行：" + packageName);
        return true;
    }

    public synchronized void clear() { grants.clear(); }

    public int packageCount() { return grants.size(); }

    public int commandCount() {
        int count = 0;
        // Each group is counted under its own lock, so the total is not one atomic view across
        // groups.
        for (Set<String> value : grants.values()) synchronized (value) { count += value.size(); }
        return count;
    }

    public JSONArray snapshot() {
        JSONArray result = new JSONArray();
        ArrayList<String> keys = new ArrayList<>(grants.keySet());
        // Sorting the keys gives a stable output order.
        Collections.sort(keys);
        for (String groupKey : keys) {
            Set<String> value = grants.get(groupKey);
            // Skips a group revoked after the keys were copied.
            if (value == null) continue;
            JSONArray commands = new JSONArray();
            synchronized (value) { for (String item : value) commands.put(item); }
            JSONObject item = new JSONObject();
            try {
                // Only the text before '#' is exported, so two hashes of one package yield two
                // entries with the same packageName.
                item.put("packageName", groupKey.substring(0, groupKey.indexOf('#')));
                item.put("commands", commands);
            } catch (Throwable ignored) {
                continue;
            }
            result.put(item);
        }
        return result;
    }

    static Set<String> mapGrantKey(String ignored) {
        return Collections.synchronizedSet(new LinkedHashSet<>());
    }

    /** Groups of packageName other than the current one; see revokeExcept. */
    static boolean revokeManyFilter(String packageName, String currentKey, String key) {
        return key.startsWith(packageName + "#") && !key.equals(currentKey);
    }

    public static String fingerprint(String[] command) { return CommandVerdict.render(command); }

    private static String key(String packageName, String apkSha256) {
        // Uppercase or wrong-length hashes are rejected; for example, 63 hex characters give null.
        if (!CommandPolicy.isValidPackageName(packageName) || apkSha256 == null
                || !apkSha256.matches("[a-f0-9]{64}")) {
            return null;
        }
        return packageName + "#" + apkSha256;
    }
}
