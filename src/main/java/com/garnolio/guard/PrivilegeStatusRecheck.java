/*
 * Runs a delayed check of the built-in privilege service during authorization. It ends the
 * progress session and stops when the navigation generation has changed, authorization is no
 * longer running, or the page is not a builtin page. Otherwise it sends a status request whose
 * callback carries the same generation, token and retry count. A send failure cancels the notice
 * if this session is active, ends authorization and shows a retry message.
 */
package com.garnolio.guard;

import org.json.JSONObject;

// 授权流程中延时复查内置特权服务状态
public final class PrivilegeStatusRecheck implements Runnable {
    public final NativeHomeUi home;
    public final int generation;
    public final long token;
    public final int retryCount;

    public PrivilegeStatusRecheck(final NativeHomeUi home, final int generation, final long token,
                                  final int retryCount) {
        this.home = home;
        this.generation = generation;
        this.token = token;
        this.retryCount = retryCount;
    }

    @Override
    public final void run() {
        if (this.generation != this.home.navigationCount || !this.home.authorizing
            || !this.home.currentPage.startsWith("builtin")) {
            AuthorizationProgressNotice.endSession(this.token);
            // activeSessionId is cleared only when it still matches this token, so a newer session
            // is left alone.
            if (this.home.activeSessionId == this.token) {
                this.home.activeSessionId = 0;
            }
            return;
        }
        try {
            this.home.requests.send("builtinPrivilegeStatus", new JSONObject(),
                new PrivilegeStatusCallback(this.home, this.generation, this.token,
                    this.retryCount));
        } catch (final RuntimeException exception) {
            if (this.home.activeSessionId == this.token) {
                this.home.cancelPendingNotice();
            }
            this.home.authorizing = false;
            AppLog.log("WARN", "privileged", "状态复查请求失败："
                + exception.getClass().getSimpleName());
            this.home.showNotice("授权状态复查失败，请重试");
        }
    }
}
