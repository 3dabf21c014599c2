/*
 * Work item run by MainActivity that switches one protection feature on or off and returns a JSON
 * result. Modes 0 and 1 delegate to evmefenAccess and its scheduler. The strong-protection mode
 * checks privileges under the StrongProtection lock, stores the setting synchronously, and then
 * starts, refreshes or stops the protection. Failures surface as exceptions, with the message text
 * meant for display.
 */
package com.garnolio.guard;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Mode 0 toggles evmefenAccess, mode 1 toggles its scheduler, and any other mode toggles strong
 * protection.
 */
public final class ProtectionWork implements MainActivity.Work {

    public final int mode;
    public final MainActivity activity;
    public final boolean enable;

    public ProtectionWork(MainActivity activity, boolean enable, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enable = enable;
    }

    @Override
    public final JSONObject run() {
        try {
            switch (this.mode) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    boolean enable = this.enable;
                    WeakReference weakReference = MainActivity.currentActivity;
                    if (enable) {
                        // Only enabling requires a trusted signature; disabling is always allowed
                        // through.
                        SignatureGuard.requireTrusted();
                    }
                    int initialState = GuardApp.initialState;
                    JSONObject result = ((GuardApp) mainActivity.getApplicationContext()).evmefenAccess.setEnabled(enable);
                    mainActivity.refreshUi();
                    return result;
                }
                case 1: {
                    MainActivity mainActivity = this.activity;
                    boolean enable = this.enable;
                    WeakReference weakReference = MainActivity.currentActivity;
                    int initialState = GuardApp.initialState;
                    // The scheduler is told whether protection is currently active, along with the
                    // requested state.
                    return ((GuardApp) mainActivity.getApplicationContext()).evmefenAccess.scheduler.setEnabled(enable, mainActivity.guardEngine.isProtectionActive());
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    boolean enable = this.enable;
                    StrongProtection strongProtection = mainActivity.guardEngine.strongProtection;
                    synchronized (strongProtection) {
                        boolean rootMode = strongProtection.engine.isRootMode();
                        if (enable && !strongProtection.engine.privileges.isReady(rootMode)) {
                            // In root mode, root is requested once and readiness checked again.
                            // Without root mode nothing is requested, so an unready privilege
                            // channel fails immediately.
                            if (rootMode) {
                                strongProtection.engine.privileges.requestRoot();
                            }
                            if (!strongProtection.engine.privileges.isReady(rootMode)) {
                                throw new Exception(rootMode ? "请先完成 Root 授权" : "请先授权并连接 Shizuku");
                            }
                        }
                        if (enable && !strongProtection.prefs.getBoolean("enabled", false)) {
                            Privileges privileges = strongProtection.engine.privileges;
                            // Checked only when turning on from off. The keep-alive channel counts
                            // as ready if keep-alive is ready or was granted, or if the service is
                            // bound. When bound in root mode, the service must also report uid 0.
                            if (!privileges.isKeepAliveReady() && !privileges.keepAliveGranted
                                    && (!privileges.isServiceBound() || GuardApp.engineFrom(privileges.context).isRootMode() && privileges.getServiceUid() != 0)) {
                                throw new Exception("所选授权通道尚未准备好保活");
                            }
                        }
                        // commit writes synchronously, so the setting is stored before start,
                        // refresh or stop reads any state.
                        if (!strongProtection.prefs.edit().putBoolean("enabled", enable).commit()) {
                            throw new Exception("无法保存极强保护设置");
                        }
                        strongProtection.lastRefreshAt = 0L;
                        // With protection active, start and refresh run even when disabling.
                        // Otherwise stop runs only if "wanted" is false, so a still-wanted
                        // protection is not stopped here.
                        if (strongProtection.engine.isProtectionActive()) {
                            synchronized (strongProtection) {
                                strongProtection.start();
                                strongProtection.refresh();
                            }
                        } else if (!strongProtection.prefs.getBoolean("wanted", false)) {
                            strongProtection.stop();
                        }
                    }
                    return MainActivity.okResult();
                }
            }
        } catch (Throwable e) {
            // Every throwable, including the checked Exception for missing authorization, leaves
            // run unwrapped; sneakyThrow never returns, so this throw is never reached.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
