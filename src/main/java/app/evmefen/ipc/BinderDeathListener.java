/*
 * Handles a remote binder's death in one of two ways, chosen by kind, so one recipient class
 * serves both the cached server and a callback binder.
 */
package app.evmefen.ipc;

import android.os.IBinder;

import aidl.IDhizukuServer;

import callback.AllowOnceCallback;

import client.DhizukuAuthorizer;

public final class BinderDeathListener implements IBinder.DeathRecipient {
    public final IBinder binder;
    // 0 clears the cached server when its binder dies; any other value notifies the callback binder
    public final int kind;

    public BinderDeathListener(IBinder binder, int kind) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final void binderDied() {
        switch (kind) {
            case 0:
                IDhizukuServer server = (IDhizukuServer) DhizukuAuthorizer.server;
                // The cache is cleared only if it still holds the dead binder, so a server cached
                // after a reconnect is kept.
                if (server.asBinder() == binder) {
                    DhizukuAuthorizer.server = null;
                }
                break;
            default:
                AllowOnceCallback callback = (AllowOnceCallback) binder;
                callback.invoke();
        }
    }
}
