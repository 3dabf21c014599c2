package com.garnolio.guard;

public final class AdbPairingTask implements Runnable {
    public final int action;
    public final AdbPairingService service;
    public final int code;

    /**
     * Argument order differs from field order: the action code comes last.
     */
    public AdbPairingTask(AdbPairingService service, int code, int action) {
        this.action = action;
        this.service = service;
        this.code = code;
    }

    public final void run() {
        switch (action) {
            case 0: {
                // The code is handed to every handler, so each one can tell which pairing attempt
                // it belongs to.
                AdbPairingService.connectIfCurrent(service, code);
                break;
            }
            case 1: {
                AdbPairingService.onPaired(service, code);
                break;
            }
            case 2: {
                AdbPairingService.onPairPortTimeout(service, code);
                break;
            }
            case 3:
            // Any unknown action is treated as a connect-port timeout.
            default: {
                AdbPairingService.onConnectPortTimeout(service, code);
                break;
            }
        }
    }
}
