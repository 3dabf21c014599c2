/*
 * Runs one of four AdbPairingService callbacks chosen by action and passes code to it; any action
 * other than 0, 1 or 2 takes the connect-timeout path.
 */
package com.garnolio.guard;

public final class AdbPairingTask implements Runnable {
    public final int action;
    public final AdbPairingService service;
    public final int code;

    public AdbPairingTask(AdbPairingService service, int code, int action) {
        this.action = action;
        this.service = service;
        this.code = code;
    }

    public final void run() {
        switch (action) {
            case 0: {
                // Connects only while code still equals the service's attempts counter, so a task
                // made for an earlier attempt does nothing once the counter has moved on.
                if (code == service.attempts) service.connectAndLaunch();
                break;
            }
            case 1: {
                service.onPaired(code);
                break;
            }
            case 2: {
                service.onPairPortTimeout(code);
                break;
            }
            case 3:
            default: {
                service.onConnectTimeout(code);
                break;
            }
        }
    }
}
