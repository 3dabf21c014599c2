/*
 * Supplies true for every mode, including 0, so the mode value never changes the result.
 */
package com.garnolio.guard;

import java.util.function.BooleanSupplier;

public final class ModeOption implements BooleanSupplier {

    public final int mode;

    public ModeOption(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean getAsBoolean() {
        switch (mode) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
