/*
 * A Runnable that, when run, passes its AdbMdns and int to AdbMdns.runStartCallback for mode 0, or
 * to AdbMdns.runStopCallback for any other mode.
 */
package com.garnolio.guard.adb;

public final class AdbMdnsPairTask implements Runnable {
    public final int mode;
    public final AdbMdns mdns;
    public final int param;

    public AdbMdnsPairTask(AdbMdns mdns, int param, int mode) {
        this.mode = mode;
        this.mdns = mdns;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AdbMdns.runStartCallback(mdns, param);
                return;
            default:
                AdbMdns.runStopCallback(mdns, param);
                return;
        }
    }
}
