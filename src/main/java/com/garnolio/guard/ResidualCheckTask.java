/*
 * Verifies after a script deletion that a package's residue is gone and logs the result. It calls
 * ScriptResidualCheck with the engine's context, privileges and readiness and the installer
 * details captured at construction, then records the whole result as a scriptDeletionResidual
 * event.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class ResidualCheckTask implements Runnable {
    public final int mode;
    public final GuardEngine engine;
    public final String packageName;
    public final int installerKind;
    public final JSONObject installerDescriptor;

    public ResidualCheckTask(GuardEngine engine, String packageName, int installerKind, JSONObject installerDescriptor, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.packageName = packageName;
        this.installerKind = installerKind;
        this.installerDescriptor = installerDescriptor;
    }

    @Override
    public void run() {
        JSONObject result = ScriptResidualCheck.verifyResidualRemoval(engine.context, engine.privileges, packageName, installerKind, installerDescriptor, engine.isReady(), true);
        // The event's success flag is the result's installedForUserConfirmedRemoved value, which
        // counts as false when the key is missing.
        engine.recordEvent("scriptDeletionResidual", packageName, result.optBoolean("installedForUserConfirmedRemoved"), result.toString());
    }
}
