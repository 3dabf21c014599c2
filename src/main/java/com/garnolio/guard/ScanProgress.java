/*
 * Holds the mutable state of one scan behind this object's monitor, since every method is
 * synchronized. start resets all counters and is refused while a scan is running. The scanning
 * code then calls setPendingCount, beginPackage, recordMethods, recordCompleted and addThreat, and
 * finish stores the terminal state and wakes any waiters. toJson returns a snapshot with copied
 * threats and logs, and log keeps a rolling window of at most 160 entries.
 */
package com.garnolio.guard;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScanProgress {
    /** Upper bound on retained log entries. */
    private static final int MAX_LOGS = 160;

    /**
     * Raw deque of JSONObject log entries, oldest first.
     */
    public final ArrayDeque logs = new ArrayDeque();
    /**
     * Restarts at 0 on each start, so the first log entry after a start gets seq 1.
     */
    public long sequence;
    public String state = "idle";
    public int totalPackages;
    public int completedCount;
    public int incompleteCount;
    /** Short detail for the currently visible work. */
    public String activity = "";
    public String currentPackage = "";
    public String currentName = "";
    public boolean stopRequested;
    /** Timestamps are epoch milliseconds. */
    public long startedAt;
    public long finishedAt;
    public int methodsScanned;
    public int dexScanned;
    public final JSONArray threats = new JSONArray();

    public final synchronized void setActivity(String value) {
        activity = value == null ? "" : value;
    }

    public final synchronized void throwIfStopRequested() throws InterruptedException {
        if (stopRequested) throw new InterruptedException("扫描已停止");
    }

    public final synchronized void start() {
        // Only a running scan blocks a restart; idle and finished states can start again.
        if ("running".equals(state)) throw new IllegalStateException(
                "扫描正在进行");
        state = "running";
        totalPackages = 0;
        completedCount = 0;
        incompleteCount = 0;
        activity = "正在读取扫描目标";
        currentPackage = "";
        currentName = "";
        stopRequested = false;
        startedAt = System.currentTimeMillis();
        finishedAt = 0L;
        methodsScanned = 0;
        dexScanned = 0;
        logs.clear();
        sequence = 0L;
        while (threats.length() > 0) threats.remove(threats.length() - 1);
        log("正在读取应用清单");
    }

    public final synchronized void setPendingCount(int count) {
        totalPackages = count;
        log("待扫描 " + count + " 个应用");
    }

    public final synchronized void beginPackage(String packageName, String name) {
        currentPackage = packageName;
        currentName = name;
        log("开始扫描：" + name);
    }

    public final synchronized void recordCompleted(boolean incomplete) {
        completedCount++;
        if (incomplete) incompleteCount++;
    }

    public final synchronized void recordMethods(int count) {
        dexScanned++;
        methodsScanned += count;
    }

    public final synchronized void finish(String terminalState, String message) {
        state = terminalState;
        // Clearing the stop request here lets the next start begin without a stale request.
        stopRequested = false;
        activity = message == null ? "" : message;
        finishedAt = System.currentTimeMillis();
        // Wakes every thread waiting on this object's monitor before the final message is logged.
        notifyAll();
        log(message);
    }

    public final synchronized void log(String message) {
        // When 160 entries are held, the oldest is dropped first, so the deque stays at 160.
        if (logs.size() == MAX_LOGS) logs.removeFirst();
        try {
            logs.addLast(new JSONObject()
                    .put("seq", ++sequence)
                    .put("time", System.currentTimeMillis())
                    .put("packageName", currentPackage)
                    .put("message", message));
        } catch (JSONException ignored) {
            // Literal keys with long and string values do not throw.
        }
    }

    public final synchronized boolean isStopRequested() {
        return stopRequested;
    }

    public final synchronized void addThreat(JSONObject threat) {
        if (threat != null) threats.put(threat);
    }

    /**
     * Scans backwards so that removing an index does not shift entries not yet visited. A match on
     * either packageName or sourceUri removes the threat, and a null packageName throws.
     */
    public final synchronized void removeThreats(String packageName) {
        for (int index = threats.length() - 1; index >= 0; index--) {
            JSONObject threat = threats.optJSONObject(index);
            if (threat == null) continue;
            if (packageName.equals(threat.optString("packageName")) ||
                    packageName.equals(threat.optString("sourceUri")))
                threats.remove(index);
        }
    }

    public final synchronized JSONObject toJson() throws JSONException {
        // Elapsed time is 0 before any start, uses the current time while running and finishedAt
        // afterwards, and is clamped at 0. For example, startedAt 1000 and finishedAt 4500 give
        // 3500.
        long elapsed = startedAt == 0L ? 0L : Math.max(0L,
                (finishedAt == 0L ? System.currentTimeMillis() : finishedAt)
                        - startedAt);
        // Threats are copied by reserialising and logs by building a new array, so callers cannot
        // change the internal state; paused is always false.
        return new JSONObject()
                .put("state", state)
                .put("total", totalPackages)
                .put("completed", completedCount)
                .put("currentPackage", currentPackage)
                .put("currentName", currentName)
                .put("incompleteCount", incompleteCount)
                .put("activity", activity)
                .put("paused", false)
                .put("stopRequested", stopRequested)
                .put("threats", new JSONArray(threats.toString()))
                .put("dexScanned", dexScanned)
                .put("methodsScanned", methodsScanned)
                .put("elapsedMs", elapsed)
                .put("logs", new JSONArray(logs));
    }
}
