/*
 * Runs one of eight PrivilegedServer static routines on the server captured at construction, so
 * one Runnable class can stand for every worker, loop and callback listed in the switch.
 */
package com.garnolio.guard.privileged;

// Runnable that forwards to one of several PrivilegedServer lambda bodies, selected by kind.
public final class ServerTask implements Runnable {
    public final PrivilegedServer server;
    public final int kind;

    public ServerTask(PrivilegedServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final void run() {
        // Kinds 0 through 6 each map to one routine. Any other value, negatives included, falls
        // through to executeWorker, so a wrong kind runs that routine instead of failing.
        switch (kind) {
            case 0:
                PrivilegedServer.enforcementLoop(server);
                return;
            case 1:
                PrivilegedServer.processDiscoveryLoop(server);
                return;
            case 2:
                PrivilegedServer.loginWorker(server);
                return;
            case 3:
                PrivilegedServer.loginCallback(server);
                return;
            case 4:
                PrivilegedServer.heartbeatLoop(server);
                return;
            case 5:
                PrivilegedServer.startWorker(server);
                return;
            case 6:
                PrivilegedServer.startCallback(server);
                return;
            default:
                PrivilegedServer.executeWorker(server);
                return;
        }
    }
}
