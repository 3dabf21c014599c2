/*
 * Runs one of two actions against a BackgroundAttackMonitor, chosen by mode. Mode 0 stores the
 * exit-key timestamp in the monitor's persisted "state" JSON, and only while the engine is active
 * and the lease token matches. Any other mode reports that timestamp through recordAttack.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class ExitKeyRecordTask implements Runnable {
    public final long exitKeyAt;
    public final int mode;
    public final BackgroundAttackMonitor monitor;

    public ExitKeyRecordTask(BackgroundAttackMonitor monitor, long exitKeyAt, int type) {
        this.mode = type;
        this.monitor = monitor;
        this.exitKeyAt = exitKeyAt;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                long exitKeyAt = this.exitKeyAt;
                // Holding the monitor's lock keeps the read-modify-write of "state" from
                // interleaving with other code that also locks the monitor.
                synchronized (monitor) {
                    try {
                        String session = RecoveryLease.readLease(monitor.context).optString("token");
                        if (monitor.engine.isActive() && RecoveryLease.matchesToken(monitor.context, session)) {
                            org.json.JSONObject state = new org.json.JSONObject(monitor.prefs.getString("state", "{}"));
                            // When the stored session differs, the state is replaced by one
                            // holding only the new session. For example, stored session "a" and
                            // current "b" give {"session":"b","exitKeyAt":…}, which drops the old
                            // fields.
                            if (!session.equals(state.optString("session"))) {
                                state = new org.json.JSONObject().put("session", session);
                            }
                            state.put("exitKeyAt", exitKeyAt);
                            // commit() writes synchronously, so the write finishes before the lock
                            // is released.
                            monitor.prefs.edit().putString("state", state.toString()).commit();
                        }
                    } catch (Exception failure) {
                        // Failures are logged and swallowed, so nothing is stored and run() does
                        // not throw.
                        AppLog.log("WARN", "backgroundAttack", failure.toString());
                    }
                    // Returning here stops case 0 from falling through into default.
                    return;
                }
            default:
                monitor.recordAttack("", false, this.exitKeyAt, 0L);
                break;
        }
    }
}
