/*
 * Carries a JSON payload into a deferred call chosen by kind: kind 0 hands a pending approval and
 * its payload to the gateway, and every other kind reports a blocked command for a String subject
 * through the server.
 */
package com.garnolio.guard.privileged;

import org.json.JSONObject;

/** 携带 JSON 负载、按 kind 分派的延迟动作。 */
public final class DeferredJsonAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final JSONObject payload;

    public DeferredJsonAction(Object owner, Object subject, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((com.garnolio.guard.privileged.ApprovalGateway) owner).deliverPermission(
                        (com.garnolio.guard.privileged.ApprovalGateway.Pending) subject, payload);
                break;
            // Casts are only checked when run executes, so a mismatched owner or subject fails on
            // the executing thread, not at construction.
            default:
                PrivilegedServer.notifyBlockedCommandFor(
                        (com.garnolio.guard.privileged.PrivilegedServer) owner,
                        (String) subject, payload);
                break;
        }
    }
}
