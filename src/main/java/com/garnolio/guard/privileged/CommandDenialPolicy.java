/*
 * Pure boolean rules deciding whether a command may run and whether a one-time approval is
 * remembered.
 */
package com.garnolio.guard.privileged;

final class CommandDenialPolicy {
    private CommandDenialPolicy() {}

    public static boolean executionAllowed(boolean manager, boolean sessionAllowed, boolean tokenValid,
                                    boolean commandDenied) {
        // A manager bypasses every check; otherwise all three must hold, since && binds tighter
        // than ||.
        return manager || sessionAllowed && tokenValid && !commandDenied;
    }

    public static boolean shouldRemember(int result, boolean allowed, boolean onetime, boolean uiSucceeded,
                                  boolean grantRecorded) {
        return result == 0 && allowed && onetime && uiSucceeded && grantRecorded;
    }
}
