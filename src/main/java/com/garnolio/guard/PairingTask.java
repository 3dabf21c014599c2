/*
 * Runs a pairing step in the background, chosen by step. Steps 0 and 1 cast target to
 * AdbPairingService and call pairInBackground or launchInBackground with id, host and code. Any
 * other step treats target as a DnsFallbackListener. Only if id still equals the service's
 * attempts and discovery is running does it store the found host, stop discovery and execute with
 * code.
 */
package com.garnolio.guard;

public final class PairingTask implements Runnable {
    public final Object target;
    public final int id;
    public final String host;
    public final int code;
    public final int step;

    public PairingTask(Object obj, int i, String str, int i2, int i3) {
        this.step = i3;
        this.target = obj;
        this.id = i;
        this.host = str;
        this.code = i2;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                AdbPairingService adbPairingService = (AdbPairingService) target;
                int i = id;
                String host = this.host;
                int i2 = code;

                adbPairingService.pairInBackground(i, host, i2);
                return;
            case 1:
                AdbPairingService adbPairingService2 = (AdbPairingService) target;
                int i3 = id;

                String str2 = this.host;
                int i4 = code;

                adbPairingService2.launchInBackground(i3, str2, i4);
                return;
            default:
                AdbPairingService outer = ((AdbPairingService.DnsFallbackListener) target).service;
                int i5 = id;
                int i6 = outer.attempts;
                // Comparing id with attempts drops results from an earlier attempt. For example, a
                // result carrying id 2 that arrives after attempts has become 3 is ignored.
                if (i5 == i6) {
                    if (outer.discovery != null) {
                        outer.discoveredHost = this.host;
                        outer.stopDiscovery();
                        outer.execute(code);
                    }
                }
        }
    }
}
