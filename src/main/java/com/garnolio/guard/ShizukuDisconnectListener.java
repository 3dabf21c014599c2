/*
 * Records a disconnect error when the Shizuku binder dies, but only if the Shizuku channel is
 * enabled.
 */
package com.garnolio.guard;

public final class ShizukuDisconnectListener implements rikka.shizuku.Shizuku.OnBinderDeadListener {
    @Override
    public final void onBinderDead() {
        if (ShizukuStarter.isShizukuChannelEnabled(PrivilegedManagerClient.context(null))) {
            PrivilegedManagerClient.recordError("Shizuku 服务已断开，等待系统重新连接");
        }
    }
}
