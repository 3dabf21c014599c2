/*
 * One Runnable that does one of two jobs, chosen by taskId, which the constructor used sets. Task
 * 0 uses the decision's lock to schedule a deletion for the chosen threat key and to cancel the
 * deletions of every other pending key. It also cancels its own schedule if the session changed
 * during the call. Every other taskId asks the engine to dispatch a trigger action for the key,
 * and any failure turns into failAction with the same token.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class DecisionTask3 implements Runnable {
    public final int taskId;
    public final Object target;
    public final long token;
    public final String threatKey;
    public final String filePath;
    public final long delayMillis;

    public DecisionTask3(GuardEngine guardEngine, String str, long j, long j2, String str2) {
        this.taskId = 1;
        this.target = guardEngine;
        this.threatKey = str;
        this.token = j;
        this.delayMillis = j2;
        this.filePath = str2;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) this.target;
                long j = this.token;
                String str = this.threatKey;
                String str2 = this.filePath;
                long j2 = this.delayMillis;
                Handler handler = EmergencyPrompt.mainHandler;
                try {
                    Object obj = decision.lock;
                    synchronized (obj) {
                        // Acts only while the session generation still equals the token captured
                        // at construction, the session is not cancelled and the decision is
                        // active. A stale task does nothing here.
                        if (decision.session.generation() == j && !decision.session.cancelled.get() && decision.isActive()) {
                            // Each pending key other than the chosen one has its deletion
                            // cancelled under this decision's requestId.
                            for (String str3 : (ConcurrentHashMap.KeySetView<String, ?>) decision.pendingKeys) {
                                if (!str3.equals(str)) {
                                    PrivilegedManagerClient.cancelThreatDeletion(decision.engine.context, str3, decision.requestId);
                                }
                            }
                            if (!decision.session.cancelled.get() && decision.isActive() && decision.engine.mayDelete(decision.targetPackage, str2)) {
                                decision.scheduledDeletion = PrivilegedManagerClient.scheduleThreatDeletion(decision.engine.context, str, decision.targetPackage, j2, str2);
                                // The session can move on while scheduleThreatDeletion runs. If
                                // the generation, cancel flag or active state changed, the
                                // schedule just made is cancelled again.
                                if (decision.session.generation() != j || decision.session.cancelled.get() || !decision.isActive()) {
                                    PrivilegedManagerClient.cancelThreatDeletion(decision.engine.context, str, decision.requestId);
                                }
                            }
                        }
                    }
                } finally {
                    // In finally, so the scheduling flag is cleared on every path: checks failed,
                    // deletion refused, or an exception thrown.
                    decision.scheduling.set(false);
                }
                break;
            default:
                GuardEngine guardEngine = (GuardEngine) this.target;
                String str4 = this.threatKey;
                long j3 = this.token;
                long j4 = this.delayMillis;
                String str5 = this.filePath;
                guardEngine.getClass();
                try {
                    guardEngine.dispatchAction("trigger", new JSONObject().put("kind", str4), j3, j4, str5);
                } catch (Exception | LinkageError unused) {
                    // LinkageError is caught as well, so a class or method that fails to link at
                    // call time also ends in failAction for this token and does not escape run().
                    guardEngine.failAction(j3, "介入目标确认失败");
                }
                break;
        }
    }

    public DecisionTask3(EmergencyPrompt.Decision decision, long j, String str, String str2, long j2) {
        this.taskId = 0;
        this.target = decision;
        this.token = j;
        this.threatKey = str;
        this.filePath = str2;
        this.delayMillis = j2;
    }
}
