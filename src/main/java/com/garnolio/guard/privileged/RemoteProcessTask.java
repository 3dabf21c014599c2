package com.garnolio.guard.privileged;

// Runnable that forwards to one of several RemoteProcess lambda bodies, selected by kind.
public final class RemoteProcessTask implements Runnable {
    public final int kind;
    public final ClientSession.RemoteProcess process;

    public RemoteProcessTask(ClientSession.RemoteProcess process, int kind) {
        this.kind = kind;
        this.process = process;
    }

    @Override
    public final void run() {
        // Kinds 0–2 each select one call. Every other value, negatives included, runs feed (client
        // input, capped at 65536 bytes) with the same process captured at construction.
        switch (kind) {
            case 0:
                process.stdoutPump();
                return;
            case 1:
                process.stderrPump();
                return;
            case 2:
                process.waitWatchdog();
                return;
            default:
                process.feed();
                return;
        }
    }
}
