/*
 * Runs one step of privilege recovery on a shared Privileges object, chosen by actionId. Action 0
 * starts a Shizuku user-service bind and posts an 8-second timeout. Action 1 drops an executor
 * whose binder differs from Shizuku's current one and resets the retry state. Action 5 runs the
 * pending handler and notifies the engine, and the default action rechecks permissions once the
 * engine is ready. All state lives in Privileges fields that the actions share, so their effects
 * depend on what earlier runs left there.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;

public final class RecoveryTask2 implements Runnable {
    public final int actionId;
    public final Privileges privileges;

    public RecoveryTask2(Privileges privileges, int i) {
        this.actionId = i;
        this.privileges = privileges;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0:
                Privileges privileges = this.privileges;
                // Binds only when execution is available, no bind is in flight, no executor is
                // ready and retries are not exhausted. binding is set first, so another run cannot
                // start a second bind while this one is pending.
                if (privileges.isExecutionAvailable() && !privileges.binding && !privileges.isExecutorReady() && !privileges.bindRetryExhausted) {
                    privileges.binding = true;
                    int i = privileges.bindAttempt + 1;
                    privileges.bindAttempt = i;
                    // Each bind gets a new generation, and both the connection and the timeout
                    // carry it. Example: moving from 4 to 5 means anything still tagged 4 belongs
                    // to an older bind.
                    long j = privileges.bindGeneration + 1;
                    privileges.bindGeneration = j;
                    IBinder binder = rikka.shizuku.Shizuku.getBinder();
                    Privileges$1 userServiceConnection = new Privileges$1(privileges, j, binder);
                    try {
                        // Shizuku keeps one connection per service class name and reuses it. This bind's
                        // listener is added to it.
                        rikka.shizuku.Shizuku.bindUserService(privileges.componentConfig, userServiceConnection);
                        // The 8000 ms timeout carries the generation, the connection and the
                        // attempt number taken for this bind.
                        privileges.mainHandler.postDelayed(new TimedAction(privileges, j, userServiceConnection, i), 8000L);
                        return;
                    } catch (Exception e2) {
                        // If the bind call throws, binding is cleared and the error text is kept
                        // before onRecoveryFailed, so the guard above lets a later run try again.
                        privileges.binding = false;
                        privileges.bindError = "Shizuku.bindUserService: " + e2;
                        privileges.onRecoveryFailed();
                        return;
                    }
                }
                return;
            case 1:
                Privileges privileges2 = this.privileges;
                // The executor is dropped only when it holds a binder other than Shizuku.getBinder(). Bumping
                // bindGeneration makes the dropped bind's generation stop matching.
                if (privileges2.executorBinder != null && privileges2.executorBinder != rikka.shizuku.Shizuku.getBinder()) {
                    privileges2.remoteExecutor = null;
                    privileges2.executorBinder = null;
                    privileges2.capability = null;
                    privileges2.binding = false;
                    privileges2.bindGeneration++;
                }
                // Runs whether or not an executor was dropped.
                privileges2.scheduleRuntimeRecovery();
                // Retry counters and the pending recheck are reset only when no bind is in
                // progress, so a bind that is still running keeps its attempt count.
                if (!privileges2.binding) {
                    privileges2.mainHandler.removeCallbacks(privileges2.scheduledRecheck);
                    privileges2.bindAttempt = 0;
                    privileges2.bindRetryExhausted = false;
                    privileges2.bindError = "";
                    privileges2.scheduleRefresh();
                    return;
                }
                return;
            case 2:
                ExtensionProtection.get(this.privileges.context).reconnect();
                return;
            case 3:
                this.privileges.runRecoveryCheck();
                return;
            case 4:
                Privileges privileges3 = this.privileges;
                // Resets only an exhausted retry state; otherwise bindAttempt keeps its count
                // before the refresh.
                if (privileges3.bindRetryExhausted) {
                    privileges3.bindAttempt = 0;
                    privileges3.bindRetryExhausted = false;
                }
                privileges3.scheduleRefresh();
                return;
            case 5:
                Privileges privileges4 = this.privileges;
                // Cleared first, so another repair can be scheduled even if the handler or the
                // engine calls below throw.
                privileges4.repairScheduled.set(false);
                Runnable pendingHandler = privileges4.pendingHandler;
                if (pendingHandler != null) {
                    pendingHandler.run();
                }
                GuardEngine engineFrom = GuardApp.engineFrom(privileges4.context);
                if (engineFrom != null) {
                    engineFrom.onPrivilegesChanged();
                    engineFrom.refreshProtection();
                    return;
                }
                return;
            case 6:
                Privileges privileges5 = this.privileges;
                // Skipped while a runtime is requested. compareAndSet lets only a run that finds
                // recoveryScheduled false start the check, even when runs race.
                if (!PrivilegedManagerClient.runtimeRequested(privileges5.context) && privileges5.recoveryScheduled.compareAndSet(false, true)) {
                    privileges5.runRecoveryCheck();
                    return;
                }
                return;
            default:
                Privileges privileges6 = this.privileges;
                GuardEngine engineFrom2 = GuardApp.engineFrom(privileges6.context);
                // Needs both an engine and a ready status. A failure, including LinkageError, is
                // logged as a warning with only the exception class name, and protection is then
                // not refreshed.
                if (engineFrom2 != null && privileges6.isReady(engineFrom2.status())) {
                    try {
                        privileges6.checkPermissionsStatus();
                        engineFrom2.refreshProtection();
                        return;
                    } catch (Exception | LinkageError e3) {
                        AppLog.log("WARN", "permissionRecovery", "授权后权限检查失败：" + e3.getClass().getSimpleName());
                        return;
                    }
                }
                return;
        }
    }
}
