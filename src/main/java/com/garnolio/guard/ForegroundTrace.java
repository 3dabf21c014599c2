package com.garnolio.guard;

/**
 * Holds no state; the only constructor takes no arguments.
 */
final class ForegroundTrace {
    public ForegroundTrace() {
    }
}
