/*
 * A Runnable that calls one of two static ExtensionProtection reconnect routines on the stored
 * instance: mode 0 calls reconnectIfAllowed, and any other mode calls runReconnect.
 */
package com.garnolio.guard;

public final class ExtensionProtectionTask implements Runnable {
    public final ExtensionProtection protection;
    public final int mode;

    public ExtensionProtectionTask(ExtensionProtection protection, int mode) {
        this.mode = mode;
        this.protection = protection;
    }

    @Override public final void run() {
        switch (this.mode) {
            case 0:
                ExtensionProtection.reconnectIfAllowed(this.protection);
                return;
            default:
                ExtensionProtection.runReconnect(this.protection);
                return;
        }
    }
}
