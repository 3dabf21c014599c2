/*
 * Handles the connection callbacks for a bind to the remote executor service. Each instance is
 * tagged with the owner's bind generation and the Shizuku binder as they were when it was created.
 * A callback whose token no longer matches bindGeneration returns without touching the owner. A
 * lost, null or dropped connection clears the executor, binder and capability, ends the binding
 * state, records a reason in bindError and calls onRecoveryFailed. A live connection installs the
 * executor and resets the retry state.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import rikka.shizuku.Shizuku;

/** 回调必须携带同一串连接产生的 generation，旧串的死亡不得污染当前串。 */
class Privileges$1 implements ServiceConnection {
    /**
     * Compared with owner.bindGeneration in every callback; once a newer bind changes the owner's
     * value, this instance is silenced.
     */
    public final long bindingToken;
    /**
     * Shizuku binder captured at bind time; onServiceConnected accepts the service only while this
     * binder is still current.
     */
    public final IBinder binder;
    public final Privileges owner;

    public Privileges$1(Privileges owner, long bindingToken, IBinder binder) {
        this.owner = owner;
        this.bindingToken = bindingToken;
        this.binder = binder;
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName componentName) {
        final Privileges privileges = this.owner;
        final long token = this.bindingToken;
        if (token != privileges.bindGeneration) {
            return;
        }
        privileges.remoteExecutor = null;
        privileges.executorBinder = null;
        privileges.capability = null;
        privileges.binding = false;
        privileges.bindError = "onBindingDied: 执行服务绑定失效";
        privileges.onRecoveryFailed();
    }

    @Override // android.content.ServiceConnection
    public final void onNullBinding(ComponentName componentName) {
        final Privileges privileges = this.owner;
        final long token = this.bindingToken;
        if (token != privileges.bindGeneration) {
            return;
        }
        privileges.remoteExecutor = null;
        privileges.executorBinder = null;
        privileges.capability = null;
        privileges.binding = false;
        privileges.bindError = "onNullBinding: 执行服务未返回连接";
        privileges.onRecoveryFailed();
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        final Privileges privileges = this.owner;
        final long token = this.bindingToken;
        if (token == privileges.bindGeneration) {
            IBinder expected = this.binder;
            // Also ignored when the binder given at creation is no longer Shizuku.getBinder().
            if (expected != Shizuku.getBinder()) {
                return;
            }
            // A dead service binder leaves the owner's state as it was.
            if (service.isBinderAlive()) {
                privileges.remoteExecutor = IRemoteExecutor.Stub.asInterface(service);
                // Stores the captured Shizuku binder as executorBinder, not the service binder.
                privileges.executorBinder = expected;
                privileges.capability = null;
                privileges.binding = false;
                // Clears the retry count, the error and the exhausted flag, and cancels any
                // pending recheck, because this connection succeeded.
                privileges.bindAttempt = 0;
                privileges.bindError = "";
                privileges.bindRetryExhausted = false;
                privileges.mainHandler.removeCallbacks(privileges.scheduledRecheck);
                // Status refresh and runtime recovery are scheduled on the owner, not run inside
                // this callback.
                privileges.scheduleStatusUpdate();
                privileges.scheduleRuntimeRecovery();
            }
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        final Privileges privileges = this.owner;
        final long token = this.bindingToken;
        if (token != privileges.bindGeneration) {
            return;
        }
        privileges.remoteExecutor = null;
        privileges.executorBinder = null;
        privileges.capability = null;
        privileges.binding = false;
        privileges.bindError = "onServiceDisconnected: 执行服务断开";
        privileges.onRecoveryFailed();
    }
}
