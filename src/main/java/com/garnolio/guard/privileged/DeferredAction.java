/*
 * Runs one of three deferred jobs chosen by kind: kinds 0 and 1 expire a pending approval on the
 * ApprovalGateway target, keyed by the String argument, and differ only in the reason text; every
 * other kind watches a Process for a user-service record.
 */
package com.garnolio.guard.privileged;

/** 按 kind 分派的延迟动作，在构造时绑定目标与参数。 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredAction(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((com.garnolio.guard.privileged.ApprovalGateway) target).expire((String) argument, "授权确认超时");
                break;
            case 1:
                ((com.garnolio.guard.privileged.ApprovalGateway) target).expire((String) argument, "命令确认超时");
                break;
            // Any kind besides 0 and 1 lands here, so target must be a UserServiceRecord and
            // argument a Process, or run throws ClassCastException.
            default:
                com.garnolio.guard.privileged.PrivilegedServer.UserServiceRecord.watchProcess(
                        (com.garnolio.guard.privileged.PrivilegedServer.UserServiceRecord) target,
                        (Process) argument);
                break;
        }
    }
}
