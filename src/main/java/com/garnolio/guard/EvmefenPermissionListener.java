/*
 * Receives the user's answer to an Evmefen permission request and passes it to EvmefenAccess. It
 * acts only if its requestId still matches the access object's current generation. It then clears
 * the requesting flag, logs the outcome, and posts a fresh status to the consumer on the main
 * thread. ok is set only when permission was granted and the status also reports authorized.
 */
package com.garnolio.guard;

import android.content.pm.PackageManager;

import app.evmefen.ipc.RequestPermissionListenerStub;

import org.json.JSONObject;

class EvmefenPermissionListener extends RequestPermissionListenerStub {
    public final EvmefenAccess access;
    public final int requestId;
    public final ValueConsumer consumer;

    public EvmefenPermissionListener(EvmefenAccess access, int requestId, ValueConsumer consumer) {
        this.access = access;
        this.requestId = requestId;
        this.consumer = consumer;
        // The descriptor must match the listener interface the Evmefen service calls.
        attachInterface(this, "com.rosan.evmefen.aidl.IEvmefenRequestPermissionListener");
    }

    @Override
    public final void onRequestPermission(int grantResult) {
        boolean current;
        synchronized (access.requestLock) {
            // Stale or repeated replies leave the state unchanged; the increment makes any later
            // reply for this id stale.
            current = requestId == access.requestGeneration;
            if (!current) {
                return;
            }
            access.requesting = false;
            access.requestGeneration++;
        }
        boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
        AppLog.log(granted ? "INFO" : "WARN", "evmefen",
                granted ? "用户已授予 Evmefen 权限" : "用户未授予 Evmefen 权限");
        JSONObject status = access.getStatus();
        boolean ok = granted && status.optBoolean("authorized");
        try {
            status = status.put("ok", ok);
        } catch (Exception ignored) {}
        access.postResult(consumer, status);
    }
}
