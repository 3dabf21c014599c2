/*
 * A two-argument merge function. Mode 0 combines DeferredContainment values, and any other mode
 * adds two Integers.
 */
package com.garnolio.guard;

import java.util.function.BiFunction;

public final class CounterRemapper implements BiFunction {

    public final int mode;

    public CounterRemapper(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object o1, Object o2) {
        switch (mode) {
            case 0: {
                GuardEngine.DeferredContainment previous = (GuardEngine.DeferredContainment) o1;
                GuardEngine.DeferredContainment latest = (GuardEngine.DeferredContainment) o2;
                // Equal keys yield a new value whose flag is set if either input's flag was set.
                // Different keys keep the latest value.
                if (previous.key.equals(latest.key)) {
                    return new GuardEngine.DeferredContainment(previous.key, previous.flag || latest.flag);
                }
                return latest;
            }
            default:
                // Unboxing throws NullPointerException if either argument is null.
                return Integer.sum((Integer) o1, (Integer) o2);
        }
    }
}
