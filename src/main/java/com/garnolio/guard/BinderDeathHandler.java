/*
 * Dispatches one binder-death notification to a different cleanup action, chosen by kind. The
 * target's type must match the kind, or the cast fails when the binder dies.
 */
package com.garnolio.guard;

import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

public final class BinderDeathHandler implements IBinder.DeathRecipient {

    public final int kind;
    public final Object target;

    public BinderDeathHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void binderDied() {
        switch (this.kind) {
            case 0:
                // The session's own recipient removes it under the server's lock.
                ((ShizukuExtensionServer.Session) this.target).deathRecipient.binderDied();
                return;
            case 1:
                PrivilegedManagerClient.onControlDied((IPrivilegedControl) this.target);
                return;
            case 2:
                ((CountDownLatch) this.target).countDown();
                return;
            case 3:
                ((ShizukuExtensionServer) this.target).close();
                return;
            default:
                TrustedRecoveryWatchdog trustedRecoveryWatchdog = (TrustedRecoveryWatchdog) this.target;
                try {
                    // Cleanup runs on the watchdog's own executor instead of the binder thread. If
                    // the executor refuses the task, the death is ignored.
                    trustedRecoveryWatchdog.executor.execute(new CleanupTask(21, trustedRecoveryWatchdog));
                    return;
                } catch (RejectedExecutionException ignored) {
                    return;
                }
        }
    }
}
