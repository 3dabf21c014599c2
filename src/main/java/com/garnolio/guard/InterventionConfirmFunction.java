/*
 * Completes a pending intervention once the user has approved or rejected it. It looks up the
 * install-identity future stored under the intervention id, waits up to three seconds for it, and
 * cancels if the snapshot names a different package. Otherwise privileges.authorizeIntervention
 * decides the outcome, which is recorded as an interventionAuthorities event and returned.
 */
package com.garnolio.guard;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;

public final class InterventionConfirmFunction implements Function<Boolean, JSONObject> {
    public final GuardEngine engine;
    public final String targetPackage;
    public final long interventionId;
    public final AuthorityTarget authority;

    public InterventionConfirmFunction(GuardEngine engine, String targetPackage, long interventionId, AuthorityTarget authority) {
        this.engine = engine;
        this.targetPackage = targetPackage;
        this.interventionId = interventionId;
        this.authority = authority;
    }

    @Override
    public JSONObject apply(Boolean approved) {
        try {
            CompletableFuture<InterventionSnapshot> future = engine.pendingConfirmations.get(interventionId);
            // A missing entry is thrown as an exception so it ends in the shared cancelled result
            // below.
            if (future == null) {
                throw new SecurityException("未记录本次介入确认的安装身份");
            }
            // A timeout or failure of the future also lands in the catch and becomes a cancelled
            // result.
            InterventionSnapshot snapshot = future.get(3, TimeUnit.SECONDS);
            if (!targetPackage.equals(snapshot.packageName)) {
                return new JSONObject().put("ok", false).put("cancelled", true).put("message", "介入目标已变化，已取消处置");
            }
            JSONObject result = engine.privileges.authorizeIntervention(snapshot, approved, authority);
            engine.recordEvent("interventionAuthorities", targetPackage, result.optBoolean("ok"), result.toString());
            return result;
        } catch (Exception | LinkageError ex) {
            // Restores the interrupt flag when the wait was interrupted.
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            JSONObject failed = ProcessRunner.failureResult("无法确认目标权限身份，已取消本次介入");
            // If adding the cancelled flag fails, the plain failure result is returned instead.
            try {
                return failed.put("cancelled", true);
            } catch (Exception ignored) {
                return failed;
            }
        }
    }
}
