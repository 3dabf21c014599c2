/*
 * Adds one to an int and caps the result at 2, so 0 becomes 1 and 1 or more becomes 2, whatever
 * kind holds.
 */
package com.garnolio.guard;

import java.util.function.IntUnaryOperator;

public final class CappedIncrement implements IntUnaryOperator {
    public final int kind;

    public CappedIncrement(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(int value) {
        switch (kind) {
            case 0:
                return Math.min(2, value + 1);
            default:
                return Math.min(2, value + 1);
        }
    }
}
