/*
 * Runs deferred emergency follow-ups for one ticket, with kind choosing the action and each branch
 * returning early once its ticket or record is no longer current. Kind 0 closes this engine's
 * matching recovery overlay and shows a rescue notification. Kind 1 clears the current prompt and
 * queues a FallbackExecutorTask, and kind 2 shows the overlay again. The default branch builds and
 * submits an accessibility-recovery failure event.
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class EmergencyRecoveryTask implements Runnable {

    public final int kind;
    public final GuardEngine engine;
    public final long ticket;
    public final String packageName;

    /**
     * Engine-first argument order gives kind 3, handled by the default branch, while ticket-first
     * order gives kind 1, the prompt-clearing branch.
     */
    public EmergencyRecoveryTask(GuardEngine engine, String packageName, long ticket) {
        this.kind = 3;
        this.engine = engine;
        this.packageName = packageName;
        this.ticket = ticket;
    }

    public EmergencyRecoveryTask(
            long ticket,
            GuardEngine engine,
            String packageName
    ) {
        this.kind = 1;
        this.ticket = ticket;
        this.engine = engine;
        this.packageName = packageName;
    }

    public EmergencyRecoveryTask(
            int kind,
            long ticket,
            GuardEngine engine,
            String packageName
    ) {
        this.kind = kind;
        this.engine = engine;
        this.ticket = ticket;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                GuardEngine engine = this.engine;
                long ticket = this.ticket;
                String packageName = this.packageName;
                // An inactive ticket means the intervention has ended, so a late task neither
                // closes overlays nor notifies.
                if (!engine.isTicketActive(ticket)) return;
                // Only an overlay shown for this engine and this very ticket is closed; the rescue
                // notification is shown either way.
                if (EmergencyPrompt.targetEngine == engine
                        && EmergencyPrompt.recoveryOverlay != null
                        && EmergencyPrompt.recoveryOverlay.ticket == ticket) {
                    EmergencyPrompt.dismissOverlay(EmergencyPrompt.recoveryOverlay);
                }
                RescueNotification.showRescueNotification(engine.context, packageName);
                break;
            }
            case 1: {
                long ticket = this.ticket;
                GuardEngine engine = this.engine;
                String packageName = this.packageName;
                InterventionPromptState promptState = EmergencyPrompt.promptState;
                // A newer prompt replaces this ticket in promptState, so a stale task returns
                // without touching the prompt now showing.
                if (!promptState.isCurrent(ticket)) return;
                promptState.clear(ticket);
                EmergencyPrompt.dismissOverlay(EmergencyPrompt.prompt);
                EmergencyPrompt.prompt = null;
                EmergencyPrompt.executor.execute(new FallbackExecutorTask(
                        engine, packageName, 6));
                break;
            }
            case 2: {
                GuardEngine engine = this.engine;
                long ticket = this.ticket;
                String packageName = this.packageName;
                if (!engine.isTicketActive(ticket)) return;
                // The existing recovery overlay is handed on only when it belongs to this engine;
                // otherwise the reference starts out null.
                EmergencyPrompt.Overlay overlay = EmergencyPrompt.targetEngine == engine
                        ? EmergencyPrompt.recoveryOverlay : null;
                EmergencyPrompt.showOverlay(engine, packageName,
                        null,
                        new AtomicReference<>(overlay), ticket);
                break;
            }
            default: {
                GuardEngine engine = this.engine;
                String packageName = this.packageName;
                long ticket = this.ticket;
                try {
                    // The string must look like package|suffix, and index <= 0 rejects both a
                    // missing bar (-1) and an empty package (0). For "a.b|x" the index is 3 and
                    // the victim is "a.b".
                    int index = packageName.indexOf('|');
                    if (index <= 0) return;
                    // Act only while the failure record still belongs to this ticket
                    boolean current;
                    AccessibilityRepairFailures failures = engine.accessibilityRepairFailures;
                    synchronized (failures) {
                        current = failures.ticket == ticket;
                    }
                    if (!current || !engine.isGuardEnabled()) return;
                    // A live accessibility service with FreezeMonitor reporting healthy means
                    // recovery has succeeded, so no failure event is raised.
                    if (EmergencyAccessibilityService.instance != null
                            && FreezeMonitor.isHealthy(engine.context)) {
                        return;
                    }
                    String victim = packageName.substring(0, index);
                    // The full string must equal the key the engine builds for this victim now, so
                    // a key that no longer matches is ignored.
                    if (!packageName.equals(engine.recoveryKey(
                            victim))) {
                        return;
                    }
                    JSONObject blocker = new JSONObject()
                            .put("accessibilityRecoveryFailures", 3)
                            .put("accessibilityRecoveryAttemptVerified", true)
                            .put("accessibilityUnavailable", true);
                    JSONObject payload = new JSONObject()
                            .put("kind", "accessibilityRecoveryFailed")
                            .put("packageName", victim)
                            .put("facts", blocker)
                            .put("message", "无障碍连续三次恢复失败，"
                                    + "倒计时结束后冻结失联前的前台应用");
                    JSONObject view = engine.buildEvent("securityEvent", payload,
                            false, null);
                    // The ticket is checked again after buildEvent because the record may have
                    // been replaced meanwhile; if it was, any ticket buildEvent reserved is
                    // released so it is not left held.
                    AccessibilityRepairFailures latest = engine.accessibilityRepairFailures;
                    synchronized (latest) {
                        current = latest.ticket == ticket;
                    }
                    if (!current) {
                        if (view.has("ticket")) {
                            engine.releaseTicket(view.optLong("ticket"));
                        }
                        return;
                    }
                    // With a ticket, the event carries the victim's identity from the current
                    // package state; without one, the record's pending flag is cleared, still only
                    // for this ticket.
                    if (view.has("ticket")) {
                        view.put("expectedIdentity",
                                InterventionSnapshot.identityOf(engine.state.packages,
                                        victim));
                    } else {
                        AccessibilityRepairFailures pending = engine.accessibilityRepairFailures;
                        synchronized (pending) {
                            if (pending.ticket == ticket) {
                                pending.pending = false;
                            }
                        }
                    }
                    engine.submitEvent(view);
                } catch (Exception | LinkageError failure) {
                    // Any failure clears pending for this ticket so the record does not stay
                    // marked pending, then reports the error message.
                    AccessibilityRepairFailures failures = engine.accessibilityRepairFailures;
                    synchronized (failures) {
                        if (failures.ticket == ticket) {
                            failures.pending = false;
                        }
                    }
                    engine.reportFailure("accessibilityRecoveryFailed", "",
                            false, failure.getMessage());
                }
                break;
            }
        }
    }
}
