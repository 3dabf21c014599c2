/*
 * Creates one process-wide monitor that samples the music stream volume every 200 ms on its own
 * thread, feeds each sample to VolumeGuardPolicy through a shared policyState, and records the
 * time of any non-NONE action. A second thread clears pendingEvent each second while monitoring is
 * off. Both threads gate their work on isMonitorEnabled, which is synchronized and caches the
 * engine configuration for one second.
 */
package com.garnolio.guard;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class VolumeGuardMonitor {
    public static volatile VolumeGuardMonitor instance;

    public final Context appContext;
    public final GuardEngine engine;
    public final AudioManager audioManager;
    public final AtomicReference pendingEvent = new AtomicReference();
    public final VolumeEventLog eventLog = new VolumeEventLog();
    public final VolumeGuardPolicy.State policyState = new VolumeGuardPolicy.State();

    public volatile boolean enabledCached;
    public long lastSampleTime;
    public long lastConfigCheck;
    public long lastNotifyTime;
    public long lastEventTime;
    public String lastMessage = "";

    /**
     * Synchronized so concurrent callers create a single instance; only the application context is
     * kept.
     */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new VolumeGuardMonitor(context.getApplicationContext());
    }

    public VolumeGuardMonitor(Context context) {
        appContext = context;
        engine = GuardApp.engineFrom(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor();
        // There is a 300 ms initial delay, and each later run starts 200 ms after the previous one
        // finishes.
        sampler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (!isMonitorEnabled()) {
                    // Setting lastVolume to -1 makes the first sample after re-enabling serve only
                    // as a new baseline.
                    policyState.reset();
                    policyState.lastVolume = -1;
                    return;
                }
                long sampleTime = SystemClock.elapsedRealtime();
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                VolumeGuardPolicy.Action action = VolumeGuardPolicy.evaluate(
                    policyState, streamVolume, streamMax, sampleTime, sampleTime - lastSampleTime > 500);
                lastSampleTime = sampleTime;
                if (action != VolumeGuardPolicy.Action.NONE) {
                    lastEventTime = sampleTime;
                }
            }
        }, 300L, 200L, TimeUnit.MILLISECONDS);
        ScheduledExecutorService eventSampler = Executors.newSingleThreadScheduledExecutor();
        eventSampler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (!isMonitorEnabled()) pendingEvent.set(null);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    // 配置读取结果缓存 1 秒。
    public synchronized boolean isMonitorEnabled() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (lastConfigCheck > 0 && elapsedRealtime - lastConfigCheck < 1000) return enabledCached;
        lastConfigCheck = elapsedRealtime;
        try {
            JSONObject config = engine.getConfig();
            enabledCached = config.optBoolean("volumeAnomalyEnabled", true) && config.optBoolean("enabled", true);
        } catch (Exception ignored) { enabledCached = false; }
        return enabledCached;
    }
}
