/*
 * Runs deferred work as a Callable, chosen by mode. Mode 0 restores a package the guard engine had
 * blocked. It clears prompts, schedules and containment, restores through Privileges, then
 * re-reads the system state and installation identity before reporting success, removal or a
 * pending result as JSON. Modes 1 and 2 hand pending requests back to ShizukuExtensionServer. Any
 * throwable, checked or not, leaves call unchanged through rethrow.
 */
package com.garnolio.guard;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryTask implements Callable {
    public final int mode;
    public final Object owner;
    public final Object argument;

    public RecoveryTask(Object owner, int mode, Object argument) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object call() throws JSONException {
        String installationIdentity;
        try {
        switch (this.mode) {
            case 0:
                GuardEngine engine = (GuardEngine) this.owner;
                String packageName = (String) this.argument;
                Privileges privileges = engine.privileges;
                Context context = engine.context;
                ConcurrentHashMap.KeySetView inFlight = engine.recoveringPackages;
                JSONObject result;
                try {
                    // Local intervention state is torn down before the system state is queried, so
                    // even a package found deleted leaves no prompt, scheduled intervention or
                    // block state behind.
                    EmergencyPrompt.dismiss(engine, packageName, false);
                    engine.cancelScheduledIntervention(packageName);
                    engine.clearBlockState(packageName);
                    ScriptInterception.clearContainment(context, packageName);
                    JSONObject state = privileges.queryPackageState(packageName);
                    JSONObject cached = (JSONObject) engine.interventionRecords().get(packageName);
                    RecoveryObservation.Status absentStatus = RecoveryObservation.Status.ABSENT;
                    // A package that is already absent needs no restore; only its intervention
                    // record is unlinked, using the cached installation identity.
                    if (GuardEngine.statusOf(state) == absentStatus) {
                        installationIdentity = cached == null ? "" : cached.optString("installationIdentity");
                        // With no cached identity there is nothing to unlink, so a synthetic ok
                        // result is used and pending comes out false; a failed unlink makes
                        // pending true.
                        JSONObject unlinkResult = installationIdentity.isEmpty()
                                ? new JSONObject().put("ok", true)
                                : engine.unlinkRecord(packageName, installationIdentity, true);
                        result = new JSONObject().put("ok", true).put("removed", true)
                                .put("pending", !unlinkResult.optBoolean("ok"))
                                .put("packageName", packageName).put("state", state).put("message", "应用已删除，无需恢复");
                    } else {
                        String identityBefore;
                        try {
                            // The identity read before restoring is needed for the later
                            // comparison. If it cannot be read, the task stops with a pending
                            // result, and the finally block still releases the package.
                            identityBefore = InterventionSnapshot.describeInstalled(context, packageName);
                        } catch (Exception | LinkageError ignored) {
                            result = new JSONObject().put("ok", true).put("pending", true).put("state", state)
                                    .put("message", "安装身份核验中，请刷新查看");
                            return result;
                        }
                        // The same command task, built with the identity read before restoring, is
                        // passed both to the restore and to the later enable command.
                        InterventionCommandTask commandTask = new InterventionCommandTask(1, engine, identityBefore, packageName);
                        result = privileges.restorePackage(packageName, engine.currentUserId(), commandTask);
                        JSONObject afterState = privileges.verifyHiddenState(packageName, engine.currentUserId());
                        RecoveryObservation.Status afterStatus = GuardEngine.statusOf(afterState);
                        // The package may vanish during the restore, and is then handled like the
                        // absent case above.
                        if (afterStatus == absentStatus) {
                            installationIdentity = cached == null ? "" : cached.optString("installationIdentity");
                            if (!installationIdentity.isEmpty()) {
                                engine.unlinkRecord(packageName, installationIdentity, true);
                            }
                            result = new JSONObject().put("ok", true).put("removed", true).put("state", afterState)
                                    .put("message", "应用已删除，无需恢复");
                        } else if (afterStatus == RecoveryObservation.Status.UNKNOWN) {
                            result = new JSONObject().put("ok", true).put("pending", true).put("state", afterState)
                                    .put("message", "恢复状态核验中，请刷新查看");
                        } else {
                            String identityAfter = "";
                            try {
                                identityAfter = InterventionSnapshot.describeInstalled(context, packageName);
                            } catch (Exception | LinkageError ignored) {
                            }
                            // A different identity after restoring is reported as pending, and
                            // nothing is enabled or cleared; this includes an empty identity when
                            // it could not be read.
                            if (!identityBefore.equals(identityAfter)) {
                                result = new JSONObject().put("ok", true).put("pending", true).put("state", afterState)
                                        .put("message", "应用安装已变化或状态未确认，请重新检查");
                            } else if (result.optBoolean("ok")
                                    || afterStatus == RecoveryObservation.Status.RESTORED) {
                                // This branch needs either a successful restore call or an
                                // observed RESTORED status; otherwise the restorePackage result is
                                // returned unchanged.
                                boolean swapOk = true;
                                // The enable command runs only when a cached record exists and its
                                // identity matches the one read before restoring; without such a
                                // record swapOk stays true.
                                if (cached != null && RecoveryObservation.matchesObservation(
                                        cached.optString("installationIdentity"), identityBefore)) {
                                    JSONObject swapResult = engine.runPackageCommand("enable", packageName, 0L, true,
                                            commandTask, true);
                                    swapOk = swapResult.optBoolean("ok");
                                }
                                if (!swapOk) {
                                    result = new JSONObject().put("ok", true).put("pending", true).put("state", afterState)
                                            .put("message", "系统状态已更新，恢复记录核验中");
                                } else {
                                    // State is read a third time, after the enable command, and
                                    // block state and containment are cleared again only if that
                                    // read shows RESTORED.
                                    JSONObject currentState = privileges.verifyHiddenState(
                                            packageName, engine.currentUserId());
                                    boolean restored = GuardEngine.statusOf(currentState) == RecoveryObservation.Status.RESTORED;
                                    if (restored) {
                                        engine.clearBlockState(packageName);
                                        ScriptInterception.clearContainment(context, packageName);
                                    }
                                    engine.recordEvent("recoveryState", packageName, restored, currentState.toString());
                                    boolean unknown = GuardEngine.statusOf(currentState) == RecoveryObservation.Status.UNKNOWN;
                                    // ok is true for RESTORED or UNKNOWN, and pending is true only
                                    // for UNKNOWN; any other status yields ok false with the
                                    // still-restricted message.
                                    result = new JSONObject().put("ok", restored || unknown).put("pending", unknown)
                                            .put("packageName", packageName).put("state", currentState)
                                            .put("message", restored ? "应用已恢复" : unknown
                                            ? "恢复状态核验中，请刷新查看" : "应用仍被系统限制");
                                }
                            }
                        }
                    }
                } finally {
                    // The package is removed from recoveringPackages on every exit, including the
                    // early return and exceptions, so it is not left marked as recovering.
                    inFlight.remove(packageName);
                }
                return result;
            case 1:
                return ShizukuExtensionServer.finishRequest((ShizukuExtensionServer) this.owner, (ShizukuExtensionServer.Pending) this.argument);
            default:
                return ShizukuExtensionServer.finishCommandRequest((ShizukuExtensionServer) this.owner, (ShizukuExtensionServer.CommandPending) this.argument);
        }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws the given throwable as is. The unchecked cast lets call rethrow checked exceptions
     * without wrapping, and the RuntimeException return type exists only so callers can write
     * throw.
     */
    private static final <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
