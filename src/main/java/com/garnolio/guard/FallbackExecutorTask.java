package com.garnolio.guard;

import org.json.JSONObject;

/**
 * Background follow-up for one package, chosen by kind. Kind 12 re-applies the stored script
 * containment to a source that came back (queued by GuardTask's relapse pass, which added the
 * package to recoveringPackages first). Kind 6 runs after an emergency prompt was withdrawn
 * unanswered: the rescue notification tells the user instead.
 */
public final class FallbackExecutorTask implements Runnable {
    public final GuardEngine engine;
    public final String packageName;
    public final int kind;

    public FallbackExecutorTask(GuardEngine engine, String packageName, int kind) {
        this.engine = engine;
        this.packageName = packageName;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 6) {
            RescueNotification.showRescueNotification(engine.context, packageName);
            return;
        }
        try {
            // Null means nothing was left to contain (no record, allowlisted or whitelisted).
            JSONObject result = ScriptInterception.interveneIfContained(
                    engine.context, engine.privileges, packageName, engine.useRoot());
            if (result != null) {
                engine.recordEvent("scriptRelapse", packageName, result.optBoolean("ok"), result.optString("message"));
            }
        } catch (Exception | LinkageError e) {
            engine.recordEvent("scriptRelapse", packageName, false, e.getMessage());
        } finally {
            engine.recoveringPackages.remove(packageName);
        }
    }
}
