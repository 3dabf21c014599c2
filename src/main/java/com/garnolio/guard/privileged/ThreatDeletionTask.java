/*
 * Runs one of two PrivilegedServer steps for a captured threat deletion, either performing it or
 * completing it, picked by kind.
 */
package com.garnolio.guard.privileged;

// Runnable that forwards to one of two threat-deletion lambda bodies, selected by kind.
public final class ThreatDeletionTask implements Runnable {
    public final PrivilegedServer server;
    public final PrivilegedServer.ThreatDeletion deletion;
    public final int kind;

    public ThreatDeletionTask(PrivilegedServer server, PrivilegedServer.ThreatDeletion deletion, int kind) {
        this.kind = kind;
        this.server = server;
        this.deletion = deletion;
    }

    @Override
    public final void run() {
        // Only kind 0 runs performDeletion; any other value runs completeDeletion, each with the
        // same server and deletion.
        switch (kind) {
            case 0:
                PrivilegedServer.performDeletion(server, deletion);
                return;
            default:
                PrivilegedServer.completeDeletion(server, deletion);
                return;
        }
    }
}
