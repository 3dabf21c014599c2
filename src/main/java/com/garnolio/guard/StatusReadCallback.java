/*
 * Handles the response to a status read for the home screen. A failed response shows its message
 * only when no settings have loaded yet. A good response replaces the stored settings, decides
 * which settings section to keep, finishes authorization when its conditions hold, and refreshes
 * the content. The requestId is compared with the home's lastRefreshMillis to tell whether this
 * response belongs to the latest refresh.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// 状态读取请求的回调：更新状态、处理授权完成并刷新页面
public final class StatusReadCallback implements Consumer {
    public final NativeHomeUi home;
    public final long requestId;

    public StatusReadCallback(final NativeHomeUi home, final long requestId) {
        this.home = home;
        this.requestId = requestId;
    }

    @Override
    public final void accept(final Object o) {
        final JSONObject response = (JSONObject) o;
        this.home.statusLoading = false;
        if (!response.optBoolean("ok")) {
            if (this.home.settings.length() == 0) {
                this.home.showNotice(response.optString("message", "状态读取失败"));
            }
            return;
        }
        // The previous settings section is copied before the response replaces home.settings, so
        // it can be put back if this response is not the latest.
        final JSONObject lastConfirmedSettings =
            NativeHomeUi.copyJson(this.home.getSectionConfig("settings"));
        this.home.settings = response;
        if (!this.home.settingsEditing && this.home.settingsQueue.isEmpty()) {
            // A response to an older request restores the previous section. Only the latest
            // request's section is copied into originalSettings.
            if (this.requestId != this.home.lastRefreshMillis) {
                try {
                    this.home.settings.put("settings", lastConfirmedSettings);
                } catch (final JSONException ignored) {
                }
            } else {
                this.home.originalSettings = NativeHomeUi.copyJson(this.home.getSectionConfig("settings"));
            }
        } else {
            // 本地有正在编辑或未提交的设置时，保留本地设置
            try {
                this.home.settings.put("settings", this.home.effectiveSettings);
            } catch (final JSONException ignored) {
            }
        }
        // Authorization finishes when the home reports it ready and either the selection is not
        // builtin or the reported source is builtin. The page returns to builtin or home, and
        // renderedState is emptied with forceRefresh set before refreshContent runs below.
        if (this.home.authorizing && this.home.isAuthorizationReady() && (
            !"builtin".equals(this.home.authorizationSelection)
                || "builtin".equals(this.home.authorizationSource()))) {
            this.home.authorizing = false;
            this.home.authorizationSelection = null;
            this.home.currentPage = this.home.currentPage.startsWith("builtin")
                ? "builtin"
                : "home";
            this.home.forceRefresh = true;
            this.home.renderedState = "";
            this.home.sendRequest("finishAuthorization", new JSONObject(), null);
        }
        // A second path finishes a builtin selection once the privileged client is selected and
        // the built-in service reports started. If the first check already finished, authorizing
        // is now false and this block is skipped.
        if (this.home.authorizing && PrivilegedManagerClient.selected(this.home.activity) && this.home.getSectionConfig("builtinPrivilege").optBoolean("serviceStarted")) {
            if ("builtin".equals(this.home.authorizationSelection)) {
                this.home.authorizing = false;
                this.home.authorizationSelection = null;
                this.home.currentPage = this.home.currentPage.startsWith("builtin")
                    ? "builtin"
                    : "home";
                this.home.forceRefresh = true;
                this.home.renderedState = "";
                this.home.sendRequest("finishAuthorization", new JSONObject(), null);
            }
        }
        this.home.refreshContent();
        // Recoveries are refreshed only on the home or recovery page.
        if ("home".equals(this.home.currentPage) || "recovery".equals(this.home.currentPage)) {
            this.home.refreshRecoveries(false);
        }
    }
}
