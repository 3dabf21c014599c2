/*
 * Runs one PrivilegedManagerClient step chosen by the action code, passing the same context and
 * control to each step.
 */
package com.garnolio.guard;

import android.content.Context;

// PrivilegedManagerClient 的后台任务，按 action 分派
public final class PrivilegedManagerTask implements Runnable {
    public final int action;
    public final android.content.Context context;
    public final IPrivilegedControl control;

    public PrivilegedManagerTask(final Context context, final IPrivilegedControl control) {
        // Action 3 falls to the default branch, so this two-argument constructor always provisions
        // the control.
        this.action = 3;
        this.context = context;
        this.control = control;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> PrivilegedManagerClient.awaitOldServerRetirement(context, control);
            case 1 -> PrivilegedManagerClient.onControlRefreshed(context, control);
            case 2 -> PrivilegedManagerClient.syncAndRepairControl(context, control);
            default -> PrivilegedManagerClient.provisionControl(context, control);
        }
    }

    /**
     * The argument order differs from the other constructor: control comes first, then context,
     * then action.
     */
    public PrivilegedManagerTask(final IPrivilegedControl control, final Context context,
                                 final int action) {
        this.action = action;
        this.control = control;
        this.context = context;
    }
}
