/*
 * Runnable that marks the home screen as authorizing and, depending on useRoot, sends either
 * testRoot or requestShizuku with an empty payload.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class RootCheckTask
implements Runnable {
    public final boolean useRoot;
    public final NativeHomeUi home;
    public final int requestId;

    public RootCheckTask(int requestId, NativeHomeUi home, boolean useRoot) {
        this.home = home;
        this.requestId = requestId;
        this.useRoot = useRoot;
    }

    @Override
    public final void run() {
        NativeHomeUi nativeHomeUi = this.home;
        // A newer request has superseded this one
        if (this.requestId != nativeHomeUi.requestId) return;
        nativeHomeUi.authorizing = true;
        // Both branches pass requestId to AuthorizationResultCallback, with mode 1 for testRoot
        // and 2 for requestShizuku.
        if (this.useRoot) {
            this.home.sendRequest("testRoot", new JSONObject(), new AuthorizationResultCallback(this.home, this.requestId, 1));
            return;
        }
        this.home.sendRequest("requestShizuku", new JSONObject(), new AuthorizationResultCallback(this.home, this.requestId, 2));
    }
}
