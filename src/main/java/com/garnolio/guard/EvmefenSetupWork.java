/*
 * Applies uninstall protection and then keep-alive through the app's EvmefenAccess, rolling both
 * back toward the status read beforehand when keep-alive fails. A failing step's JSONObject is
 * returned with its message and the current status. Success returns okResult with the fresh
 * status. The UI is refreshed on every path except an uninstall failure.
 */
package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;

public final class EvmefenSetupWork implements MainActivity.Work {

    public final boolean uninstallBlocked;
    public final MainActivity activity;
    public final boolean keepAlive;

    public EvmefenSetupWork(
            MainActivity activity,
            boolean uninstallBlocked,
            boolean keepAlive
    ) {
        this.activity = activity;
        this.uninstallBlocked = uninstallBlocked;
        this.keepAlive = keepAlive;
    }

    @Override
    public JSONObject run() throws JSONException {
        EvmefenAccess access = ((GuardApp)
                activity.getApplicationContext()).evmefenAccess;
        // Read before any change; its keepAlive entry is the rollback target.
        JSONObject previous = access.getStatus();
        EvmefenKeepAlive keepAlive = access.keepAlive;
        JSONObject uninstall = access.setUninstallProtection(uninstallBlocked);
        if (!uninstall.optBoolean("ok")) return uninstall;
        boolean recovery = activity.guardEngine.isGuardEnabled();
        JSONObject alive = keepAlive.setKeepAlive(this.keepAlive, recovery);
        if (!alive.optBoolean("ok")) {
            JSONObject prev = previous.optJSONObject("keepAlive");
            // A missing keepAlive entry or enabled flag rolls back to false.
            JSONObject rollback = keepAlive.setKeepAlive(prev != null
                    && prev.optBoolean("enabled"), activity.guardEngine.isGuardEnabled());
            // Without a non-null previous value from the uninstall call, a failure result is used,
            // which forces the warning below.
            JSONObject restore = uninstall.has("previousUninstallBlocked")
                    && !uninstall.isNull("previousUninstallBlocked")
                    ? access.setUninstallProtection(uninstall.getBoolean(
                    "previousUninstallBlocked"))
                    : ProcessRunner.failureResult("无法确认原防卸载状态");
            if (!restore.optBoolean("ok") || !rollback.optBoolean("ok")) {
                alive.put("message", alive.optString("message") + "；部分设置未恢复，请检查 Evmefen 设置");
            }
            alive.put("evmefen", access.getStatus());
            activity.refreshUi();
            return alive;
        }
        activity.refreshUi();
        return MainActivity.okResult().put("evmefen", access.getStatus());
    }
}
