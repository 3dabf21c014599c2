/*
 * Runs one of three GuardEngine jobs, chosen by mode. Mode 0 syncs the privileged allowlist. Mode
 * 1 measures the memory of the foreground package's processes and, after enough over-threshold
 * samples and no more than once a minute per package, hands a MemoryBombResponseTask to the
 * response executor. Any other mode is a watchdog tick that throttles itself, lets only one
 * GuardTask pass run at a time and reschedules itself. The jobs share state through engine fields:
 * strike counts, alert times, the in-flight set and the watchdog flags. Failures in modes 1 and 2
 * are recorded as guard events instead of being thrown.
 */
package com.garnolio.guard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class GuardEngineTask2 implements Runnable {
    public final GuardEngine engine;
    public final int mode;

    public GuardEngineTask2(GuardEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PrivilegedManagerClient.syncAllowlist(this.engine.context);
                return;
            case 1: {
                GuardEngine engine = this.engine;
                if (!engine.isActive()) {
                    return;
                }
                String packageName = engine.foregroundPackage;
                // A package that is not sampled has its strikes cleared, so strikes build up only
                // across consecutive samples. The remove is skipped when there is no foreground
                // package.
                if (!engine.shouldSampleMemory(packageName)) {
                    if (packageName != null) {
                        engine.memoryStrikes.remove(packageName);
                    }
                    return;
                }
                try {
                    ActivityManager manager = (ActivityManager) engine.context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (manager == null) {
                        return;
                    }
                    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                    if (processes == null) {
                        return;
                    }
                    ArrayList<Integer> pids = new ArrayList<>();
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        // Skips entries with no usable pid or no package list.
                        if (process == null || process.pid <= 0 || process.pkgList == null) {
                            continue;
                        }
                        for (String member : process.pkgList) {
                            // The break stops at the first matching package, so each pid is added
                            // once even if the process hosts several packages.
                            if (packageName.equals(member)) {
                                pids.add(process.pid);
                                break;
                            }
                        }
                    }
                    // No running process for the package also resets its strikes.
                    if (pids.isEmpty()) {
                        engine.memoryStrikes.remove(packageName);
                        return;
                    }
                    int[] pidArray = new int[pids.size()];
                    for (int i = 0; i < pids.size(); i++) {
                        pidArray[i] = pids.get(i);
                    }
                    Debug.MemoryInfo[] memoryInfo = manager.getProcessMemoryInfo(pidArray);
                    long dirtyBytes = 0;
                    if (memoryInfo != null) {
                        for (Debug.MemoryInfo info : memoryInfo) {
                            if (info == null) {
                                continue;
                            }
                            // getTotalPss reports kilobytes, so each value is scaled to bytes and
                            // summed over all matched processes.
                            dirtyBytes += (long) info.getTotalPss() * 1024L;
                        }
                    }
                    ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
                    manager.getMemoryInfo(system);
                    // The threshold is the larger of 384 MiB and a quarter of total RAM. For
                    // example, an 8 GiB device gives 2 GiB, while a 1 GiB device gives 384 MiB
                    // because its quarter is only 256 MiB.
                    long threshold = Math.max(384L * 1024L * 1024L, system.totalMem / 4L);
                    if (dirtyBytes < threshold) {
                        engine.memoryStrikes.remove(packageName);
                        return;
                    }
                    // merge stores 1 for a first strike and otherwise combines the old count
                    // through ContainmentReducer(1). The result must reach 3 before any response.
                    int count = engine.memoryStrikes.merge(packageName, 1, new ContainmentReducer(1));
                    if (count < 3) {
                        return;
                    }
                    // This is a 60 s per-package cooldown. A package never alerted defaults to 0,
                    // so its first alert is blocked only within the first minute after boot.
                    if ((Long) engine.memoryAlertTimes.getOrDefault(packageName, 0L) + 60_000L > SystemClock.elapsedRealtime()) {
                        return;
                    }
                    // The alert time is stamped before the in-flight check, so a duplicate that is
                    // skipped below still restarts the cooldown.
                    engine.memoryAlertTimes.put(packageName, SystemClock.elapsedRealtime());
                    // add returns false while a response for this package is already in the set,
                    // which prevents a second concurrent response.
                    if (!engine.memoryResponsesInFlight.add(packageName)) {
                        return;
                    }
                    engine.responseExecutor.execute(new MemoryBombResponseTask(engine, packageName, dirtyBytes, threshold));
                } catch (Exception | LinkageError exception) {
                    engine.recordGuardEvent(
                        "memoryGuard",
                        packageName,
                        false,
                        "\u5185\u5b58\u91c7\u6837\u5931\u8d25\uff1a" + exception.getClass().getSimpleName()
                    );
                }
                return;
            }
            default: {
                GuardEngine engine = this.engine;
                if (!engine.isActive()) {
                    return;
                }
                try {
                    long now = SystemClock.elapsedRealtime();
                    // Ticks are at least 250 ms apart in fast mode and 1000 ms apart otherwise.
                    long interval = engine.isFastWatchdog()
                        ? 250L
                        : 1000L;
                    // A tick that comes too early only reschedules. For example, with a 1000 ms
                    // interval, a last run at 5000 and now at 5600, no pass runs.
                    if (now - engine.lastWatchdogTime < interval) {
                        engine.scheduleWatchdog();
                        return;
                    }
                    engine.lastWatchdogTime = now;
                    // Only one GuardTask pass may run at a time. If one is already running, the
                    // request is recorded in watchdogPending and the tick reschedules.
                    if (!engine.watchdogRunning.compareAndSet(false, true)) {
                        engine.watchdogPending.set(true);
                        engine.scheduleWatchdog();
                        return;
                    }
                    engine.watchdogExecutor.execute(new GuardTask(engine, 28));
                    // Every accepted tick reschedules itself, so the watchdog keeps ticking for as
                    // long as the engine stays active.
                    engine.scheduleWatchdog();
                } catch (Exception | LinkageError exception) {
                    engine.logEvent("", "", "\u770b\u95e8\u72d7\u8c03\u5ea6\u5f02\u5e38\uff1a" + exception.getMessage());
                    engine.recordGuardEvent(
                        "windowContainment",
                        "",
                        false,
                        exception.getMessage()
                    );
                }
            }
        }
    }
}
