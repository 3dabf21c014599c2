/*
 * Runs either the worker or the callback step of attaching a client session, passing the server
 * and session captured at construction.
 */
package com.garnolio.guard.privileged;

// Runnable that forwards to one of two client-session lambda bodies, selected by kind.
public final class SessionTask implements Runnable {
    public final PrivilegedServer server;
    public final ClientSession session;
    public final int kind;

    public SessionTask(PrivilegedServer server, ClientSession session, int kind) {
        this.kind = kind;
        this.server = server;
        this.session = session;
    }

    @Override
    public final void run() {
        // Only kind 0 runs attachClientWorker; any other value runs attachClientCallback.
        switch (kind) {
            case 0:
                PrivilegedServer.attachClientWorker(server, session);
                return;
            default:
                PrivilegedServer.attachClientCallback(server, session);
                return;
        }
    }
}
