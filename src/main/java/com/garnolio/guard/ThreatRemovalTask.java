/*
 * Settles one automatic threat by first removing its key from the shared pendingThreats map.
 */
package com.garnolio.guard;

import java.util.AbstractMap;
import java.util.concurrent.RejectedExecutionException;

// Mode 0 ignores the threat; any other mode hands it to the engine, requeueing it if the engine refuses.
public final class ThreatRemovalTask implements Runnable {
    public final int mode;
    public final TrendAntivirusEngine.AutomaticThreat threat;

    public ThreatRemovalTask(TrendAntivirusEngine.AutomaticThreat threat, int mode) {
        this.mode = mode;
        this.threat = threat;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                AbstractMap<String, TrendAntivirusEngine.AutomaticThreat> pending = TrendAntivirusEngine.pendingThreats;
                TrendAntivirusEngine.AutomaticThreat threat = this.threat;
                pending.remove(threat.key);
                // The key is also recorded as ignored for the threat's context.
                TrendAntivirusEngine.addIgnored(threat.context, threat.key);
            }
            default -> {
                AbstractMap<String, TrendAntivirusEngine.AutomaticThreat> pending = TrendAntivirusEngine.pendingThreats;
                TrendAntivirusEngine.AutomaticThreat threat = this.threat;
                String key = threat.key;
                pending.remove(key);
                GuardEngine engine = GuardApp.engineFrom(threat.context);
                // With no engine the threat is dropped from the pending map and not requeued.
                if (engine != null) {
                    try {
                        engine.submit(new TaskDispatcher(threat, 29, engine));
                    } catch (RejectedExecutionException rejected) {
                        // A rejected submit puts the threat back under the same key and schedules
                        // a retry, so it is not lost.
                        pending.put(key, threat);
                        TrendAntivirusEngine.scheduleRetry();
                    }
                }
            }
        }
    }
}
