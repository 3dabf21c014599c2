/*
 * Remapping function shaped for Map.compute. It keeps the current value only when that value
 * already belongs to the captured key, and otherwise returns a fresh one. Mode 0 matches
 * VerifiedWindowRetryState by tag; any other mode matches BehaviorWatch by key.
 */
package com.garnolio.guard;

import java.util.function.BiFunction;

public final class WatchStateFunction implements BiFunction {
    public final String key;
    public final int mode;

    public WatchStateFunction(String key, int mode) {
        this.mode = mode;
        this.key = key;
    }

    @Override
    public final Object apply(Object mutationKey, Object currentValue) {
        switch (mode) {
            case 0:
                VerifiedWindowRetryState state = (VerifiedWindowRetryState) currentValue;
                String tag = key;
                if (state != null && tag.equals(state.tag)) {
                    return state;
                }
                return new VerifiedWindowRetryState(tag);
            default:
                GuardEngine.BehaviorWatch watch = (GuardEngine.BehaviorWatch) currentValue;
                String watchId = key;
                if (watch != null && watchId.equals(watch.key)) {
                    return watch;
                }
                return new GuardEngine.BehaviorWatch(watchId, new BehaviorEscalationState(), null);
        }
    }
}
