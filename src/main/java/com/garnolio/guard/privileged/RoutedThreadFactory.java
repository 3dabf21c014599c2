/*
 * Maps a kind number to a static thread-building method on the gateway, distributor or server, so
 * each executor that uses it gets that class's own thread setup.
 */
package com.garnolio.guard.privileged;

import java.util.concurrent.ThreadFactory;

/**
 * 按 kind 把线程创建交给各声明类自己的线程工厂方法。
 */
public final class RoutedThreadFactory implements ThreadFactory {
    public final int kind;

    public RoutedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: return ApprovalGateway.newApprovalThread(runnable);
            case 1: return BinderDistributor.newDeliveryThread(runnable);
            case 2: return PrivilegedServer.newTimerThread(runnable);
            case 3: return PrivilegedServer.newHeartbeatThread(runnable);
            case 4: return PrivilegedServer.newControlDeliveryThread(runnable);
            case 5: return PrivilegedServer.newEnforcementThread(runnable);
            // Kind 6 and every unlisted value, negatives included, get threat-deadline threads.
            default: return PrivilegedServer.newThreatDeadlineThread(runnable);
        }
    }
}
