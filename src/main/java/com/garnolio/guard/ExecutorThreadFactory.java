/*
 * Creates executor threads whose construction is chosen by kind. Kind 0 yields a plain thread
 * named "lunaris-shizuku-managers", 1 and 2 use the recovery and retirement helpers, and any other
 * value uses the status-thread helper.
 */
package com.garnolio.guard;

import java.util.concurrent.ThreadFactory;

public final class ExecutorThreadFactory implements ThreadFactory {

    public final int kind;

    public ExecutorThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread;
        switch (kind) {
            case 1:
                thread = PrivilegedKeepAliveService.newRecoveryThread(runnable);
                break;
            case 2:
                thread = PrivilegedManagerClient.newRetirementThread(runnable);
                break;
            // The default label's place before case 0 does not matter; 0 still matches its own
            // case.
            default:
                thread = PrivilegedManagerClient.newStatusThread(runnable);
                break;
            case 0:
                thread = new Thread(runnable, "lunaris-shizuku-managers");
                break;
        }
        return thread;
    }
}
