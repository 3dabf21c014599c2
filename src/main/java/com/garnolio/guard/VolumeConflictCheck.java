/*
 * Reports a media-volume tug-of-war once it has lasted long enough, provided the guard and
 * volume-anomaly checks are enabled. With no package named, it posts GuardTask mode 5 to the main
 * handler. Otherwise it sends a securityEvent with the measured pull duration and attempt count,
 * but only for a monitored package not ignored for volumeAnomaly. Any failure is reported under
 * "volumeConflict".
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class VolumeConflictCheck implements Runnable {
    public final GuardEngine engine;
    public final long pullDurationMs;
    public final int pullAttempts;
    public final String packageName;

    public VolumeConflictCheck(int pullAttempts, long pullDurationMs, GuardEngine engine, String packageName) {
        this.engine = engine;
        this.pullDurationMs = pullDurationMs;
        this.pullAttempts = pullAttempts;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        String expectedPackage = packageName;
        GuardEngine engine = this.engine;
        try {
            JSONObject config = engine.config();
            // Missing config keys count as enabled, so only an explicit false stops the check.
            if (!engine.isGuardActive() || !config.optBoolean("enabled", true)
                    || !config.optBoolean("volumeAnomalyEnabled", true)) return;
            // Needs at least 3000 ms of pulling and two attempts: 2999 ms or a single attempt
            // sends nothing.
            if (pullDurationMs < 3_000 || pullAttempts < 2) return;
            if (expectedPackage.isEmpty()) {
                // Without a package, hand the conflict to the engine on the main thread.
                EmergencyPrompt.mainHandler.post(new GuardTask(engine, 5));
                return;
            }
            // Unmonitored packages, and those ignored for volumeAnomaly, are dropped silently.
            if (!engine.isMonitoredPackage(expectedPackage)
                    || ThreatIgnoreState.isIgnored(engine.context, expectedPackage, "volumeAnomaly")) return;
            engine.sendMessage(engine.buildMessage("securityEvent", new JSONObject()
                    .put("kind", "volumeConflict").put("packageName", expectedPackage)
                    .put("facts", new JSONObject().put("volumeConflictVerified", true)
                            .put("volumePullDurationMs", pullDurationMs)
                            .put("volumePullAttempts", pullAttempts))
                    .put("message", "媒体音量被持续上调，降低后仍被争抢"), false, null));
        } catch (Exception | LinkageError e) {
            // Reported with the package name, which is empty when none was given.
            engine.reportFailure("volumeConflict", expectedPackage, false, e.getMessage());
        }
    }
}
