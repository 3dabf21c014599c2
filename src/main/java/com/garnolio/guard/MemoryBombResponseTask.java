/*
 * Handles one package flagged for high memory use. It rechecks that the engine is active and the
 * package is still eligible, then asks the engine to disable the package. It records the outcome
 * as a memoryBomb threat and shows a security notification. The finally block removes the package
 * from pendingMemoryChecks on every path, including the early return, so no pending marker for it
 * stays behind.
 */
package com.garnolio.guard;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemoryBombResponseTask implements Runnable {
    public final GuardEngine engine;
    public final String packageName;
    public final long usedBytes;
    public final long thresholdBytes;

    public MemoryBombResponseTask(GuardEngine engine, String packageName, long usedBytes,
                           long thresholdBytes) {
        this.engine = engine;
        this.packageName = packageName;
        this.usedBytes = usedBytes;
        this.thresholdBytes = thresholdBytes;
    }

    @Override
    public void run() {
        GuardEngine runtime = engine;
        String packageName = this.packageName;
        try {
            // These conditions are checked again at run time because the engine state may have
            // changed since the task was queued.
            if (!runtime.isActive() || !runtime.isEligibleTarget(packageName)) {
                return;
            }
            JSONObject result = runtime.runPackageAction("disable", packageName, 0L, false, null, false);
            // A missing "ok" field reads as false, so an incomplete result counts as a failed
            // freeze.
            boolean disabled = result.optBoolean("ok");
            // Byte counts use integer division by 1048576, so 157286400 bytes shows as 150 MiB and
            // any fraction is dropped.
            runtime.recordThreat(
                    "memoryBomb",
                    packageName,
                    disabled,
                    "连续内存占用约 "
                            + usedBytes / 1048576L
                            + " MiB，超过阈值 "
                            + thresholdBytes / 1048576L
                            + " MiB；"
                            + (disabled ? "已冻结并写入恢复记录" : "冻结失败：" + result.optString("message")),
                    new JSONArray());
            RescueNotification.notifySecurityKind(
                    runtime.context,
                    disabled
                            ? "检测到应用内存占用异常，已冻结并保留恢复记录"
                            : "检测到内存占用异常，但冻结未完成，请检查执行通道");
        } catch (Exception | LinkageError error) {
            runtime.recordError("memoryGuard", packageName, false, error.getMessage());
        } finally {
            runtime.pendingMemoryChecks.remove(packageName);
        }
    }
}
