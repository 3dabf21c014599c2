/*
 * Defers a behavior-watch check of one package and watch to whatever thread runs it, through
 * GuardEngine.checkBehaviorWatch.
 */
package com.garnolio.guard;

/**
 * Runnable implementation for behavior watch evaluation.
 */
public final class BehaviorWatchRunnable implements Runnable {
    public final int kind;
    public final GuardEngine engine;
    public final String packageName;
    public final GuardEngine.BehaviorWatch watch;

    public BehaviorWatchRunnable(GuardEngine engine, String packageName, GuardEngine.BehaviorWatch watch, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.packageName = packageName;
        this.watch = watch;
    }

    @Override
    public final void run() {
        // Both branches make the same call, so kind does not change what runs.
        switch (kind) {
            case 0:
                engine.checkBehaviorWatch(packageName, watch);
                break;
            default:
                engine.checkBehaviorWatch(packageName, watch);
                break;
        }
    }
}
