package com.garnolio.guard;

import org.json.JSONObject;

/**
 * Engine work queued on one of its executors; the constructor overload fixes the kind. Kind 0
 * refreezes a package found unfrozen by the persistent-freeze pass (GuardTask 20); kinds 1 and 2
 * carry out a confirmed intervention action for its token.
 */
public final class EngineActionTask implements Runnable {
    public final int kind;
    public final GuardEngine engine;
    public final String packageName;
    public final String action;
    public final String reason;
    public final long value;

    /** Kind 0: generation is the engine generation read when the task was queued. */
    public EngineActionTask(GuardEngine engine, String packageName, long generation, String freezeMode) {
        this.kind = 0;
        this.engine = engine;
        this.packageName = packageName;
        this.value = generation;
        this.action = freezeMode;
        this.reason = null;
    }

    /** Kind 1: the action after its decision completed and the token was acknowledged. */
    public EngineActionTask(GuardEngine engine, String action, String reason, long token) {
        this.kind = 1;
        this.engine = engine;
        this.packageName = null;
        this.action = action;
        this.reason = reason;
        this.value = token;
    }

    /** Kind 2: the same action, handed over with its call time first. */
    public EngineActionTask(GuardEngine engine, long token, String action, String reason) {
        this.kind = 2;
        this.engine = engine;
        this.packageName = null;
        this.action = action;
        this.reason = reason;
        this.value = token;
    }

    @Override
    public void run() {
        if (kind != 0) {
            engine.performAction(action, reason, value, false);
            return;
        }
        try {
            // A changed generation (protection re-armed or stopped since queueing) drops the task.
            if (engine.generation.get() == value && engine.isProtectionEnabled()
                    && engine.needsRefreeze(packageName, action)) {
                JSONObject result = engine.freezeApp(packageName);
                engine.recordEvent("persistentFreeze", packageName, result.optBoolean("ok"), result.optString("message"));
            }
        } catch (Exception | LinkageError e) {
            engine.recordEvent("persistentFreeze", packageName, false, e.getMessage());
        } finally {
            // GuardTask 20 added the package before queueing; it may be queued again next pass.
            engine.recoveringPackages.remove(packageName);
        }
    }
}
