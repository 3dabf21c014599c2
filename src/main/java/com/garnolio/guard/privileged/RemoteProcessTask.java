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
        // Kinds 0–2 each select one call. Every other value, negatives included, runs
        // enforceRuntimeCheck with the same process captured at construction.
        switch (kind) {
            case 0:
                ClientSession.RemoteProcess.pumpStdout(process);
                return;
            case 1:
                ClientSession.RemoteProcess.pumpStderr(process);
                return;
            case 2:
                ClientSession.RemoteProcess.enforceRuntimeDeadline(process);
                return;
            default:
                ClientSession.RemoteProcess.enforceRuntimeCheck(process);
                return;
        }
    }
}
