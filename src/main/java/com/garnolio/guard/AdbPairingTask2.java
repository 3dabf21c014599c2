package com.garnolio.guard;

/**
 * A delayed step of one pairing attempt. It stops if a newer attempt has started or discovery is
 * already gone (null).
 */
public final class AdbPairingTask2
implements Runnable {
    public final int expectedId;
    public final AdbPairingService$1 owner;
    public final String pairingCode;
    public final String host;
    public final int port;

    public AdbPairingTask2(AdbPairingService$1 owner, int expectedId, String pairingCode, int port, String host) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.pairingCode = pairingCode;
        this.port = port;
        this.host = host;
    }

    @Override
    public final void run() {
        AdbPairingService adbPairingService = this.owner.this$0;
        // Only continue if this attempt is still the current one and discovery is running
        if (this.expectedId != AdbPairingService.getAttempts(adbPairingService)) return;
        if (AdbPairingService.getDiscovery(adbPairingService) == null) return;
        AdbPairingService.setDiscoveredHost(adbPairingService, pairingCode);
        AdbPairingService.runStopDiscovery(adbPairingService);
        // Discovery is stopped before pairing starts, and expectedId is passed on to tie the
        // pairing to this attempt.
        AdbPairingService.runPerformPair(adbPairingService, port, host, expectedId);
    }
}
