/*
 * Performs one of two unrelated jobs, chosen by which constructor was used; the fields are stored
 * as Object and cast back in run. Mode 0 applies a save result to an open edit dialog. Mode 1
 * removes an existing overlay, then either runs the allow-once action directly or offers a new
 * overlay where the user picks how far to allow a Shizuku command. When no overlay can be shown,
 * it runs the fallback action instead. The timer, the buttons and the dismissal handler of that
 * overlay all receive the same leaseDecided flag and leaseTimer.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

public final class PermissionPromptTask implements Runnable {
    public final int mode;
    /**
     * Holds the Activity in mode 0 and the decide Runnable in mode 1. The other Object fields are
     * reused the same way, so each must be cast back to the type its constructor stored.
     */
    public final Object target;
    public final Object holder;
    public final JSONObject json;
    public final Object callback;
    public final Object input;
    public final Object secondInput;
    public final Object button;

    public PermissionPromptTask(Activity target, AlertDialog holder, JSONObject json,
                         HomeUiAction callback, EditText input, EditText secondInput,
                         MaterialButton button) {
        this.mode = 0;
        this.target = target;
        this.holder = holder;
        this.json = json;
        this.callback = callback;
        this.input = input;
        this.secondInput = secondInput;
        this.button = button;
    }

    /**
     * The field mapping does not follow the names: reference goes into callback, context into
     * input, fallback into secondInput and allowOnce into button.
     */
    public PermissionPromptTask(Runnable target, AtomicBoolean holder,
                         AtomicReference reference, Context context, JSONObject json,
                         Runnable fallback, Runnable allowOnce) {
        this.mode = 1;
        this.target = target;
        this.holder = holder;
        this.callback = reference;
        this.input = context;
        this.json = json;
        this.secondInput = fallback;
        this.button = allowOnce;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // 处理保存结果：成功则关闭对话框，失败则显示错误并恢复输入状态
                Activity activity = (Activity) target;
                AlertDialog dialog = (AlertDialog) holder;
                JSONObject payload = json;
                HomeUiAction update = (HomeUiAction) callback;
                EditText source = (EditText) input;
                EditText targetInput = (EditText) secondInput;
                MaterialButton positive = (MaterialButton) button;
                // A result can arrive after the activity has finished or the dialog has closed; in
                // that case no view is touched.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) {
                    return;
                }
                // A null payload, or one without ok set to true, is handled as a failure below.
                if (payload != null && payload.optBoolean("ok")) {
                    dialog.dismiss();
                    update.run();
                    return;
                }
                // The payload's own message is used when present; otherwise a generic retry
                // message is shown.
                String message = payload == null ? "保存失败，请重试" : payload.optString("message", "保存失败，请重试");
                source.setError(message);
                AdbShortcutEditor.setBusy(dialog, targetInput, source, positive, false);
                return;
            }
            case 1: {
                // 关闭当前提示后，按需弹出 Shizuku 指令放行范围的选择
                Runnable decide = (Runnable) target;
                AtomicBoolean guard = (AtomicBoolean) holder;
                AtomicReference overlayRef = (AtomicReference) callback;
                Context context = (Context) input;
                JSONObject payload = json;
                Runnable callback = (Runnable) secondInput;
                Runnable allow = (Runnable) button;
                // With no decide action, the task only removes the overlay and runs allow-once,
                // and only for the first run that flips the holder flag.
                if (decide == null) {
                    if (guard.compareAndSet(false, true)) {
                        EmergencyPrompt.removeOverlay((EmergencyPrompt.Overlay) overlayRef.get());
                        allow.run();
                    }
                    return;
                }
                // A second run with the same holder flag returns at once.
                if (!guard.compareAndSet(false, true)) {
                    return;
                }
                EmergencyPrompt.removeOverlay((EmergencyPrompt.Overlay) overlayRef.get());
                // action wraps the payload and the fallback. It is handed to the timeout task, the
                // cancel button and the dismissal handler, and it runs directly whenever the
                // overlay cannot be shown.
                Runnable action = new CallbackTask(payload, callback, 1);
                GuardEngine engine = GuardApp.engineFrom(context);
                // Without expiresAt, the deadline defaults to 30 seconds after now on the
                // elapsed-realtime clock; for example, now at 100000 gives 130000.
                long deadline = payload.optLong("expiresAt", SystemClock.elapsedRealtime() + 30000L);
                EmergencyPrompt.Overlay overlay;
                // Falls back to action when another overlay is current, the deadline has passed,
                // or createOverlay returns null. The assignment inside the condition runs only
                // when the first two checks pass.
                if (EmergencyPrompt.currentOverlay != null || deadline <= SystemClock.elapsedRealtime()
                        || (overlay = EmergencyPrompt.createOverlay(engine, "Shizuku 指令授权", "选择放行范围")) == null) {
                    action.run();
                    return;
                }
                overlay.prepare();
                overlay.closeLabel = "拒绝放行";
                AtomicBoolean leaseDecided = new AtomicBoolean();
                AtomicReference<EmergencyPrompt.Overlay> localOverlay = new AtomicReference<>(overlay);
                // The delay is the time left until the deadline, at least 1 ms. A deadline 12000
                // ms away fires after 12000 ms; one that passes in the meantime still gets 1 ms.
                ScheduledFuture<?> leaseTimer = EmergencyPrompt.scheduler.schedule(new PromptTimeoutTask(leaseDecided, localOverlay, action, 1), Math.max(1L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                overlay.addButton(1, new ScheduledCancelTask(leaseDecided, leaseTimer, localOverlay, allow, 3), "仅本次放行");
                overlay.addButton(2, new ScheduledCancelTask(leaseDecided, leaseTimer, localOverlay, decide, 4), "不拦截此应用的 Shizuku 指令");
                overlay.addButton(2, new DecisionCancelTask(leaseDecided, leaseTimer, localOverlay, action, 0), "取消");
                // The message starts with the name, falling back to packageName when the name is
                // absent.
                boolean shown = EmergencyPrompt.showOverlay(engine, overlay, localOverlay, leaseDecided, 0L, payload.optString("name", payload.optString("packageName")) + "\n主动防护保持开启；危害本应用的指令仍会阻止。", deadline);
                if (shown) {
                    // onDismiss is installed only when the overlay actually appeared, so a
                    // dismissal reaches DecisionCancelTask mode 1 with the same lease state.
                    EmergencyPrompt.onDismiss = new DecisionCancelTask(leaseDecided, leaseTimer, localOverlay, action, 1);
                } else {
                    // Marking the lease decided and cancelling the timer, then running action
                    // directly, follows the same fallback path as when no overlay could be
                    // created.
                    leaseDecided.set(true);
                    leaseTimer.cancel(false);
                    action.run();
                }
                return;
            }
        }
    }
}
