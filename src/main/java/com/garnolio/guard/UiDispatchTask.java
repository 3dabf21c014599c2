/*
 * Runs one of several small callbacks, chosen by mode, with target, value and payload cast to the
 * types that mode expects. Modes 0, 1 and 6 report ADB pairing discovery and pairing failures.
 * Modes 2 and 3 load a bubble icon and apply it through the main handler. Mode 4 reports a style
 * export or import, and mode 5 deletes packaging job files. Any other mode times out an
 * EvmefenAccess request. Several modes compare value with a generation or attempt counter, so
 * results from stale work are ignored.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class UiDispatchTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;
    public final Object payload;

    /**
     * Builds the mode 2 task, with the context in payload and the bubble's generation in value.
     */
    public UiDispatchTask(InterventionBubble.FlowBubbleView view, Context context, int generation) {
        mode = 2;
        target = view;
        payload = context;
        value = generation;
    }

    public UiDispatchTask(Object target, int value, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public void run() {
        int currentMode = mode;
        if (currentMode == 0) {
            String result = (String) payload;
            AdbPairingService service = ((AdbPairingService.AsyncDnsListener) target).service;
            // Only the current pairing attempt may handle the result.
            if (value == service.attempts && service.discovery != null) {
                service.pairingFailed("无法发现本机无线调试配对端口：" + result);
            }
            return;
        }
        if (currentMode == 1) {
            String result = (String) payload;
            AdbPairingService service = ((AdbPairingService.DnsFallbackListener) target).service;
            // Uses the same attempt check as mode 0; a null error text is stored as an empty
            // string.
            if (value == service.attempts && service.discovery != null) {
                service.discoveryError = result == null ? "" : result;
            }
            return;
        }
        if (currentMode == 2) {
            InterventionBubble.FlowBubbleView view = (InterventionBubble.FlowBubbleView) target;
            Context context = (Context) payload;
            int generation = value;
            Bitmap icon = null;
            try {
                // A failed load is logged and leaves icon null, which mode 3 treats as having no
                // icon.
                icon = BubbleIconEditor.loadBubbleIcon(context);
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                AppLog.log("WARN", "bubble", "悬浮球图标读取失败");
            }
            // Posts the result as mode 3 with the same generation, so the view is updated through
            // the main handler.
            InterventionBubble.mainHandler.post(new UiDispatchTask(view, generation, icon, 3));
            return;
        }
        if (currentMode == 3) {
            InterventionBubble.FlowBubbleView view = (InterventionBubble.FlowBubbleView) target;
            int generation = value;
            Bitmap icon = (Bitmap) payload;
            // The icon is applied only if the view is still attached and no newer load has changed
            // its generation. Otherwise the unused bitmap is recycled.
            if (generation == view.generation && view.isAttachedToWindow()) {
                view.icon = icon;
                // A loaded icon stops any running animation; a missing icon starts the spinner
                // instead.
                if (icon != null) {
                    if (view.animator != null) {
                        view.animator.cancel();
                        view.animator = null;
                    }
                } else {
                    view.startSpin();
                }
                view.invalidate();
            } else if (icon != null) {
                icon.recycle();
            }
            return;
        }
        if (currentMode == 4) {
            MainActivity activity = (MainActivity) target;
            int action = value;
            SharedPreferences currentPrefs = (SharedPreferences) payload;
            WeakReference<MainActivity> currentRef = MainActivity.currentActivity;
            // 96: style exported, 97: style imported
            String text = "风格已导出";
            // Any action other than 96 is reported as an import.
            if (action != 96) {
                text = "风格已导入";
            }
            NativeNotice.showPlainNotice(activity, text);
            if (activity.homeUi != null) {
                activity.homeUi.autoRefresh = true;
                activity.homeUi.refreshContent();
            }
            // Only an import re-applies the night mode from the stored "theme" preference, which
            // defaults to "system". For example, "dark" gives 2, while "system" or any
            // unrecognized value gives -1.
            if (action == 97) {
                String mode2 = currentPrefs.getString("theme", "system");
                // Night modes: -1 follow system, 1 light, 2 dark
                int night = -1;
                if ("dark".equals(mode2)) {
                    night = 2;
                } else if ("light".equals(mode2)) {
                    night = 1;
                }
                activity.getDelegate().setLocalNightMode(night);
            }
            return;
        }
        if (currentMode == 5) {
            PackagingSession session = (PackagingSession) target;
            int processId = value;
            File jobDirectory = (File) payload;
            // Job files are deleted only when processId is no longer the session's packaging
            // process.
            if (!session.isPackagingPid(processId)) {
                PackagingSession.deleteJobFiles(jobDirectory);
            }
            return;
        }
        if (currentMode == 6) {
            ((AdbPairingService) target).onPairFailed(value, (Throwable) payload);
            return;
        }
        EvmefenAccess access = (EvmefenAccess) target;
        int generation = value;
        ValueConsumer callback = (ValueConsumer) payload;
        // Holding requestLock makes the check and the update of requesting and requestGeneration a
        // single step. The timeout applies only while the request is active and its generation
        // matches. Incrementing requestGeneration then makes any other task holding the old
        // generation return early.
        synchronized (access.requestLock) {
            if (!access.requesting || generation != access.requestGeneration) {
                return;
            }
            access.requesting = false;
            access.requestGeneration++;
        }
        // The timeout error is posted after the lock is released.
        access.postResult(callback, EvmefenAccess.errorResult("授权请求已超时，可返回后重试；权限状态以系统实际结果为准"));
    }
}
