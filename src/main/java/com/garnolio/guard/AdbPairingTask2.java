/*
 * Runs one pairing step for the service: if its attempt is still current and discovery is active,
 * it records the host, stops discovery and pairs using the given port and code.
 */
package com.garnolio.guard;

public final class AdbPairingTask2
implements Runnable {
    /**
     * Snapshot of the service's attempts counter. Once another attempt starts, the two values
     * differ and run does nothing.
     */
    public final int expectedId;
    public final AdbPairingService.AsyncDnsListener owner;
    public final String pairingCode;
    public final String host;
    public final int port;

    public AdbPairingTask2(AdbPairingService.AsyncDnsListener owner, int expectedId, String pairingCode, int port, String host) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.pairingCode = pairingCode;
        this.port = port;
        this.host = host;
    }

    @Override
    public final void run() {
        AdbPairingService adbPairingService = this.owner.service;
        // Only continue if this attempt is still the current one and discovery is running
        if (this.expectedId != adbPairingService.attempts) return;
        if (adbPairingService.discovery == null) return;
        adbPairingService.discoveredHost = host;
        adbPairingService.stopDiscovery();
        adbPairingService.performPair(port, pairingCode, expectedId);
    }
}
