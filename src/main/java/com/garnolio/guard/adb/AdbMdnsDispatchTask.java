/*
 * A Runnable that holds a target object, an int and an extra object, and when run passes them to
 * one of five static callbacks on AdbMdns or AdbMdns$2, chosen by mode. Each mode fixes which
 * types target and extra must hold, and the casts in run throw ClassCastException if a caller
 * pairs the wrong objects with a mode.
 */
package com.garnolio.guard.adb;

import android.net.nsd.NsdServiceInfo;

/**
 * 按 mode 分派到 AdbMdns 相关回调的任务。target/extra 分别持有 AdbMdns、AdbMdns.ResolveRequest、NsdServiceInfo 或 String。
 */
public final class AdbMdnsDispatchTask implements Runnable {
    /**
     * Picks the callback in run: 0 to 3 select specific callbacks, and every other value falls to
     * the default branch.
     */
    public final int mode;
    public final Object target;
    public final int param;
    public final Object extra;

    public AdbMdnsDispatchTask(Object target, int param, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.param = param;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Mode 0 needs target to be an AdbMdns and extra a ResolveRequest, and param is
                // passed through unchanged.
                AdbMdns.runRetryResolveCallback((AdbMdns) target, (AdbMdns.ResolveRequest) extra, param);
                return;
            case 1:
                AdbMdns$2.runRequestCallback((AdbMdns$2) target, (AdbMdns.ResolveRequest) extra, param);
                return;
            case 2: {
                AdbMdns$2 resolver = (AdbMdns$2) target;
                NsdServiceInfo info = (NsdServiceInfo) extra;
                AdbMdns$2.runServiceInfoCallback(resolver, param, info);
                return;
            }
            case 3:
                AdbMdns.runSystemPropertyCallback((AdbMdns) target, (String) extra, param);
                return;
            // A mode outside 0 to 3 is not rejected; it lands here and is treated as an AdbMdns
            // with an NsdServiceInfo.
            default: {
                AdbMdns mdns = (AdbMdns) target;
                NsdServiceInfo info = (NsdServiceInfo) extra;
                AdbMdns.runResolveCallback(mdns, param, info);
                return;
            }
        }
    }

    /**
     * Sets the same four fields as the first constructor, with only the param and extra arguments
     * in swapped order, so both forms give an equivalent task.
     */
    public AdbMdnsDispatchTask(Object target, Object extra, int param, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.param = param;
    }
}
