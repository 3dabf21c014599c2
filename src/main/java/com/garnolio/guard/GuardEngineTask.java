/*
 * Runs one of two GuardEngine jobs for a given generation. Mode 0 performs target verification and
 * schedules another run if a request came in meanwhile. Any other mode is a timeout check that
 * marks a pending sync as "timeout".
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GuardEngineTask implements Runnable {
    public final int mode;
    public final GuardEngine engine;
    public final int generation;

    public GuardEngineTask(GuardEngine engine, int generation, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.generation = generation;
    }

    @Override
    public void run() {
        if (mode == 0) {
            AtomicBoolean pending = engine.verifyRequested;
            AtomicBoolean running = engine.verifyRunning;
            try {
                engine.verifyTargets(generation);
            } finally {
                // A request that arrived during this run schedules another one.
                running.set(false);
                if (pending.getAndSet(false)) engine.scheduleVerify();
            }
            return;
        }

        // All three conditions must hold. A timeout task left from an older generation, or one
        // that fires after verification ended or the state changed, leaves syncState untouched.
        if ("pending".equals(engine.syncState)
                && generation == engine.syncGeneration.get()
                && engine.verifyRunning.get()) {
            // The same request is still pending: mark it as timed out.
            engine.syncState = "timeout";
        }
    }
}
