/*
 * Work item that hands the request id from params and the captured privilege level to
 * BuiltInPrivilegeService.approve, returning its JSON result.
 */
package com.garnolio.guard;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class ApproveWork implements MainActivity.Work {
    public final MainActivity activity;
    public final JSONObject params;
    public final int privilegeLevel;

    public ApproveWork(MainActivity activity, JSONObject params, int privilegeLevel) {
        this.activity = activity;
        this.params = params;
        this.privilegeLevel = privilegeLevel;
    }

    @Override
    public final JSONObject run() {
        WeakReference instanceRef = MainActivity.currentActivity;
        // When params has no requestId, an empty string is passed on to approve.
        String enable = this.params.optString("requestId", "");
        return BuiltInPrivilegeService.approve(this.activity, enable, this.privilegeLevel);
    }
}
