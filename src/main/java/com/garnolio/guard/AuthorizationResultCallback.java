/*
 * Handles the JSON reply to one step of the home screen's authorization flow, choosing a branch by
 * mode. A reply is acted on only while the request id it captured still equals the home screen's
 * current requestId, so replies to superseded requests are dropped. Modes 0 and 2 react to a
 * Shizuku request by sending connect, bumping the request id and starting to poll; mode 1 finishes
 * a root authorization; any other mode handles one poll result and either finishes, stops with a
 * notice, or polls again through checkShizukuConnection.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class AuthorizationResultCallback implements Consumer<JSONObject> {
    /**
     * Branch selector: 0 and 2 are the initial Shizuku replies and differ only in the fallback
     * failure text, 1 is root, any other value is a status poll.
     */
    public final int mode;
    public final NativeHomeUi home;
    /**
     * Copy of home.requestId taken when the request was sent; accept compares it to ignore stale
     * replies.
     */
    public final int requestId;

    public AuthorizationResultCallback(NativeHomeUi home, int requestId, int mode) {
        this.mode = mode;
        this.home = home;
        this.requestId = requestId;
    }

    @Override
    public void accept(JSONObject result) {
        switch (mode) {
            case 0:
                if (requestId == home.requestId) {
                    // Leaves authorizing set only on success; the failure branch also clears it
                    // explicitly.
                    home.authorizing = result.optBoolean("ok");
                    if (!result.optBoolean("ok")) {
                        home.authorizing = false;
                        // Turning auto refresh back on and requesting status lets the home screen
                        // show the state after the failed attempt.
                        home.autoRefresh = true;
                        home.requestStatus();
                        home.showMessageDialog("Shizuku 授权未完成", result.optString("message", "请确认所选客户端已启动并允许授权"));
                    } else {
                        home.showNotice(result.optString("message", "正在连接 Shizuku 服务"));
                        home.sendRequest("connect", new JSONObject(), null);
                        // Incrementing after sending connect makes any callback still holding the
                        // old id stale, and retryCount is reset before polling starts.
                        home.requestId++;
                        home.retryCount = 0;
                        home.checkShizukuConnection();
                    }
                }
                return;
            case 1:
                if (requestId == home.requestId) {
                    home.authorizing = false;
                    if (!result.optBoolean("ok")) {
                        home.showNotice(result.optString("message", "Root 授权失败"));
                    } else {
                        // The selection is cleared before finishAuthorization and switching to
                        // home, so no pending choice remains once root is granted.
                        home.authorizationSelection = null;
                        home.sendRequest("finishAuthorization", new JSONObject(), null);
                        home.openSection("home");
                    }
                }
                return;
            case 2:
                if (requestId == home.requestId) {
                    home.authorizing = result.optBoolean("ok");
                    if (!result.optBoolean("ok")) {
                        home.authorizing = false;
                        home.autoRefresh = true;
                        home.requestStatus();
                        home.showMessageDialog("Shizuku 授权未完成", result.optString("message", "请确认已安装并在系统中启动 Shizuku"));
                    } else {
                        home.showNotice(result.optString("message", "正在连接 Shizuku 服务"));
                        home.sendRequest("connect", new JSONObject(), null);
                        home.requestId++;
                        home.retryCount = 0;
                        home.checkShizukuConnection();
                    }
                }
                return;
            default:
                // Poll replies also need authorizing to be true, so a poll that returns after the
                // flow has already ended is ignored.
                if (requestId == home.requestId && home.authorizing) {
                    if (!result.optBoolean("ok")) {
                        home.authorizing = false;
                        home.showNotice(result.optString("message", "Shizuku 状态检查失败"));
                    } else if (result.optBoolean("ready", false)) {
                        home.retryCount = 0;
                        home.authorizing = false;
                        home.authorizationSelection = null;
                        home.sendRequest("finishAuthorization", new JSONObject(), null);
                        home.openSection("home");
                    } else {
                        // A pending permission prompt keeps polling without counting a retry, an
                        // explicit denial stops the flow, and any other not-ready state counts a
                        // retry. Example: ok true, ready false, permissionPending false,
                        // permissionDenied false raises retryCount from 0 to 1 and polls again.
                        if (!result.optBoolean("permissionPending")) {
                            if (result.optBoolean("permissionDenied")) {
                                home.authorizing = false;
                                home.showNotice(result.optString("bindError", "Shizuku 尚未授权"));
                                home.autoRefresh = true;
                                home.requestStatus();
                                // Returning here keeps the denial from falling through to another
                                // poll.
                                return;
                            }
                            home.retryCount++;
                        }
                        home.checkShizukuConnection();
                    }
                }
                return;
        }
    }
}
