/*
 * Handles a command from another package that was blocked, in two stages picked by constructor
 * argument order. The request-first constructor (mode 1) queues one prompt per package in the
 * shared EmergencyPrompt state and asks it to show the next one. The queued context-first instance
 * (mode 0) shows a warning overlay or falls back to a notification. Every path that leaves no
 * pending prompt runs the fallback task at once. The showing path instead hands it to the overlay
 * button and to the stored prompt action.
 */
package com.garnolio.guard;

import android.content.Context;

import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class BlockedCommandRunnable implements Runnable {
    public final JSONObject request;
    public final PrivilegedActionTask fallback;
    public final Context context;
    public final int mode;

    public BlockedCommandRunnable(JSONObject request, PrivilegedActionTask fallback, Context context) {
        mode = 1;
        this.request = request;
        this.fallback = fallback;
        this.context = context;
    }

    public BlockedCommandRunnable(Context context, JSONObject request, PrivilegedActionTask fallback) {
        mode = 0;
        this.context = context;
        this.request = request;
        this.fallback = fallback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Context ctx = context;
                JSONObject request = this.request;
                PrivilegedActionTask signal = fallback;
                // Without a runtime request or control, the warning is skipped and only the
                // fallback runs.
                if (!PrivilegedManagerClient.runtimeRequested(ctx) || !PrivilegedManagerClient.hasControl()) {
                    signal.run();
                    return;
                }
                String packageName = request.optString("packageName", "未知应用");
                String message = "我们检测到“" + packageName + "”想要对本软件执行恶意指令，该命令已被我们拦截，请你确认软件用途。";
                GuardEngine engine = ((GuardApp) ctx.getApplicationContext()).engine;
                EmergencyPrompt.Overlay overlay = EmergencyPrompt.createOverlay(engine, "自我安全介入", "别担心！你很安全");
                if (overlay == null) {
                    // 无法显示覆盖层时改用通知
                    RescueNotification.notifySecurityKind(ctx, "别担心！你很安全；" + message);
                    signal.run();
                    return;
                }
                overlay.reset();
                overlay.bindApp(ctx, packageName);
                // The dismissed flag and overlay reference are shared by the button task, the
                // offer check and the stored prompt action, so all of them see the same state.
                AtomicBoolean dismissed = new AtomicBoolean();
                AtomicReference<EmergencyPrompt.Overlay> refreshTarget = new AtomicReference<>(overlay);
                overlay.setButton(1, new EmergencyPromptTask4(dismissed, refreshTarget, signal, 0), "知道了");
                if (!EmergencyPrompt.shouldOfferEmergencyOverlay(engine, overlay, refreshTarget, dismissed, 0L, message, Long.MAX_VALUE)) {
                    dismissed.set(true);
                    RescueNotification.notifySecurityKind(ctx, "别担心！你很安全；" + message);
                    signal.run();
                    return;
                }
                // These statics let a later mode 1 call see that this package's prompt is already
                // on screen.
                EmergencyPrompt.promptOverlay = overlay;
                EmergencyPrompt.promptPackage = packageName;
                EmergencyPrompt.promptAction = new EmergencyPromptTask4(dismissed, refreshTarget, signal, 1);
                return;
            }
            default: {
                JSONObject request = this.request;
                PrivilegedActionTask signal = fallback;
                Context ctx = context;
                String packageName = request.optString("packageName", "未知应用");
                // A repeat request for the package whose prompt is already shown runs the fallback
                // without queueing another prompt.
                if (EmergencyPrompt.shownOverlay != null && EmergencyPrompt.shownOverlay == EmergencyPrompt.promptOverlay
                        && packageName.equals(EmergencyPrompt.promptPackage)) {
                    signal.run();
                    return;
                }
                AbstractMap queue = EmergencyPrompt.queuedPrompts;
                // 队列已满且是新应用时只发通知
                if (queue.size() >= 32 && !queue.containsKey(packageName)) {
                    RescueNotification.notifySecurityKind(ctx, "恶意指令已拦截：" + packageName);
                    signal.run();
                    return;
                }
                queue.put(packageName, new BlockedCommandRunnable(ctx, request, signal));
                EmergencyPrompt.showNextPrompt();
                return;
            }
        }
    }
}
