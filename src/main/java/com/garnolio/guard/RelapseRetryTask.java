/*
 * Re-sends the stored intervention for a package whose behaviour relapsed, then decides whether to
 * try again. A mode 0 run checks that guarding still applies and the package snapshot is
 * unchanged, sends runtimeReapply, registers the returned ticket in the engine's ticket maps and
 * applies the event. On failure it schedules a mode 2 task with a growing delay, which hands
 * control back to engine.handleRelapse. Either way it persists the watch state.
 */
package com.garnolio.guard;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Re-applies the intervention for a behavioural relapse and schedules retries.
 * Any mode other than 0 hands the next attempt back to the engine.
 */
public final class RelapseRetryTask implements Runnable {
    public final int mode;
    public final GuardEngine engine;
    public final String packageName;
    public final GuardEngine.BehaviorWatch watch;
    public final int attempt;
    public RelapseRetryTask(GuardEngine engine, String packageName, GuardEngine.BehaviorWatch watch, int attempt, int mode) {
        this.mode = mode; this.engine = engine; this.packageName = packageName; this.watch = watch; this.attempt = attempt;
    }
    @Override public final void run() {
        if (mode != 0) {
            // The attempt count grows by one per round and stops at 20.
            engine.handleRelapse(packageName, watch, Math.min(20, attempt + 1));
            return;
        }
        boolean retry = false;
        long ticket = 0L;
        try {
            // Any of these conditions ends the attempt with retry false and ticket 0, so finally
            // clears the pending flags and releases nothing.
            if (!engine.isGuardEnabled() || engine.exemptPackages.contains(packageName)
                    || EmergencyPrompt.isPromptActive(engine, packageName)
                    || !engine.isPackageTracked(packageName)
                    || !watch.snapshot.equals(InterventionSnapshot.describe(engine.context, packageName))) return;
            JSONObject request = new JSONObject().put("packageName", packageName).put("action", watch.action)
                    .put("mode", watch.mode).put("scriptAction", watch.scriptAction);
            // Custom mode also sends the custom action and its list.
            if ("custom".equals(watch.mode)) request.put("customAction", watch.customAction)
                    .put("customActions", new JSONArray(watch.customActions));
            JSONObject response = engine.sendCommand("runtimeReapply", request, false, packageName);
            ticket = response.optLong("ticket");
            // A missing or non-positive ticket counts as a busy core and leads to a retry.
            if (!response.optBoolean("ok") || ticket <= 0) {
                retry = true;
                engine.recordEvent("runtimeRelapse", packageName, false, response.optString("message", "复发处置核心繁忙"));
                return;
            }
            // Registers the ticket in every per-ticket map before applying the event, so later
            // handling can find the package, snapshot, mode and source.
            engine.ticketBinding.bind(ticket, packageName, watch.snapshot);
            engine.ticketSnapshots.put(ticket, watch.snapshot); engine.ticketPackages.put(ticket, packageName);
            engine.ticketModes.put(ticket, watch.mode); engine.ticketScriptActions.put(ticket, watch.scriptAction);
            engine.ticketSources.put(ticket, "runtimeRelapse"); engine.relapseTickets.add(ticket);
            engine.ticketCustomActions.put(ticket, new JSONObject().put("customAction", watch.customAction).put("customActions", new JSONArray(watch.customActions)));
            engine.trackTicket(ticket, packageName);
            String applied = response.optString("event", watch.action);
            JSONObject retryResponse = engine.applyEvent(applied, packageName, ticket, true, null, false);
            // Read as (ok and no retry pending) or cancelled: cancellation always stops retrying,
            // and success still retries while the watch marks a retry pending.
            if (retryResponse.optBoolean("ok") && !watch.retryPending || retryResponse.optBoolean("cancelled")) {
                retry = false;
            } else {
                retry = true;
            }
            if (retry) engine.recordEvent("runtimeRelapse", packageName, false,
                    retryResponse.optString("message", "复发处置未完成"));
        } catch (Exception | LinkageError error) {
            // Any exception or linkage error schedules another try instead of dropping the
            // relapse.
            retry = true;
            engine.recordEvent("runtimeRelapse", packageName, false, "复发处置重试中：" + error.getMessage());
        } finally {
            // Releases the ticket only when one was issued and canBind still holds for it.
            if (ticket > 0 && engine.ticketBinding.canBind(ticket)) engine.releaseTicket(ticket);
            if (retry && engine.isGuardEnabled() && !engine.exemptPackages.contains(packageName)
                    && !EmergencyPrompt.isPromptActive(engine, packageName)
                    && !EmergencyPrompt.isPromptPending(engine, packageName)) {
                // Delay grows by 500 ms per attempt and stops at 5000 ms: attempt 0 waits 500 ms,
                // attempt 3 waits 2000 ms, attempt 9 or more waits 5000 ms.
                engine.scheduler.schedule(new RelapseRetryTask(engine, packageName, watch, attempt, 2),
                        Math.min(5000L, (attempt + 1) * 500L), TimeUnit.MILLISECONDS);
            } else {
                // No retry, so the watch is freed for a new relapse.
                watch.retryPending = false; watch.inFlight.set(false);
            }
            // A persistence failure is only recorded, so it cannot undo the scheduling decision
            // above.
            try { engine.persistWatch(packageName, watch); } catch (Exception | LinkageError ignored) {
                engine.recordEvent("runtimeRetry", packageName, false, "重试状态待持久化");
            }
        }
    }
}
