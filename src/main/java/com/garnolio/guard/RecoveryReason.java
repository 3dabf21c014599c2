/*
 * Reason codes are single-bit flags that can be combined. valid accepts any non-zero mix of the
 * four bits; for example 5 passes, while 0 and 16 fail.
 */
package com.garnolio.guard;

public final class RecoveryReason {
    public static final int LIFE_DEATH = 1;
    public static final int FREEZE = 2;
    public static final int SUSPEND = 4;
    public static final int HIDDEN = 8;
    public static final int VALID_MASK = LIFE_DEATH | FREEZE | SUSPEND | HIDDEN;
    private RecoveryReason() {}
    public static boolean valid(int reason) { return reason > 0 && (reason & ~VALID_MASK) == 0; }
}
