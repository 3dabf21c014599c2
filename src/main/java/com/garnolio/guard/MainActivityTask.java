/*
 * Runs one of several MainActivity request handlers, chosen by mode, and each one answers the
 * stored MultiCallbackAdapter on the "native" channel. Mode 0 saves core-protection enablement and
 * consent, starts the deletion monitor, replies ok and refreshes the UI. Mode 1 asks for Evmefen
 * authorization, allowing only one open request at a time. Mode 2 shows a confirmation prompt
 * whose two actions are instances of this class for modes 5 and 0. Mode 3 chains root
 * authorization and preparation into an async task, mode 4 runs ActionDispatcher 12
 * asynchronously, and mode 5 and any other mode reply with a cancellation failure.
 */
package com.garnolio.guard;

import android.content.Context;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final MultiCallbackAdapter request;
    public final int mode;

    public MainActivityTask(MainActivity activity, MultiCallbackAdapter request, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity me = this.activity;
                MultiCallbackAdapter context = this.request;
        // Both flags go into one editor and one apply, so they are committed together; apply
        // writes to disk asynchronously.
        me.getSharedPreferences(
                "core-protection",
                Context.MODE_PRIVATE
            )
            .edit()
            .putBoolean(
                "enabled",
                true
            )
            .putBoolean(
                "consent-v2",
                true
            )
            .apply();
        DeletionMonitor.ensureInstance(
            me
        );
 // The reply is sent before refreshUi, so the caller hears ok even if the refresh does more work
 // afterwards.
 me.replyOnUi(
            context,
            "native",
            MainActivity.okResult()
        );
 me.refreshUi();
        return;
            }
            case 1: {
                Context me = this.activity;
                MultiCallbackAdapter context = this.request;
        EvmefenAccess access = ((GuardApp) me.getApplicationContext()).evmefenAccess;
        ContextResultCallback callback = new ContextResultCallback(me, 6, context);
        // The pending check runs under access.lock inside the lock on access, so a second request
        // made while one is open gets a failure at once.
        synchronized (access) {
            synchronized (access.lock) {
                if (access.requestPending) {
                    access.deliver(callback, EvmefenAccess.failure("\u6388\u6743\u8bf7\u6c42\u5df2\u7ecf\u6253\u5f00\uff0c\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u5f53\u524d\u8bf7\u6c42"));
                    return;
                }
            }
            try {
                if (!l2.b.p(access.context)) {
                    access.deliver(callback, EvmefenAccess.failure("Evmefen \u672a\u8fde\u63a5\uff0c\u8bf7\u5148\u5b89\u88c5\u5e76\u6fc0\u6d3b"));
                    return;
                }
                if (!l2.b.s()) {
                    // Not yet granted: mark the request as pending and time it out after a minute.
                    int requestId;
                    synchronized (access.lock) {
                        access.requestPending = true;
                        // Each new request gets a fresh id from the counter. Both the 60 s
                        // DelayedCallbackTask and the PermissionListener carry that id.
                        requestId = ++access.requestCounter;
                    }
                    access.handler.postDelayed(new DelayedCallbackTask(access, requestId, callback, 7), 60000L);
                    l2.b.D(new EvmefenAccess.PermissionListener(access, requestId, callback));
                    return;
                }
                // This path replies at once with the status and ok=true. If put throws, the status
                // is delivered unchanged.
                JSONObject status = access.buildStatus();
                try {
                    status = status.put("ok", true);
                } catch (Exception ignored) {
                }
                access.deliver(callback, status);
            } catch (RuntimeException | LinkageError error) {
                synchronized (access.lock) {
                    access.requestPending = false;
                    access.requestCounter++;
                }
                AppLog.log("ERROR", "evmefen",
                        "\u65e0\u6cd5\u53d1\u8d77\u6388\u6743\uff1a" + error.getClass().getSimpleName());
                access.deliver(callback, EvmefenAccess.failure("\u65e0\u6cd5\u6253\u5f00 Evmefen \u6388\u6743\uff0c\u8bf7\u68c0\u67e5\u7ba1\u7406\u670d\u52a1"));
            }
        }
        return;
            }
            case 2: {
                MainActivity me = this.activity;
                MultiCallbackAdapter context = this.request;
        // Two button labels come first, followed by the mode 5 task (cancellation reply) and the
        // mode 0 task (enable and reply).
        NativePrompt.show(
            me,
                        "\u786e\u8ba4\u5728\u5b9e\u9a8c\u73af\u5883\u542f\u7528\uff1f",
                        "\u5f00\u542f\u540e\uff1a\u6838\u5fc3\u72b6\u6001\u4fee\u590d\u4e0e\u5220\u9664\u5f02\u5e38\u63d0\u9192\u72ec\u7acb\u8fd0\u884c\uff1b\u540c\u65f6\u5f00\u542f\u9996\u9875\u9632\u62a4\u65f6\uff0c\u5c06\u5bf9\u542f\u52a8\u540e\u547d\u4e2d\u5371\u9669\u8c03\u7528\u94fe\u7684\u5e94\u7528\u5c1d\u8bd5\u6301\u7eed\u51bb\u7ed3\uff0c\u5e76\u8bb0\u5165\u6062\u590d\u4e2d\u5fc3\u3002\u4e0d\u81ea\u52a8\u5378\u8f7d\u3002\u65e0\u6cd5\u4fdd\u8bc1\u5728\u9996\u6b21\u5220\u9664\u524d\u963b\u65ad\uff0c\u4e5f\u4e0d\u80fd\u6062\u590d\u5df2\u4e22\u5931\u6587\u4ef6\u3002\u8bf7\u4ec5\u5728\u865a\u62df\u673a\u4e2d\u9a8c\u8bc1\u3002",
                        "\u53d6\u6d88",
                        "\u786e\u8ba4\u5f00\u542f",
                        new MainActivityTask(me, context, 5),
                        new MainActivityTask(me, context, 0),
                        3,
                        0
        );
        return;
            }
            case 3: {
                MainActivity me = this.activity;
                MultiCallbackAdapter context = this.request;
        JSONObject auth = PrivilegedManagerClient.selectAuthorization(
            me,
            "root"
        );
        // A failed authorization result goes back to the caller exactly as returned.
        if (!auth.optBoolean(
            "ok"
        )) {
        me.replyOnUi(
            context,
            "native",
            auth
        );
        } else
        {
            // A successful prepareRoot result is handed to WebActionTask mode 2 on actionExecutor;
            // any other result is replied directly.
            JSONObject result = me.guardEngine.privileged.prepareRoot();
            if (result.optBoolean("ok")) {
                me.runAsync(me.actionExecutor, context, "native", new WebActionTask(me, result, 2));
            } else {
                me.replyOnUi(context, "native", result);
            }
        }
        return;
            }
            case 4: {
                MainActivity me = this.activity;
        MultiCallbackAdapter context = this.request;
        me.runAsync(
            me.actionExecutor,
            context,
            "native",
            new ActionDispatcher(me, 12)
        );
        return;
            }
            case 5: {
        MainActivity me = this.activity;
        MultiCallbackAdapter context = this.request;
        me.replyOnUi(
            context,
            "native",
            ProcessRunner.failureResult(
                "\u5df2\u53d6\u6d88"
            )
        );
        return;
            }
            // Same as mode 5, so any unrecognised mode answers as cancelled.
            default: {
        MainActivity me = this.activity;
        MultiCallbackAdapter context = this.request;
        me.replyOnUi(
            context,
            "native",
            ProcessRunner.failureResult(
                "\u5df2\u53d6\u6d88"
            )
        );
            }
        }
    }
}
