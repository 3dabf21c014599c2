/*
 * Turns one home-screen event into a UI update or a backend request, with the integer mode fixed
 * at construction choosing the branch that runs in accept. Some modes treat the value as a
 * JSONObject command result: they show its message, store scan state or trigger refreshes on the
 * shared NativeHomeUi. Other modes treat it as a Boolean toggle state and forward it, usually as a
 * one-key payload to ui.sendRequest or through ui.putAndOpen. Scan modes share ui.scanState,
 * ui.pendingReload and the refresh runnable on ui.mainHandler, which together drive a 400 ms
 * polling loop.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handles home screen command results (JSONObject) and toggle changes (Boolean), selected by mode. */
public final class HomeUiCallback implements Consumer {
    /**
     * Selects the branch in accept; the value passed there must have the type that branch casts
     * to, or the cast throws ClassCastException.
     */
    public final int mode;
    public final NativeHomeUi ui;
    public HomeUiCallback(NativeHomeUi ui, int mode) { this.mode = mode; this.ui = ui; }
    @Override public final void accept(Object value) { switch (mode) {
            case 0: {
                JSONObject result = (JSONObject) value;
                ui.showNotice(result.optString("message", "处理完成"));
        // After the notice, asks for fresh status and reloads recoveries with true, so the screen
        // reflects whatever the command changed.
        ui.requestStatus();
        ui.refreshRecoveries(true);
                break;
            }
            case 1: {
                Boolean enabled = (Boolean) value;
        // Stores the island preference before the notice, so this notice already uses the new
        // setting.
        NativeNotice.setIslandEnabled(ui.activity, enabled);
        ui.showNotice(enabled ? "灵动岛提示已开启" : "已切换为普通提示");
                break;
            }
            case 2: {
                JSONObject result = (JSONObject) value;
                // Shows the licence text only when the result reports ok; a missing text shows an
                // empty dialog rather than the failure notice.
                if (result.optBoolean("ok")) ui.showMessageDialog("开源许可", result.optString("text", ""));
        else ui.showNotice("许可文本读取失败");
                break;
            }
            case 3: {
                JSONObject result = (JSONObject) value;
                ui.showNotice(result.optString("message", "已拒绝"));
                break;
            }
            case 4:
            // Ignores the value; sends a disable request only when the cached settings say the
            // wallpaper guard is on, so an already-off guard gets no request.
            if (ui.settings.optBoolean("wallpaperGuardEnabled")) ui.sendRequest("setWallpaperGuard", NativeHomeUi.jsonOf("enabled", Boolean.FALSE), null);
                break;
            case 5: {
                JSONObject result = (JSONObject) value;
                // Final scan result: stops the polling loop first, so a queued refresh cannot
                // overwrite the state set below.
                ui.pendingReload = false; ui.mainHandler.removeCallbacks(ui.refreshRunnable);
        JSONObject scan = result.optJSONObject("scan");
        if (scan == null) {
            scan = NativeHomeUi.jsonOf("state", result.optBoolean("ok") ? "completed" : "failed");
            try { scan.put("completed", result.optInt("completed")); } catch (JSONException ignored) { }
            try { scan.put("total", result.optInt("total")); } catch (JSONException ignored) { }
        }
        ui.scanState = scan;
        JSONArray payloadThreats = result.optJSONArray("threats");
        // Threats at the top level win over those inside the scan object.
        ui.applyScanResults(payloadThreats == null ? ui.scanState.optJSONArray("threats") : payloadThreats);
        boolean ok = result.optBoolean("ok");
        // Precedence is (nothing incomplete and no pending packages) or not ok, so a failure
        // always shows a notice, while a success stays silent while work remains.
        if (result.optInt("incompleteCount") <= 0 && ui.pendingPackages.length() <= 0 || !ok)
            NativeNotice.showNotice(ui.activity, result.optString("message", result.optBoolean("cancelled") ? "扫描已停止" : ok ? "扫描完成" : "扫描失败"), ok? "success":"error", false);
        // The header row exists only once the scan section has been built; when present it is
        // rebuilt from the new results.
        if (ui.headerRow != null) { ui.headerRow.removeAllViews(); ui.renderScanResults(ui.headerRow); }
        ui.refreshScanStatus();
                break;
            }
            case 6: {
                JSONObject result = (JSONObject) value;
                ui.showNotice(result.optString("message", "已开放该指令"));
                break;
            }
            case 7: {
                JSONObject result = (JSONObject) value;
                ui.showNotice(result.optString("message", "已请求介入"));
                break;
            }
            case 8:
                ui.pruneShortcutIds();
                break;
            case 9: {
                JSONObject result = (JSONObject) value;
                Runnable refresh = ui.refreshRunnable; Handler handler = ui.mainHandler;
        // Batch poll result; clears batchChoice whatever the outcome.
        ui.batchChoice = false;
        if (!result.optBoolean("ok")) {
            // A failed poll keeps the loop alive only while the screen is visible and a reload is
            // still wanted.
            if (ui.visible && ui.pendingReload) handler.postDelayed(refresh, 400);
            break;
        }
        JSONObject batchScan = result.optJSONObject("scan");
        if (batchScan == null) batchScan = result.optJSONObject("trendScan");
        // Falls back to the result itself when it carries a state field, so a bare scan object
        // also counts.
        if (batchScan == null && result.has("state")) batchScan = result;
        if (batchScan != null) {
            ui.scanState = batchScan;
            // Polling continues only while the state is exactly running; completed, failed or
            // missing ends it.
            ui.pendingReload = "running".equals(batchScan.optString("state"));
            ui.applyScanResults(batchScan.optJSONArray("threats"));
        }
        ui.refreshScanStatus();
        // Removing first keeps at most one refresh queued, even when several poll results arrive
        // close together.
        handler.removeCallbacks(refresh);
        if (ui.visible && ui.pendingReload) handler.postDelayed(refresh, 400);
                break;
            }
            case 10: {
                JSONObject result = (JSONObject) value;
                // Clears the in-flight flag even on failure, so a later refresh can start; content
                // reloads only on ok.
                ui.refreshInFlight = false;
        if (result.optBoolean("ok")) {
            ui.reloadContent();
            ui.refreshScanStatus();
        }
                break;
            }
            case 11: {
                // Toggle modes 11 to 17, 19, 20, 22, 24, 25 and 27 differ only in command name and
                // payload key.
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setWallpaperGuard", payload, null);
                break;
            }
            case 12: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setInterventionBubble", payload, null);
                break;
            }
            case 13: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setTrendAntivirus", payload, null);
                break;
            }
            case 14: {
                // These three toggles share the saveActive command and differ only in the key they
                // set.
                JSONObject payload = NativeHomeUi.jsonOf("volumeAnomalyEnabled", (Boolean) value);
        ui.sendRequest("saveActive", payload, null);
                break;
            }
            case 15: {
                JSONObject payload = NativeHomeUi.jsonOf("overlayAnomalyEnabled", (Boolean) value);
        ui.sendRequest("saveActive", payload, null);
                break;
            }
            case 16: {
                JSONObject payload = NativeHomeUi.jsonOf("accessibilityAnomalyEnabled", (Boolean) value);
        ui.sendRequest("saveActive", payload, null);
                break;
            }
            case 17: {
                JSONObject payload = NativeHomeUi.jsonOf("abnormalJumpEnabled", (Boolean) value);
        ui.sendRequest("setActiveSecurity", payload, null);
                break;
            }
            case 18: {
                Boolean enabled = (Boolean) value;
        // Stores the toggle through putAndOpen instead of a backend request.
        ui.putAndOpen("vibration", enabled);
                break;
            }
            case 19: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setIsolation", payload, null);
                break;
            }
            case 20: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setShizukuWatch", payload, null);
                break;
            }
            case 21: {
                Boolean enabled = (Boolean) value;
        JSONObject evmefen = ui.getSectionConfig("evmefen");
        // Enabling before authorization only requests authorization; otherwise uninstall and
        // keepAlive are both set to the toggle value.
        if (enabled && !evmefen.optBoolean("authorized")) ui.sendRequest("requestEvmefen", new JSONObject(), null);
        else { JSONObject payload = NativeHomeUi.jsonOf("uninstall", enabled); try { payload.put("keepAlive", enabled); } catch (JSONException ignored) { } ui.sendRequest("setEvmefenOptions", payload, null); }
                break;
            }
            case 22: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setAccessibilityGuard", payload, null);
                break;
            }
            case 23: {
                Boolean enabled = (Boolean) value;
        ui.putAndOpen("inputGuardEnabled", enabled);
                break;
            }
            case 24: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setStorageBomb", payload, null);
                break;
            }
            case 25: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setVoiceWake", payload, null);
                break;
            }
            case 26: {
                boolean enabled = (Boolean) value;
        if (!enabled) ui.sendRequest("pureModeDisable", new JSONObject(), null);
        else {
            // Disabling sends the disable command directly; enabling first marks pure mode pending
            // in the private ui preferences.
            SharedPreferences local = ui.activity.getSharedPreferences("ui", Context.MODE_PRIVATE);
            local.edit().putBoolean("pure-mode-pending", true).apply();
            // Passes those preferences to the result consumer, so it can act on the pending flag
            // once pureModeBegin answers.
            ui.sendRequest("pureModeBegin", new JSONObject(), new NativeHomeConsumer(ui, local, 0));
        }
                break;
            }
            case 27: {
                JSONObject payload = NativeHomeUi.jsonOf("enabled", (Boolean) value);
        ui.sendRequest("setPrivacyMode", payload, null);
                break;
            }
            case 28: {
                boolean enabled = (Boolean) value;
        // Maps on to stop and off to off, the same way as the branch below.
        ui.putAndOpen("manualScriptAction", enabled ? "stop" : "off");
                break;
            }
            default: {
                boolean enabled = (Boolean) value;
        ui.putAndOpen("activeScriptAction", enabled ? "stop" : "off");
                break;
            }
        } }
}
