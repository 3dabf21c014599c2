package com.garnolio.guard;

final class ScriptContainmentDeadline {
    /** Delay after the start before containment may fire. */
    private static final long WINDOW_MS = 3_000L;

    public final String packageName;
    public final long deadline;
    public boolean fired;

    public ScriptContainmentDeadline(long startedAt, String packageName) {
        this.packageName = packageName;
        // Started at 10000, containment may fire from 13000.
        deadline = startedAt + WINDOW_MS;
    }

    /** Fires at most once, for the same package, once the deadline is reached. */
    public final synchronized boolean fireIfDue(long now, String candidate) {
        // Fires when now equals the deadline; other packages neither fire nor use up the single
        // shot.
        if (fired || !packageName.equals(candidate) || now < deadline) return false;
        fired = true;
        return true;
    }
}
