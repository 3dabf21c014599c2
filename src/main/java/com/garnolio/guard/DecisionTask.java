/*
 * Runs one step of an emergency deletion decision, chosen by mode. Mode 1 holds the decision's
 * lock while it cancels the threat deletions already scheduled for its packages. It then tries to
 * remove the app by the engine's script deletion or by a requested uninstall. On a confirmed
 * removal it may start a residual check, posts a notice and finishes the decision; otherwise it
 * hands the decision to EmergencyPrompt.scheduleRetry. Every other mode forwards to
 * EmergencyPrompt.handleDecision.
 */
package com.garnolio.guard;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class DecisionTask implements Runnable {
    /**
     * Zero or any value other than 1 forwards to handleDecision; only 1 runs the deletion step
     * inline.
     */
    public final int mode;
    public final EmergencyPrompt.Decision decision;
    public final int index;
    public final JSONObject payload;

    public DecisionTask(EmergencyPrompt.Decision decision, int index, JSONObject payload, int mode) {
        this.mode = mode;
        this.decision = decision;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                EmergencyPrompt.handleDecision(decision, index, payload);
                return;
            case 1: {
                EmergencyPrompt.Decision decision = this.decision;
                int index = this.index;
                JSONObject payload = this.payload;
                final GuardEngine g = decision.engine;
                // The whole step runs under decision.lock, so two mode 1 tasks for the same
                // decision can't interleave their cancel, delete and retry calls.
                synchronized (decision.lock) {
                    try {
                        try {
                            // An inactive decision is finished at once; the finally block still
                            // runs.
                            if (!decision.isActive()) {
                                decision.finish(true);
                                return;
                            }
                            synchronized (decision.scheduledLock) {
                                // Each scheduled threat deletion is cancelled before deleting
                                // directly, with scheduledLock held for the whole loop.
                                for (String scheduledPackage : decision.scheduledPackages) {
                                    PrivilegedManagerClient.cancelThreatDeletion(g.context, scheduledPackage);
                                }
                            }
                            // Activity is checked again after the cancellations, so a decision
                            // that went inactive meanwhile is finished instead of deleted.
                            if (!decision.isActive()) {
                                decision.finish(true);
                                return;
                            }
                            JSONObject uninstall;
                            if (g.canDeleteByScript(decision.packageName, decision.identity)) {
                                if (decision.isActive()) {
                                    // Both the state and the script capability are checked again
                                    // right before deleting; if script deletion is no longer
                                    // possible, the decision is just retried.
                                    if (!g.canDeleteByScript(decision.packageName, decision.identity)) {
                                        EmergencyPrompt.scheduleRetry(decision, index, this.payload);
                                    } else {
                                        uninstall = g.deleteByScript(decision.packageName, decision.identity, new KindedBooleanSupplier(0, decision));
                                        // Only ok and confirmed both true count as deleted; for
                                        // example ok true with confirmed false falls into the
                                        // retry branch.
                                        if (uninstall.optBoolean("ok") && uninstall.optBoolean("confirmed")) {
                                            // A residual check runs only with index >= 0 and a
                                            // non-null payload; if the engine rejects the
                                            // ResidualCheckTask, a TargetNotifyTask of kind 5 runs
                                            // on EmergencyPrompt.executor in its place.
                                            if (index >= 0) {
                                                GuardEngine guard = g;
                                                String target = decision.packageName;
                                                JSONObject path = payload;
                                                if (path != null) {
                                                    try {
                                                        guard.submit(new ResidualCheckTask(guard, target, index, path, 0));
                                                    } catch (RejectedExecutionException rejected) {
                                                        final String packageName = target;
                                                        EmergencyPrompt.executor.execute(new TargetNotifyTask(guard, packageName, 5));
                                                    }
                                                }
                                            }
                                            RescueNotification.notifyRescueKind(g.context, "应用已删除");
                                            decision.finish(true);
                                        } else {
                                            // A failed or unconfirmed deletion is logged and
                                            // retried only while the decision is still active;
                                            // otherwise the decision is finished.
                                            if (decision.isActive()) {
                                                g.recordEvent("scriptDeletionRetry", decision.packageName, false, uninstall.optString("message", "卸载未完成，将继续轮询"));
                                                // A busy result retries without a notice; otherwise
                                                // only the call that flips retryNotified from false
                                                // to true posts it, so repeated retries don't repeat
                                                // the notice.
                                                if (!uninstall.optBoolean("busy") && decision.retryNotified.compareAndSet(false, true)) {
                                                    RescueNotification.notifySecurityKind(g.context, "删除暂未完成，将继续重试");
                                                }
                                                EmergencyPrompt.scheduleRetry(decision, index, this.payload);
                                            } else {
                                                decision.finish(true);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The uninstall path counts as done only when the result's
                                // confirmed is true; its residual check has the same index and
                                // payload conditions as the script path.
                                uninstall = g.requestUninstall(decision.packageName, decision.identity, true);
                                if (uninstall.optBoolean("confirmed") && index >= 0) {
                                    GuardEngine guard = g;
                                    String target = decision.packageName;
                                    JSONObject path = payload;
                                    if (path != null) {
                                        try {
                                            guard.submit(new ResidualCheckTask(guard, target, index, path, 0));
                                        } catch (RejectedExecutionException rejected) {
                                            final String packageName = target;
                                            EmergencyPrompt.executor.execute(new TargetNotifyTask(guard, packageName, 5));
                                        }
                                    }
                                }
                                if (uninstall.optBoolean("confirmed")) {
                                    RescueNotification.notifyRescueKind(g.context, "应用已删除");
                                    decision.finish(true);
                                } else {
                                    // When unconfirmed, retrying stops only if the package query
                                    // succeeded, the app is still installed and shouldStopRetry
                                    // agrees; a failed query or an app already gone schedules
                                    // another retry.
                                    JSONObject exists = g.client.queryPackage(decision.packageName);
                                    if (exists.optBoolean("ok") && exists.optBoolean("installed") && g.shouldStopRetry(decision.packageName, decision.identity)) {
                                        decision.finish(true);
                                    } else {
                                        EmergencyPrompt.scheduleRetry(decision, index, this.payload);
                                    }
                                }
                            }
                        } catch (Exception | LinkageError failure) {
                            // Any Exception or LinkageError above is logged with its message and
                            // retried, with the same one-time notice as the script path.
                            g.recordEvent("scriptDeletionRetry", decision.packageName, false, failure.getMessage());
                            if (decision.isActive() && decision.retryNotified.compareAndSet(false, true)) {
                                RescueNotification.notifySecurityKind(g.context, "删除暂未完成，将继续重试");
                            }
                            EmergencyPrompt.scheduleRetry(decision, index, this.payload);
                        }
                    } finally {
                        // Runs on every exit from mode 1, the early returns included, so running
                        // is false before afterRun is called.
                        decision.running.set(false);
                        decision.afterRun();
                    }

                }
                return;
            }
            default:
                // Any mode other than 0 and 1 behaves exactly like mode 0.
                EmergencyPrompt.handleDecision(this.decision, this.index, this.payload);
        }
    }
}
