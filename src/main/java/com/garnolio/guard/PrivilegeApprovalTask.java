/*
 * Runnable that delivers a yes/no answer to a privilege request. Mode 0 answers a deferred request
 * in ExtensionProtection. Any other mode sends an "approveBuiltinPrivilege" request from the home
 * UI, with the request id and a numeric mode.
 */
package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivilegeApprovalTask implements Runnable {

    public final int mode;
    public final Object target;
    public final String request;
    public final boolean enabled;

    public PrivilegeApprovalTask(int mode, Object target, String request, boolean enabled) {
        this.mode = mode;
        this.target = target;
        this.request = request;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ExtensionProtection.answerDeferred((ExtensionProtection) this.target, this.request, this.enabled);
                return;
            default:
                NativeHomeUi nativeHomeUi = (NativeHomeUi) this.target;
                JSONObject payload = NativeHomeUi.jsonOf("requestId", this.request);
                boolean enabled = this.enabled;
                // The answer is encoded as 1 for enabled and 2 otherwise; a JSONException from put
                // is ignored, so the request is still sent.
                Integer mode = enabled ? 1 : 2;
                try {
                    payload.put("mode", mode);
                } catch (JSONException ignored) {
                }
                // The callback also receives the enabled flag so it can act on the chosen answer.
                nativeHomeUi.sendRequest("approveBuiltinPrivilege", payload, new WirelessPairingCallback(1, nativeHomeUi, enabled));
                return;
        }
    }
}
