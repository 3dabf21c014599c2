/*
 * In the sampling mode, reads the music stream's current and maximum volume and turns any dumpsys
 * text left by a capture run into per-package events. It feeds the result through
 * VolumeGuardPolicy using the monitor's shared policyState. The two modes share pendingEvent: a
 * capture stores stdout there, and the next sample takes it with getAndSet(null), so each capture
 * is parsed at most once. Depending on the policy action, a sample lowers the volume a step or
 * hands a conflict report to the engine's executor.
 */
package com.garnolio.guard;

import android.media.AudioManager;
import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 音量防护任务：模式 0 执行周期采样与音量调节，其他模式抓取 dumpsys audio 输出供采样解析。
 */
public final class VolumeGuardTask implements Runnable {
    public final int mode;
    public final VolumeGuardMonitor monitor;

    public VolumeGuardTask(VolumeGuardMonitor monitor, int mode) {
        this.mode = mode;
        this.monitor = monitor;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                VolumeGuardMonitor volumeMonitor = monitor;
                try {
                    if (!volumeMonitor.engine.isActive() || !volumeMonitor.isMonitorEnabled()) {
                        // When guarding is off, the per-run state is reset, so turning it back on
                        // starts from a clean sample.
                        volumeMonitor.policyState.reset();
                        volumeMonitor.policyState.lastLevel = -1;
                        volumeMonitor.lastMessage = "";
                        volumeMonitor.lastSampleTime = 0L;
                        return;
                    }
                    AudioManager audioManager = volumeMonitor.audioManager;
                    if (audioManager == null) {
                        return;
                    }
                    // Stream 3 is AudioManager.STREAM_MUSIC.
                    int level = audioManager.getStreamVolume(3);
                    int maximum = audioManager.getStreamMaxVolume(3);
                    long now = SystemClock.elapsedRealtime();
                    String dumpsys = (String) volumeMonitor.pendingEvent.getAndSet(null);
                    if (dumpsys != null) {
                        ArrayList events = volumeMonitor.eventLog.parseVolumeEvents(System.currentTimeMillis(), dumpsys, volumeMonitor.appContext.getPackageName());
                        int eventIndex = 0;
                        int eventCount = events.size();
                        while (eventIndex < eventCount) {
                            Object object = events.get(eventIndex);
                            ++eventIndex;
                            VolumeEventLog.Event event = (VolumeEventLog.Event) object;
                            // An event counts only if it reached the maximum, the current level is
                            // also at the maximum, and no recent volume key press explains it.
                            if (event.volumeIndex >= maximum && level >= maximum && !EmergencyAccessibilityService.isVolumeKeyRecent()) {
                                if (!(volumeMonitor.engine.isExempt(event.packageName) || ThreatIgnoreState.isIgnored(volumeMonitor.appContext, event.packageName, "volumeAnomaly"))) {
                                    // lastMessage holds the last suspect package. Switching to a
                                    // different package resets the rise history unless a lowering
                                    // is in progress.
                                    if (!volumeMonitor.lastMessage.equals(event.packageName) && !volumeMonitor.policyState.lowering) {
                                        volumeMonitor.policyState.reset();
                                    }
                                    volumeMonitor.lastMessage = event.packageName;
                                    volumeMonitor.lastSampleTime = now;
                                    // A qualifying rise from a package that is not exempt is
                                    // recorded, and the loop moves on to the next event.
                                    VolumeGuardPolicy.recordRise(volumeMonitor.policyState, now);
                                    continue;
                                }
                                // An exempt or ignored package stamps lastNotifyTime, which makes
                                // the check below skip policy evaluation for 2000 ms.
                                volumeMonitor.lastNotifyTime = now;
                                volumeMonitor.policyState.reset();
                            }
                        }
                    }
                    // For example, with a stamp at 10000, a sample at 11500 returns early here,
                    // while one at 12001 goes on to evaluation.
                    if (volumeMonitor.lastNotifyTime > 0L && now - volumeMonitor.lastNotifyTime < 2000L) {
                        volumeMonitor.policyState.lastLevel = level;
                        return;
                    }
                    if (EmergencyAccessibilityService.connectedService == null) {
                        volumeMonitor.policyState.lastLevel = level;
                    }
                    VolumeGuardPolicy.Action action = VolumeGuardPolicy.evaluate(volumeMonitor.policyState, level, maximum, now, EmergencyAccessibilityService.isVolumeKeyRecent());
                    if (action == VolumeGuardPolicy.Action.LOWER) {
                        // The step is maximum/8 clamped to the range 1 to 2, so a maximum of 15
                        // gives 1, 25 gives 2 and 7 gives 1. The new level never drops below 0.
                        int delta = Math.max(1, Math.min(2, maximum / 8));
                        int reduced = Math.max(0, level - delta);
                        // lowerLevel is stored before the call, so it is set even if
                        // setStreamVolume throws.
                        volumeMonitor.policyState.lowerLevel = reduced;
                        try {
                            // Flags of 0 change the volume without showing the system volume UI.
                            audioManager.setStreamVolume(3, reduced, 0);
                            return;
                        } catch (RuntimeException error) {
                            AppLog.log("WARN", "volumeGuard", "降低音量失败：" + error.getMessage());
                            return;
                        }
                    }
                    // Conflict reports are limited to one per 5000 ms through lastEventTime.
                    if (action == VolumeGuardPolicy.Action.CONFLICT && (volumeMonitor.lastEventTime == 0L || now - volumeMonitor.lastEventTime > 5000L)) {
                        volumeMonitor.lastEventTime = now;
                        GuardEngine engine = volumeMonitor.engine;
                        // 只采用最近记录且未豁免的前台应用作为嫌疑对象
                        String foreground = EmergencyAccessibilityService.lastForegroundPackage;
                        if (SystemClock.elapsedRealtime() - EmergencyAccessibilityService.lastForegroundTime > 5000L
                                || !engine.isActive() || foreground.isEmpty() || engine.isExempt(foreground)) {
                            foreground = "";
                        }
                        // The foreground app is named as a suspect only if it matches the last
                        // package that produced a qualifying event within 3000 ms; otherwise the
                        // suspect is empty.
                        String suspect = foreground.equals(volumeMonitor.lastMessage) && now - volumeMonitor.lastSampleTime <= 3000L ? foreground : "";
                        // The duration is never negative; for example, a first rise at 8000 and
                        // now at 9500 gives 1500.
                        long riseDuration = Math.max(0L, now - volumeMonitor.policyState.firstRiseTime);
                        int riseCount = volumeMonitor.policyState.riseCount;
                        // The report runs on the engine's executor, and the rise history is reset
                        // right after it is handed off.
                        engine.executor.execute(new VolumeConflictTask(riseCount, riseDuration, engine, suspect));
                        volumeMonitor.policyState.reset();
                        return;
                    }
                    return;
                } catch (RuntimeException error) {
                    AppLog.log("WARN", "volumeGuard", error.toString());
                    return;
                }
            }
        }
        // Any mode other than 0 reaches this capture path.
        VolumeGuardMonitor volumeMonitor = monitor;
        GuardEngine engine = volumeMonitor.engine;
        try {
                if (!engine.isActive() || !volumeMonitor.isMonitorEnabled()) {
                    return;
                }
                // Only successful output is kept, and it replaces any earlier capture that has not
                // yet been read.
                JSONObject result = engine.commandRunner.execute(new String[]{"dumpsys", "audio"}, engine.currentChannel(), false);
                if (result.optBoolean("ok")) {
                    volumeMonitor.pendingEvent.set(result.optString("stdout"));
                }
        } catch (RuntimeException error) {
            AppLog.log("WARN", "volumeDiagnostic", error.toString());
        }
    }

}
