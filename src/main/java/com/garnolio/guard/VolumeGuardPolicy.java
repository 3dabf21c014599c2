/*
 * Pure rule functions over a State owned by the caller, which detect a sustained series of volume
 * rises and, once a lowering has been signalled, any push back above the lowered level.
 */
package com.garnolio.guard;

abstract class VolumeGuardPolicy {
    public enum Action { NONE, LOWER, CONFLICT }

    public static final class State {
        public int lastVolume = -1;
        public long riseStart = -1L;
        public long lastRise = -1L;
        public int riseCount;
        public long lowerTime;
        public boolean lowered;
        public int loweredVolume;

        public final void reset() {
            riseStart = -1L;
            lastRise = -1L;
            riseCount = 0;
            lowered = false;
        }
    }

    // 连续多次升高音量后返回 LOWER；降低后若音量再次超过降低时的值则返回 CONFLICT。
    public static Action evaluate(State state, int volume, int maxVolume, long now, boolean resetVolumeSeries) {
        // The first sample only sets the baseline.
        if (state.lastVolume < 0) { state.lastVolume = volume; return Action.NONE; }
        if (volume < 0 || maxVolume <= 0) { state.reset(); state.lastVolume = volume; return Action.NONE; }
        if (resetVolumeSeries) {
            state.reset(); state.lastVolume = volume; return Action.NONE;
        }
        // While lowered, samples in the first 250 ms are ignored. After that, every sample above
        // loweredVolume returns CONFLICT, and the episode ends with a reset after 1200 ms without
        // such a sample.
        if (state.lowered) {
            state.lastVolume = volume;
            long elapsed = now - state.lowerTime;
            if (elapsed < 250) return Action.NONE;
            if (volume > state.loweredVolume) return Action.CONFLICT;
            if (elapsed >= 1200) state.reset();
            return Action.NONE;
        }
        if (volume > state.lastVolume) recordRise(state, now);
        state.lastVolume = volume;
        // LOWER needs at least 3 rises, the last one within 1200 ms, and a series spanning at
        // least 3000 ms. Rises at 0, 1000, 2000 and 3000 ms give a count of 4 and a span of 3000,
        // so LOWER is returned at 3000.
        if (state.riseStart < 0 || state.riseCount < 3
                || now - state.lastRise > 1200 || now - state.riseStart < 3000) return Action.NONE;
        // Also blocks a new LOWER within 3000 ms of the previous lowerTime.
        if (state.lowered || now - state.lowerTime <= 3000) return Action.NONE;
        state.lowered = true;
        state.lowerTime = now;
        state.loweredVolume = volume;
        return Action.LOWER;
    }

    public static void recordRise(State state, long now) {
        if (state.lowered) return;
        // A gap over 1200 ms since the last rise starts a new series.
        if (state.riseStart < 0 || now - state.lastRise > 1200) {
            state.riseStart = now;
            state.riseCount = 0;
        }
        state.lastRise = now;
        state.riseCount++;
    }
}
