/*
 * Handles three kinds of guard events for a GuardEngine, chosen by mode, and reports results
 * through engine.publish and engine.recordAction. Mode 0 turns a native trigger result held in
 * facts into a pending finding and an emergency prompt. Mode 1 rechecks and publishes a verified
 * foreground kill loop as a security event. Any other mode sorts an observation into a
 * frozen-restart event, a plain observe event, an accessibility-abuse event, or nothing.
 */
package com.garnolio.guard;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class GuardEventRunnable implements Runnable {
    public final int mode;
    public final GuardEngine engine;
    public final String packageName;
    public final JSONObject facts;

    public GuardEventRunnable(GuardEngine engine, String packageName, JSONObject facts, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.packageName = packageName;
        this.facts = facts;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                var engine = this.engine;
                var context = engine.context;
                try {
                    // A result without ok=true goes to reportTriggerFailure with a null second
                    // argument and 0L, and nothing else happens.
                    if (!facts.optBoolean("ok")) {
                        engine.reportTriggerFailure(facts, null, 0L);
                        return;
                    }
                    var gate = engine.readSettings();
                    // The literal package name test skips all ticket bookkeeping and posts a
                    // GuardDispatchTask2 with the current settings to the main thread.
                    if ("test".equals(packageName)) {
                        new Handler(Looper.getMainLooper())
                                .post(new GuardDispatchTask2(engine, 2, gate));
                        return;
                    }
                    // getLong throws when ticket is absent, which leads to the catch below. The
                    // packageName declared below is read from facts and shadows the field.
                    var ticket = facts.getLong("ticket");
                    var packageName = facts.optString("packageName");
                    // The finding is stored under the ticket before the prompt is shown. It pairs
                    // the installed package's fingerprint with tags built from kind and reasons.
                    engine.pendingFindings.put(
                            ticket,
                            new ThreatIgnoreState.Finding(
                                    ThreatIgnoreState.packageFingerprint(context, packageName),
                                    ThreatIgnoreState.toFindingTags(
                                            facts.optString("kind"),
                                            facts.optJSONArray("reasons"))));
                    var manualRequest = facts.optLong("manualRequest");
                    // A positive manualRequest that is no longer active cancels the ticket instead
                    // of prompting. A missing value reads as 0 and skips this check.
                    if (manualRequest > 0L && !engine.isManualRequestActive(manualRequest)) {
                        engine.cancelTicket(ticket);
                        return;
                    }
                    // The same dispatch task is passed to showPrompt both directly and wrapped in
                    // a TaskRunnable with code 27.
                    var dispatch = new TriggerDispatchTask(engine, facts, gate, ticket, 1);
                    EmergencyPrompt.showPrompt(
                            engine,
                            ticket,
                            new TaskRunnable(engine, gate, dispatch, 27),
                            dispatch);
                } catch (Exception | LinkageError error) {
                    // On failure a positive ticket is cancelled so it does not stay pending, then
                    // the failure is recorded and the user is notified.
                    if (facts.optLong("ticket", 0L) > 0L)
                        engine.cancelTicket(facts.optLong("ticket"));
                    engine.recordAction("trigger", "", false, error.toString());
                    RescueNotification.notifySecurityKind(
                            context,
                            "介入准备失败，请打开 Moonshot 查看执行通道");
                }
                break;
            }
            case 1: {
                var engine = this.engine;
                var context = engine.context;
                try {
                    // Every check must pass before publishing: protection is active, the package
                    // is actionable, the recovery session token is still current, and the
                    // installed fingerprint still equals the identity captured with the evidence.
                    // Any mismatch ends the run silently.
                    if (!engine.isProtectionActive()
                            || !engine.isActionable(packageName)
                            || !RecoveryLease.matchesToken(
                                    context,
                                    facts.optString("recoverySession"))
                            || !ThreatIgnoreState.packageFingerprint(context, packageName)
                                    .equals(
                                            facts.optString("installationIdentity"))) return;
                    engine.rememberFacts(
                            packageName,
                            facts);
                    var runtimeVerified =
                            facts.optBoolean("runtimeForegroundRecaptureVerified");
                    // Without runtimeForegroundRecaptureVerified the event is reported as
                    // foregroundKillLoop.
                    var kind = runtimeVerified ? "runtimeForegroundRecapture" : "foregroundKillLoop";
                    engine.publish(
                            engine.buildEvent(
                                    "securityEvent",
                                    new JSONObject()
                                            .put("kind", kind)
                                            .put("packageName", packageName)
                                            .put("facts", facts)
                                            .put(
                                                    "message",
                                                    "应用在短时间内反复强抢前台，已超过正常操作频率"),
                                    false,
                                    null));
                } catch (Exception | LinkageError error) {
                    // A failure is only recorded, and no event is published.
                    engine.recordAction(
                            "backgroundAttack",
                            packageName,
                            false,
                            error.getMessage());
                }
                break;
            }
            default: {
                var engine = this.engine;
                var processingPublished = engine.observeInFlight;
                try {
                    engine.rememberFacts(
                            packageName,
                            facts);
                    // A package counts as explicit only when it is both tracked and managed by the
                    // privilege layer. Otherwise the first dynamic candidate is used, or an empty
                    // string when there are none, and nothing further happens.
                    var explicitPackage =
                            engine.isTrackedPackage(packageName)
                                    && engine.privileges.isManaged(packageName);
                    var candidates = engine.dynamicCandidates();
                    var dynamicPackage =
                            explicitPackage
                                    ? packageName
                                    : candidates.isEmpty() ? "" : candidates.get(0);
                    if (explicitPackage || !dynamicPackage.isEmpty()) {
                        var thawTarget =
                                explicitPackage ? packageName : dynamicPackage;
                        // A target that is not actionable returns early, and the finally block
                        // still clears the observe flag.
                        if (!engine.isActionable(thawTarget)) return;
                        // A running package that already has a frozen record is reported as
                        // frozenRestart and handled no further.
                        if (facts.optBoolean("runningObserved")
                                && engine.hasFrozenRecord(thawTarget)) {
                            engine.publish(
                                    engine.buildEvent(
                                            "securityEvent",
                                            new JSONObject()
                                                    .put("kind", "frozenRestart")
                                                    .put("packageName", thawTarget)
                                                    .put("runningObserved", true)
                                                    .put(
                                                            "message",
                                                            "已有持续冻结记录的应用再次运行"),
                                            false,
                                            null));
                            return;
                        }
                        // Abuse requires either accessibilityWindowAbuse, or both a verified
                        // fullscreen overlay and dynamicHighRisk. For example, an overlay without
                        // dynamicHighRisk is published only as observe.
                        var trustedAbuse =
                                facts.optBoolean("accessibilityWindowAbuse")
                                        || (facts.optBoolean("verifiedFullscreenOverlay")
                                                && facts.optBoolean("dynamicHighRisk"));
                        if (!trustedAbuse) {
                            engine.publish(
                                    engine.buildEvent(
                                            "observe",
                                            facts,
                                            false,
                                            thawTarget));
                            return;
                        }
                        var gate = engine.readSettings();
                        // activeEnabled defaults to true unless activeLevel is off (its own
                        // default is balanced), and accessibilityAnomalyEnabled defaults to true.
                        // If either is false, the abuse is dropped without any event.
                        if (gate.optBoolean(
                                        "activeEnabled",
                                        !"off".equals(
                                                gate.optString(
                                                        "activeLevel",
                                                        "balanced")))
                                && gate.optBoolean("accessibilityAnomalyEnabled", true)) {
                            engine.publish(
                                    engine.buildEvent(
                                            "securityEvent",
                                            new JSONObject()
                                                    .put("kind", "accessibilityWindowAbuse")
                                                    .put("packageName", thawTarget)
                                                    .put("facts", facts)
                                                    .put(
                                                            "message",
                                                            "第三方悬浮窗口持续覆盖屏幕"),
                                            false,
                                            null));
                        }
                    }
                } catch (Exception | LinkageError error) {
                    engine.recordAction("observe", packageName, false, error.getMessage());
                } finally {
                    // observeInFlight is cleared on every exit path so that another observation
                    // can be handled.
                    processingPublished.set(false);
                }
                break;
            }
        }
    }

    /**
     * The parameter order differs from the four-argument constructor: facts comes before
     * packageName, and mode is fixed at 0.
     */
    public GuardEventRunnable(GuardEngine engine, JSONObject facts, String packageName) {
        this.mode = 0;
        this.engine = engine;
        this.facts = facts;
        this.packageName = packageName;
    }
}
