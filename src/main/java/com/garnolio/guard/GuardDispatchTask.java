/*
 * Packs an int kind and five untyped slots into one Runnable, so several unrelated jobs can be
 * handed to handlers and schedulers; run casts the slots back according to kind. Kind 0 rechecks
 * that a target still warrants intervention, then shows a freeze notice or defers it for 250 ms.
 * Kind 1 loads the target list and posts an OverlayBindTask to the main handler. Kind 2 builds and
 * presents an approval overlay for a Shizuku command payload, with deny as the default outcome on
 * timeout. Kind 3 performs a persistent freeze with a watchdog and hands the escalation back when
 * the package does not end up frozen. Kind 4 rebuilds an accent color from three sliders, and any
 * other kind filters a package list by a typed query. Which object sits in which slot depends on
 * kind, so each constructor and each branch must agree on the order.
 */
package com.garnolio.guard;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import com.google.android.material.slider.Slider;

public final class GuardDispatchTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 4 each have their own case, and every other value falls
     * through to the list filter.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Kind 1 constructor: the overlay goes into third and pkg into second, which is not the
     * parameter order but is what case 1 reads.
     */
    public GuardDispatchTask(GuardEngine engine, EmergencyPrompt.Overlay overlay, AtomicReference current,
            String pkg, MaterialButton button) {
        this.kind = 1;
        this.first = engine;
        this.third = overlay;
        this.fourth = current;
        this.second = pkg;
        this.fifth = button;
    }

    /**
     * Kind 0 constructor: expectedTag is stored in third and the snapshot in fourth, matching the
     * casts in case 0.
     */
    public GuardDispatchTask(GuardEngine engine, String pkg, InterventionSnapshot expected, String expectedTag,
            Runnable[] callbacks) {
        this.kind = 0;
        this.first = engine;
        this.second = pkg;
        this.fourth = expected;
        this.third = expectedTag;
        this.fifth = callbacks;
    }

    /**
     * Generic constructor used for the other kinds. It stores the slots as given, so callers must
     * supply the layout the matching case expects.
     */
    public GuardDispatchTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final GuardEngine e = (GuardEngine) first;
                final String pkg0 = (String) second;
                final String expectedTag = (String) third;
                final InterventionSnapshot expected = (InterventionSnapshot) fourth;
                final Runnable[] callbacks = (Runnable[]) fifth;
                // If any single check fails, the notice is dropped silently: pure mode is on, the
                // package is no longer managed, the snapshot is stale, the policy no longer calls
                // for intervention, or expectedTag is exempt. expectedTag is checked against both
                // exemptPackages and isExempt.
                if (PureModePolicy.isPureModeEnabled(e.context)
                        || !e.isManagedTarget(pkg0) || !expected.isStillValid(e.context)
                        || !e.shouldIntervene(pkg0, e.targetPolicy(pkg0)) || e.exemptPackages.contains(expectedTag)
                        || e.isExempt(expectedTag)) {
                    return;
                }
                // An open decision for this engine defers the notice like an active overlay does.
                boolean pending = false;
                for (Object item : EmergencyPrompt.EMERGENCY_DECISIONS) {
                    final EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) item;
                    if (decision.engine == e && !decision.session.closed.get()) {
                        pending = true;
                        break;
                    }
                }
                if (EmergencyPrompt.activeOverlay != null || pending) {
                    // A DeferredTask carrying the callbacks is scheduled 250 ms out instead of
                    // showing a notice now.
                    EmergencyPrompt.scheduler.schedule(new DeferredTask(3, callbacks), 250L, TimeUnit.MILLISECONDS);
                } else {
                    EmergencyPrompt.showFreezeNotice(e, pkg0, "本次介入同时命中辅助包线索，已冻结", false, expected);
                }
                return;
            }
            case 1: {
                final GuardEngine eng = (GuardEngine) first;
                final String pkg = (String) second;
                final EmergencyPrompt.Overlay o = (EmergencyPrompt.Overlay) third;
                final AtomicReference<EmergencyPrompt.Overlay> current = (AtomicReference<EmergencyPrompt.Overlay>) fourth;
                final MaterialButton button = (MaterialButton) fifth;
                List names;
                try {
                    // A failure to list targets, including a LinkageError, becomes an empty list,
                    // so the bind task is still posted.
                    names = eng.listTargets();
                } catch (Exception | LinkageError error) {
                    names = Collections.emptyList();
                }
                EmergencyPrompt.mainHandler.post(new OverlayBindTask(o, names, current, eng, pkg, button, 0));
                return;
            }
            case 2: {
                final JSONObject payload = (JSONObject) first;
                final Runnable deny = (Runnable) second;
                final Context base = (Context) third;
                final Runnable blockApp = (Runnable) fourth;
                final Runnable allow = (Runnable) fifth;
                // Wraps deny together with the payload. This is the default outcome, run on every
                // early exit here and later by the expiry and delayed tasks.
                final CallbackTask callback = new CallbackTask(payload, deny, 0);
                // A missing expiresAt means 30 s from now: at an elapsedRealtime of 1000, expires
                // becomes 31000.
                final long expires = payload.optLong("expiresAt", SystemClock.elapsedRealtime() + 30000L);
                // If another overlay is already showing or the deadline has passed, the command is
                // denied at once without a prompt.
                if (EmergencyPrompt.activeOverlay != null || expires <= SystemClock.elapsedRealtime()) {
                    callback.run();
                    return;
                }
                final GuardEngine eng = GuardApp.engineFrom(base);
                final EmergencyPrompt.Overlay o = EmergencyPrompt.createOverlay(eng, "Shizuku 接管保护", "别担心！你很安全");
                // With no overlay available, the command is denied and a security notification
                // explains that it was blocked.
                if (o == null) {
                    callback.run();
                    RescueNotification.notifySecurityKind(base, "命令审批页不可用，已拦截本次 Shizuku 指令");
                    return;
                }
                o.prepare();
                final String pkg = payload.optString("packageName", "");
                final String name = payload.optString("name", pkg.isEmpty() ? "合作应用" : pkg);
                // The app icon is inserted at index 1 of the content. Any failure is swallowed, so
                // the prompt still appears without an icon.
                try {
                    final ImageView icon = new ImageView(o.context);
                    icon.setImageDrawable(SafeAppIcon.load(base.getPackageManager(), base.getApplicationInfo()));
                    icon.setContentDescription("Lumen");
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(o.dp(52), o.dp(52));
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    lp.bottomMargin = o.dp(14);
                    o.content.addView(icon, 1, lp);
                } catch (Exception ignored) {
                }
                o.setSourceApp(base, pkg);
                o.setDetail(payload.optString("commandText", "受控指令"));

                // current and done are shared by the action tasks, the delayed task and the expiry
                // task; done marks the prompt as resolved.
                final AtomicReference<EmergencyPrompt.Overlay> current = new AtomicReference<>(o);
                final AtomicBoolean done = new AtomicBoolean(false);
                // The three-second note is appended only when allowOnceAvailable holds (default
                // true), the same flag that adds the allow action below.
                final String guidance = "我们已阻止 " + name + " 尝试操作的指令\n"
                        + payload.optString("reason", "该指令会改变应用状态")
                        + (payload.optBoolean("allowOnceAvailable", true)
                        ? "\n\n允许后，连续请求三秒内不重复询问。" : "");
                // The deny-side action is always present. Its label depends on whether a blockApp
                // runnable was supplied.
                o.addAction(3, new ResolveTask(done, current, deny, 3), blockApp != null ? "拦截此应用" : "好的");

                if (payload.optBoolean("allowOnceAvailable", true)) {
                    o.addAction(1, new AllowOnceTask(blockApp, done, current, base, payload, deny, allow), "不拦截指令");
                }
                // If presenting fails, done is set first so the other tasks treat the prompt as
                // resolved, and then the command is denied.
                if (!EmergencyPrompt.present(eng, o, current, done, 0L, guidance, expires)) {
                    done.set(true);
                    callback.run();
                    return;
                }
                EmergencyPrompt.delayedRead = new DelayedTask(done, 5, callback);
                // The delay is never below 1 ms. If setup pushed the clock from 30900 past an
                // expires of 31000, say to 31200, the difference is -200, so ExpiryTask runs after
                // 1 ms.
                final long remaining = Math.max(1L, expires - SystemClock.elapsedRealtime());
                EmergencyPrompt.scheduler.schedule(new ExpiryTask(done, o, callback, 0), remaining, TimeUnit.MILLISECONDS);
                return;
            }
            case 3: {
                final GuardEngine engine0 = (GuardEngine) first;
                final String pkg1 = (String) second;
                final String expectedTag1 = (String) third;
                final String reason0 = (String) fourth;
                final ManualInterventionEscalation expectedTask = (ManualInterventionEscalation) fifth;
                // Once the freeze phase starts, the escalation is no longer handed back.
                boolean frozen0 = false;
                try {
                    // If the guard is inactive, the package is exempt or unmanaged, or its tag has
                    // changed, the branch returns. The finally block then reschedules only when
                    // the tag still equals expectedTag.
                    if (!engine0.isGuardActive() || engine0.exemptPackages.contains(pkg1)
                            || !engine0.isManagedTarget(pkg1) || !expectedTag1.equals(engine0.interventionTag(pkg1))
                            || engine0.isExempt(pkg1)) {
                        return;
                    }
                    // A package that is already frozen counts as success, and only the watchdog is
                    // started.
                    if (engine0.isFrozen(pkg1)) {
                        frozen0 = true;
                        engine0.startWatchdog(pkg1);
                        return;
                    }
                    // The result's "ok" flag decides the outcome. A failure is recorded with the
                    // command's message and leaves frozen0 false.
                    final JSONObject result0 = engine0.runPackageCommand("disable", pkg1, 0L, true, null, false);
                    if (!result0.optBoolean("ok")) {
                        engine0.recordEvent("persistentFreeze", pkg1, false,
                                reason0 + "；持续冻结失败：" + result0.optString("message", ""));
                        return;
                    }
                    frozen0 = true;
                    engine0.startWatchdog(pkg1);
                    engine0.recordEvent("persistentFreeze", pkg1, true, reason0.concat("；已持续冻结并启动看门狗"));
                } catch (Exception | LinkageError error) {
                    engine0.recordEvent("persistentFreeze", pkg1, false, error.getMessage());
                } finally {
                    // On any non-frozen exit, doubleTapPrompted is cleared under the escalation's
                    // own lock. The escalation is rescheduled only while the package's
                    // intervention tag is still the expected one.
                    if (!frozen0) {
                        synchronized (expectedTask) {
                            expectedTask.doubleTapPrompted = false;
                        }
                        if (expectedTag1.equals(engine0.interventionTag(pkg1))) {
                            engine0.scheduleEscalation(pkg1, expectedTag1, expectedTask);
                        }
                    }
                }
                return;
            }
            case 4: {
                final NativeHomeUi ui = (NativeHomeUi) first;
                final int[] color = (int[]) second;
                final Slider[] sliders = (Slider[]) third;
                final TextView accentLabel = (TextView) fourth;
                final View accentPreview = (View) fifth;
                // Slider values are truncated to int before being combined into an opaque color.
                color[0] = Color.rgb((int) sliders[0].getValue(), (int) sliders[1].getValue(), (int) sliders[2].getValue());
                // The mask 16777215 (0xFFFFFF) drops the alpha byte: rgb(255, 128, 0) is
                // 0xFFFF8000 and prints as "#FF8000".
                accentLabel.setText("强调色：" + String.format(Locale.ROOT, "#%06X", color[0] & 16777215));
                accentPreview.setBackground(ui.createCardBackground(color[0], 12));
                return;
            }
            default: {
                final EditText query = (EditText) first;
                final LinkedHashMap labelMapRead = (LinkedHashMap) second;
                final LinkedHashSet matches = (LinkedHashSet) third;
                final HashSet selectedPackages = (HashSet) fourth;
                final UiCallbackConsumer onFilter = (UiCallbackConsumer) fifth;
                // The needle is lowercased with Locale.ROOT. An empty query matches every
                // unselected entry.
                final String needle = query.getText().toString().toLowerCase(Locale.ROOT);
                for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) labelMapRead.entrySet()) {
                    // The cap is checked before each entry, so this loop adds nothing once matches
                    // already holds 200 items.
                    if (matches.size() >= 200) {
                        break;
                    }
                    // Already selected packages are skipped. The label and package name are joined
                    // before matching, so a query can hit either one or span the join.
                    if (!selectedPackages.contains(entry.getKey())
                            && (entry.getValue() + entry.getKey()).toLowerCase(Locale.ROOT).contains(needle)) {
                        matches.add(entry.getKey());
                    }
                }
                // matches is added to, not cleared, here. onFilter receives the raw query text
                // rather than the lowercased needle.
                onFilter.accept(query.getText().toString());
                return;
            }
        }
    }
}
