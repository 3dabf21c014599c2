/*
 * Runnable that passes a payload to EmergencyPrompt.handlePayload and then runs a follow-up
 * callback.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class CallbackTask implements Runnable {

    public final int mode;
    public final JSONObject payload;
    public final Runnable callback;

    public CallbackTask(JSONObject payload, Runnable callback, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                EmergencyPrompt.handlePayload(this.payload);
                Runnable runnable = this.callback;
                // In mode 0 the callback is optional.
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            default:
                // In other modes the callback must be non-null, since it is run without a check.
                EmergencyPrompt.handlePayload(this.payload);
                this.callback.run();
                return;
        }
    }
}
