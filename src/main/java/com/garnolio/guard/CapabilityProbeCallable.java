/*
 * Probes privileged capabilities as a Callable, in one of two modes fixed by which constructor was
 * used. Mode 0 asks the Shizuku service binder for permission and uid and counts root or shell as
 * privileged. It then checks the executor by running id -u, and only if that matches does it
 * accept a privileged-manager control binder whose reported runtime matches the live server. It
 * returns a Privileges.Capability and writes a diagnostic to privileges.bindError when the
 * executor check fails. Mode 1 asks the executor to run self recovery for this package's
 * keep-alive service.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class CapabilityProbeCallable implements Callable<Object> {
    /**
     * Set only by the constructors: 0 for the capability probe, 1 for self recovery; the two
     * constructors differ only in parameter order.
     */
    public final int mode;
    public final Privileges privileges;
    /**
     * Shizuku service binder in mode 0; control binder passed to selfRecovery in mode 1.
     */
    public final IBinder binder;
    public final IRemoteExecutor executor;

    public CapabilityProbeCallable(Privileges privileges, IBinder binder, IRemoteExecutor executor) {
        this.mode = 0;
        this.privileges = privileges;
        this.binder = binder;
        this.executor = executor;
    }

    public CapabilityProbeCallable(Privileges privileges, IRemoteExecutor executor, IBinder controlBinder) {
        this.mode = 1;
        this.privileges = privileges;
        this.executor = executor;
        this.binder = controlBinder;
    }

    @Override
    public Object call() throws RemoteException, JSONException {
        switch (mode) {
            case 0: {
                Privileges p = this.privileges;
                IBinder service = this.binder;
                IRemoteExecutor e = this.executor;
                moe.shizuku.server.IShizukuService server = moe.shizuku.server.IShizukuService.Stub.asInterface(service);
                boolean granted = server.checkSelfPermission();
                // The uid is fetched only after permission is granted; -1 stands for unknown.
                int uid = granted ? server.getUid() : -1;
                // Only root (0) or shell (2000) counts as privileged
                boolean privileged = granted && (uid == 0 || uid == 2000);
                boolean verified = false;
                // The executor is run only when privileged and its binder is alive; otherwise
                // verified stays false.
                if (privileged && e != null && e.asBinder().isBinderAlive()) {
                    JSONObject check = new JSONObject(e.execute(new String[]{"id", "-u"}));
                    // Needs ok plus stdout that, once trimmed, equals the uid: for uid 2000,
                    // stdout 2000 followed by a newline passes and 0 fails.
                    verified = check.optBoolean("ok")
                            && String.valueOf(uid).equals(check.optString("stdout").trim());
                    if (!verified) {
                        String diagnostic = check.optString("message", check.optString("stderr", "")).trim();
                        // Uses message first, then stderr; if both are empty it reports the
                        // expected uid next to the actual stdout.
                        p.bindError = "执行器核验失败：" + (diagnostic.isEmpty() ? "预期 UID " + uid + "，实际返回 " + check.optString("stdout", "").trim() : diagnostic);
                    }
                }
                IBinder managerBinder = null;
                if (verified) {
                    // Any exception or linkage error in this block is swallowed and only leaves
                    // managerBinder null.
                    try {
                        IPrivilegedControl control = PrivilegedManagerClient.control();
                        if (control != null && control.asBinder().isBinderAlive()) {
                            JSONObject runtime = new JSONObject(control.status());
                            // The manager binder is accepted only if running is true and uid,
                            // server version, server patch version and SELinux context all equal
                            // the live server's values; any mismatch leaves it null.
                            if (runtime.optBoolean("running") && uid == runtime.optInt("uid", -1) && server.getVersion() == runtime.optInt("serverVersion", -1) && rikka.shizuku.Shizuku.getServerPatchVersion() == runtime.optInt("serverPatchVersion", -1) && server.getSELinuxContext().equals(runtime.optString("secontext"))) {
                                managerBinder = control.asBinder();
                            }
                        }
                    } catch (Exception | LinkageError ignored) {
                    }
                }
                // A null executor gives a null executor binder in the capability.
                return new Privileges.Capability(service, e == null ? null : e.asBinder(), uid, privileged, verified, managerBinder);
            }
            case 1:
            default: {
                Privileges p = this.privileges;
                IRemoteExecutor e = this.executor;
                IBinder controlBinder = this.binder;
                Context context = p.context;
                // Passes the package name, the flattened keep-alive service component, an empty
                // string, the control binder and false, and returns the executor's result as is.
                return e.selfRecovery(context.getPackageName(), new ComponentName(context, GuardKeepAliveService.class).flattenToString(), "", controlBinder, false);
            }
        }
    }
}
