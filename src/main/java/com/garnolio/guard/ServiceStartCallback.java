/*
 * Handles one status reply while waiting for the authorization service to start, scheduling
 * rechecks until retriesLeft runs out.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ServiceStartCallback implements Consumer<JSONObject> {
    public final NativeHomeUi home;
    public final int requestId;
    public final long startTime;
    public final int retriesLeft;

    public ServiceStartCallback(NativeHomeUi home, int requestId, long startTime, int retriesLeft) {
        this.home = home;
        this.requestId = requestId;
        this.startTime = startTime;
        this.retriesLeft = retriesLeft;
    }

    @Override
    public void accept(JSONObject status) {
        // A reply whose captured id no longer equals navigationCount is stale: it only ends the
        // progress notice session and skips the rest, including the refresh at the end.
        if (requestId != home.navigationCount) {
            AuthorizationProgressNotice.endSession(startTime);
            return;
        }
        if (status.optBoolean("serviceStarted")) {
            home.cancelPendingNotice();
            BuiltInPrivilegeService.markAuthorizationCompleted(home.activity);
            home.authorizing = false;
            home.authorizationSelection = null;
            home.sendRequest("finishAuthorization", new JSONObject(), null);
        } else if (retriesLeft > 1) {
            home.scheduleStatusRecheck(requestId, retriesLeft - 1, 2000L);
        } else {
            home.cancelPendingNotice();
            home.authorizing = false;
            home.showNotice(status.optString("lastError", "服务尚未连接，请查看启动提示"));
        }
        // Every non-stale branch ends by turning auto refresh back on and requesting status.
        home.autoRefresh = true;
        home.requestStatus();
    }
}
