/*
 * Runs a trigger dispatch for a ticket off the calling thread. Any kind except 0 re-queues an
 * equal task as kind 0 on the engine's executor. Kind 0 calls dispatchTrigger and turns any
 * exception or LinkageError into prompt cleanup and a failure report.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class TriggerDispatchTask implements Runnable {

    public final int kind;
    public final GuardEngine engine;
    public final JSONObject request;
    public final JSONObject options;
    public final long ticket;

    public TriggerDispatchTask(
            GuardEngine engine,
            JSONObject source,
            JSONObject value,
            long ticket,
            int i
    ) {
        this.kind = i;
        this.engine = engine;
        this.request = source;
        this.options = value;
        this.ticket = ticket;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GuardEngine engine = this.engine;
                JSONObject request = this.request;
                JSONObject options = this.options;
                long ticket = this.ticket;
                try {
                    engine.dispatchTrigger(request, options, ticket);
                } catch (Exception | LinkageError failure) {
                    Throwable error = failure;
                    // Whether cancelPrompt returns true decides whether the ticket is released
                    // here.
                    boolean emergency = EmergencyPrompt
                            .cancelPrompt(ticket, engine);
                    // The ticket-first constructor makes kind 1, which clears the prompt for this
                    // ticket if it is still current; the message string sits in its packageName
                    // field.
                    EmergencyPrompt.mainHandler.post(new EmergencyRecoveryTask(
                            ticket,
                            engine,
                            "介入目标确认失败，请打开 Moonshot 查看执行通道"
                    ));
                    if (emergency) {
                        engine.releaseTicket(ticket);
                    }
                    engine.reportFailure("trigger", "", false, error.toString());
                }
                break;
            default:
                GuardEngine owner = this.engine;
                // The copy keeps request, options and ticket, so only the kind differs.
                owner.executor
                        .execute(new TriggerDispatchTask(
                                owner, this.request, this.options, this.ticket, 0));
                break;
        }
    }
}
