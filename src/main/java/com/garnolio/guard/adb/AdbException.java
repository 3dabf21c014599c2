/*
 * Checked exceptions for the ADB code: a base type with a message and an optional cause, plus
 * three nested subclasses so callers can catch a wrong pairing code, a key store failure or a port
 * problem separately.
 */
package com.garnolio.guard.adb;

public class AdbException extends Exception {
    public static final class InvalidPairingCode extends AdbException {
        public InvalidPairingCode() {
            super("配对码不正确");
        }
    }

    public static final class KeyStore extends AdbException {
        public KeyStore(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final class Port extends AdbException {
        public Port(String message) {
            super(message);
        }
    }

    public AdbException(String message) {
        super(message);
    }

    public AdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
