/*
 * Forwards a captured key event to the engine as an intervention. A non-empty trigger wins: the
 * engine gets a trigger of that kind and the key details are dropped. An empty trigger sends a key
 * intervention with code, time, repeat, downTime and phase. Both use the engine's triggerTime
 * field, not eventTime, and an empty package. Any Exception or LinkageError, a null trigger
 * included, fails the request.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class KeyEventTask implements Runnable {
    public final GuardEngine engine;
    public final int keyCode;
    public final long eventTime;
    public final boolean repeat;
    public final long downTime;
    public final String phase;
    public final String trigger;
    public final long requestId;

    public KeyEventTask(GuardEngine g, int keyCode, long eventTime, boolean repeat,
                 long downTime, String phase, String trigger, long requestId) {
        this.engine = g;
        this.keyCode = keyCode;
        this.eventTime = eventTime;
        this.repeat = repeat;
        this.downTime = downTime;
        this.phase = phase;
        this.trigger = trigger;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        KeyEventTask task = this;
        GuardEngine g = task.engine;
        int keyCode = task.keyCode;
        long eventTime = task.eventTime;
        boolean repeat = task.repeat;
        long downTime = task.downTime;
        String phase = task.phase;
        String trigger = task.trigger;
        long requestId = task.requestId;

        try {
            // The payload is built before the branch, so a JSON error here fails the request even
            // on the trigger path.
            JSONObject payload = new JSONObject().put("code", keyCode).put("time", eventTime).put("repeat", repeat).put("downTime", downTime).put("phase", phase);
            if (!trigger.isEmpty()) {
                g.dispatchIntervention("trigger", (new JSONObject()).put("kind", trigger), requestId, g.triggerTime, "");
            } else {
                g.dispatchIntervention("key", payload, requestId, g.triggerTime, "");
            }
        } catch (Exception | LinkageError failure) {
            g.failRequest(requestId, "快捷键介入未完成");
        }
    }
}
