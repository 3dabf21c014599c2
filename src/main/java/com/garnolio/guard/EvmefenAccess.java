/*
 * Reports and toggles the device policy that blocks uninstalling this app, using the Evmefen
 * authorizer to obtain the delegated "delegation-block-uninstall" scope. getStatus builds a JSON
 * snapshot from the authorizer connection, isUninstallBlocked and this package's delegated scopes.
 * setUninstallProtection adds the scope when enabling, changes the policy, re-reads it to confirm,
 * and rolls back its own changes on failure. revokeUninstallScope removes the scope only when the
 * stored preferences record that this class added it for the same owner component. The request
 * fields are shared with EvmefenPermissionListener, and results go back through mainHandler.
 */
package com.garnolio.guard;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import evmefen.EvmefenAuthorizer;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public final class EvmefenAccess {
    public final Context context;
    public final DevicePolicyManager devicePolicyManager;
    public final EvmefenKeepAlive keepAlive;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards requestGeneration and the clearing of requesting when a permission reply arrives.
     */
    public final Object requestLock = new Object();
    /**
     * Volatile because getStatus reads it without taking requestLock.
     */
    public volatile boolean requesting;
    /**
     * A permission listener acts only if its requestId still equals this value; the listener
     * increments it after handling a reply, so any later reply for the same id is dropped.
     */
    public int requestGeneration;

    /**
     * Records whether this class added the block-uninstall scope and, in the next key, which owner
     * component was in charge then, so the scope can be revoked only under that owner.
     */
    private static final String PREF_INTRODUCED_UNINSTALL_SCOPE = "introduced_uninstall_scope";
    private static final String PREF_INTRODUCED_UNINSTALL_OWNER = "introduced_uninstall_owner";
    private static final String SCOPE_BLOCK_UNINSTALL = "delegation-block-uninstall";

    public EvmefenAccess(GuardApp application) {
        this.context = application.getApplicationContext();
        // May be null when the service is unavailable; every method that uses it checks for null
        // first or maps the failure to an unknown result.
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.prefs = context.getSharedPreferences("evmefen_protection", Context.MODE_PRIVATE);
        this.keepAlive = new EvmefenKeepAlive(context);
    }

    /**
     * Never throws: connection and linkage errors count as not connected or not authorized, and a
     * JSON failure returns whatever keys were already added.
     */
    public final synchronized JSONObject getStatus() {
        JSONObject status = new JSONObject();
        try {
            String owner = "";
            boolean serviceRunning = false;
            boolean authorized = false;
            try {
                serviceRunning = EvmefenAuthorizer.connect(context);
            } catch (RuntimeException | LinkageError ignored) {}
            if (serviceRunning) {
                try {
                    owner = EvmefenAuthorizer.ownerComponent.flattenToShortString();
                    authorized = EvmefenAuthorizer.isAuthorized();
                } catch (RuntimeException | LinkageError ignored) {}
            }
            Boolean uninstallBlocked = isUninstallBlocked();
            String message;
            // Messages are chosen in order: not connected, then not authorized, then policy
            // unreadable, then blocked or not blocked.
            if (!serviceRunning) {
                message = "Evmefen 未连接，请先安装并激活设备管理服务";
            } else if (!authorized) {
                message = "Evmefen 尚未授权";
            } else if (uninstallBlocked == null) {
                message = "已授权，当前无法读取防卸载策略";
            } else if (uninstallBlocked) {
                message = "防卸载已开启；这不能保证进程不被终止";
            } else {
                message = "已授权，防卸载未开启";
            }
            // A block still in force without authorization overrides the earlier message, because
            // the user may need the Evmefen console to lift it.
            if (Boolean.TRUE.equals(uninstallBlocked) && !authorized) {
                message = "系统防卸载策略仍然生效；可尝试关闭，失败时请在 Evmefen 管理端解除";
            }
            status.put("available", serviceRunning)
                    .put("authorized", authorized)
                    .put("owner", owner)
                    .put("keepAlive", keepAlive.buildStatus())
                    .put("requesting", requesting)
                    .put("uninstallBlocked", uninstallBlocked == null ? JSONObject.NULL : uninstallBlocked)
                    .put("protectionKnown", uninstallBlocked != null);
            // Disabling is offered only when the policy service exists and the block-uninstall
            // scope is currently delegated to this package; any exception counts as no.
            boolean canDisable = true;
            try {
                if (devicePolicyManager != null) {
                    List<String> delegatedScopes = devicePolicyManager.getDelegatedScopes(null, context.getPackageName());
                    if (delegatedScopes == null || !delegatedScopes.contains(SCOPE_BLOCK_UNINSTALL)) {
                        canDisable = false;
                    }
                } else {
                    canDisable = false;
                }
            } catch (RuntimeException ignored) {
                canDisable = false;
            }
            status.put("canDisable", canDisable)
                    .put("passwordResetSupported", false)
                    .put("kernelWipeProtectionSupported", false)
                    .put("message", message);
        } catch (Exception ignored) {}
        return status;
    }

    /**
     * previous, policyChanged and scopeForThisOperation track what this call changed, so the catch
     * block undoes only those steps.
     */
    public final synchronized JSONObject setUninstallProtection(boolean enabled) {
        if (devicePolicyManager == null) {
            return errorResult("系统设备策略服务不可用");
        }
        boolean policyChanged = false;
        boolean scopeForThisOperation = false;
        Boolean previous = null;
        try {
            if (enabled) {
                // Authorization is required only for enabling; disabling proceeds with whatever
                // scope is already held.
                if (!EvmefenAuthorizer.connect(context) || !EvmefenAuthorizer.isAuthorized()) {
                    return errorResult("请先完成 Evmefen 授权，再开启防卸载");
                }
                LinkedHashSet<String> scopes = new LinkedHashSet<>(Arrays.asList(EvmefenAuthorizer.getDelegatedScopes()));
                if (!scopes.contains(SCOPE_BLOCK_UNINSTALL)) {
                    scopes.add(SCOPE_BLOCK_UNINSTALL);
                    // The revocation record is committed before the scope is granted, so if
                    // granting succeeds but a later step fails, revokeUninstallScope still finds
                    // the record.
                    if (!prefs.edit()
                            .putBoolean(PREF_INTRODUCED_UNINSTALL_SCOPE, true)
                            .putString(PREF_INTRODUCED_UNINSTALL_OWNER, EvmefenAuthorizer.ownerComponent.flattenToString())
                            .commit()) {
                        throw new IllegalStateException("无法保存委托恢复记录");
                    }
                    scopeForThisOperation = true;
                    // The set starts from the scopes already delegated, so existing scopes are
                    // kept and only the block scope is added.
                    EvmefenAuthorizer.setDelegatedScopes(scopes.toArray(new String[0]));
                }
            }
            previous = isUninstallBlocked();
            // An unreadable policy aborts the call, since the change could not be confirmed
            // afterwards.
            if (previous == null) {
                throw new IllegalStateException("无法读取当前防卸载策略");
            }
            if (previous != enabled) {
                policyChanged = true;
                devicePolicyManager.setUninstallBlocked(null, context.getPackageName(), enabled);
            }
            // The policy is read again, and only a value equal to enabled counts as success.
            Boolean current = isUninstallBlocked();
            if (current == null || current != enabled) {
                throw new IllegalStateException("系统未确认策略结果");
            }
            String releaseMessage = "";
            // When disabling, a failed revoke only changes the message; the result is still ok
            // because the block itself is off.
            if (!enabled && !revokeUninstallScope()) {
                releaseMessage = "防卸载已关闭；卸载策略委托尚未撤回，请在 Evmefen 中检查授权";
            }
            AppLog.log("INFO", "evmefen", enabled ? "用户开启本应用防卸载" : "用户关闭本应用防卸载");
            JSONObject result = getStatus();
            try {
                result = result.put("ok", true);
            } catch (Exception ignored) {}
            // The confirmed state is written over the status snapshot, along with the value seen
            // before the change.
            result.put("uninstallBlocked", enabled)
                    .put("protectionKnown", true)
                    .put("previousUninstallBlocked", previous);
            if (releaseMessage.isEmpty()) {
                releaseMessage = enabled ? "已开启防卸载，可随时在此关闭；不能保证防杀" : "防卸载已关闭";
            }
            result.put("message", releaseMessage);
            return result;
        } catch (Exception | LinkageError error) {
            // The block is undone only when this call enabled it from a known unblocked state.
            if (enabled && policyChanged && Boolean.FALSE.equals(previous)) {
                try {
                    devicePolicyManager.setUninstallBlocked(null, context.getPackageName(), false);
                } catch (RuntimeException ignored) {}
            }
            // The scope this call added is withdrawn if the policy was never changed or is
            // confirmed off, so the scope is not left behind without a block.
            if (scopeForThisOperation && (!policyChanged || Boolean.FALSE.equals(isUninstallBlocked()))) {
                revokeUninstallScope();
            }
            AppLog.log("ERROR", "evmefen",
                    "防卸载策略操作失败：".concat(error.getClass().getSimpleName()));
            JSONObject result = getStatus();
            try {
                result = result.put("ok", false);
            } catch (Exception ignored) {}
            try {
                result.put("message", "系统未确认策略变更，请检查当前状态；无法关闭时请在 Evmefen 管理端解除防卸载");
            } catch (Exception ignored) {}
            return result;
        }
    }

    /**
     * Returns null for "unknown" (no policy service or the query threw), which callers treat
     * differently from false.
     */
    public final Boolean isUninstallBlocked() {
        try {
            return devicePolicyManager == null ? null
                    : devicePolicyManager.isUninstallBlocked(null, context.getPackageName());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns true when there is nothing to revoke. It returns false when not authorized or when
     * the owner component differs from the recorded one. Otherwise it removes the scope, reads the
     * scopes back to confirm, and clears the record only after confirmation, returning true only
     * if both succeed.
     */
    public final boolean revokeUninstallScope() {
        if (!prefs.getBoolean(PREF_INTRODUCED_UNINSTALL_SCOPE, false)) {
            return true;
        }
        try {
            if (!EvmefenAuthorizer.connect(context) || !EvmefenAuthorizer.isAuthorized()) {
                return false;
            }
            String owner = prefs.getString(PREF_INTRODUCED_UNINSTALL_OWNER, "");
            if (!EvmefenAuthorizer.ownerComponent.flattenToString().equals(owner)) {
                return false;
            }
            LinkedHashSet<String> grantedScopes = new LinkedHashSet<>(Arrays.asList(EvmefenAuthorizer.getDelegatedScopes()));
            grantedScopes.remove(SCOPE_BLOCK_UNINSTALL);
            EvmefenAuthorizer.setDelegatedScopes(grantedScopes.toArray(new String[0]));
            List<String> visibleScopes = Arrays.asList(EvmefenAuthorizer.getDelegatedScopes());
            return !visibleScopes.contains(SCOPE_BLOCK_UNINSTALL)
                    && prefs.edit()
                    .remove(PREF_INTRODUCED_UNINSTALL_SCOPE)
                    .remove(PREF_INTRODUCED_UNINSTALL_OWNER)
                    .commit();
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    /**
     * Builds a failure result with only ok and message; a JSON error leaves the object partly
     * filled.
     */
    public static JSONObject errorResult(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false)
                    .put("message", message);
        } catch (Exception ignored) {}
        return result;
    }

    public final void postResult(ValueConsumer callback, JSONObject result) {
        // The callback always runs on the main thread, whatever thread produced the result.
        mainHandler.post(() -> callback.accept(result));
    }
}
