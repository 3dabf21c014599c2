/*
 * Confirms a pending intervention request before dispatching it. When the chosen identity is
 * non-empty and equals what InterventionSnapshot currently describes for the package, a trigger of
 * the given kind is dispatched with that identity, the request id and the start time. Otherwise,
 * or when an Exception or LinkageError is thrown, the request fails with a message for the user.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class InterventionTriggerTask implements Runnable {
    public final GuardEngine engine;
    public final String identity;
    public final String packageName;
    public final long eventId;
    public final String kind;
    public final long startTime;

    /**
     * The two longs come first, eventId then startTime, ahead of the engine and the strings.
     */
    public InterventionTriggerTask(long eventId, long startTime, GuardEngine engine, String identity, String packageName, String kind) {
        this.engine = engine;
        this.identity = identity;
        this.packageName = packageName;
        this.eventId = eventId;
        this.kind = kind;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        String identity = this.identity;
        String packageName = this.packageName;
        String kind = this.kind;
        long requestId = this.eventId;
        long triggeredAt = this.startTime;
        GuardEngine g = this.engine;
        try {
            // Only trigger if the selected identity still matches the installed app.
            if ((identity != null) && !identity.isEmpty() && identity.equals(InterventionSnapshot.describe(g.client.snapshotSource, packageName))) {
                // startTime is passed on as the trigger time.
                g.dispatchIntervention("trigger", new JSONObject().put("kind", kind).put("selectedIdentity", identity), requestId, triggeredAt, packageName);
            } else {
                g.failRequest(requestId, "应用身份已变化，请重新选择");
            }
        } catch (Exception | LinkageError failure) {
            g.failRequest(requestId, "介入目标确认失败");
        }
    }
}
