/*
 * Runs the emergency intervention prompts: decisions with deadlines, full-screen or card overlay
 * windows, and the bookkeeping for targets being processed. Constructing a Decision adds it to the
 * shared decisions set. Its schedule method arms a deadline task, and close removes it and cancels
 * its timers. createOverlay builds an Overlay, and showOverlay makes it the single current overlay
 * and runs a countdown. While a threat decision is active, only that decision's overlay may be
 * shown, and later threat prompts wait in confirmQueue. ProcessingTarget entries drive the
 * active-protection card, then completeProcessing and expireReview close a short review window and
 * show a completion notice. View and window work is posted to mainHandler; checks and follow-ups
 * run on executor or scheduler.
 */
package com.garnolio.guard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.garnolio.astra.hardened.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

abstract class EmergencyPrompt {
    /**
     * Main-looper handler; window attach, dismissal and prompt retries are posted here so they run
     * on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded, so deadline tasks, decision polls and delayed retries scheduled here run
     * one at a time in time order.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Two worker threads for background checks, resolve tasks and EngineFailureTask reports.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * One worker plus a one-slot queue; with DiscardOldestPolicy, a task submitted while the
     * worker is busy and the slot is full evicts the waiting task, so at most the newest one
     * waits.
     */
    public static final ThreadPoolExecutor singleExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Gate for scheduleOverlayRaise: while set, no further raise is posted.
     */
    public static final AtomicBoolean sampleScheduled = new AtomicBoolean();
    /**
     * Numbers each posted raise; releaseSample clears sampleScheduled only for the latest number.
     */
    public static final AtomicLong sampleSequence = new AtomicLong();
    /**
     * Holds the single pending prompt id; 0 means none, and startProcessing claims it by
     * compare-and-set from 0.
     */
    public static final InterventionPromptState promptState = new InterventionPromptState();
    /**
     * Every Decision adds itself here in its constructor; close and removeIfUnstarted take it out.
     */
    public static final ConcurrentHashMap.KeySetView<Decision, Boolean> decisions = ConcurrentHashMap.newKeySet();
    /**
     * Engine to intervention id; hasBlockingPrompt removes entries whose intervention is no longer
     * pending.
     */
    public static final ConcurrentHashMap<GuardEngine, Long> pendingEngines = new ConcurrentHashMap<>();
    /**
     * Threat decisions awaiting resolution; compound checks on it synchronize on the set itself
     * (showThreatPrompt, pruneInactiveQueued, showInquiry).
     */
    public static final ConcurrentHashMap.KeySetView<Decision, Boolean> queuedDecisions = ConcurrentHashMap.newKeySet();
    /**
     * Insertion-ordered deferred runnables; drainQueue runs the oldest only while no overlay is
     * current.
     */
    public static final LinkedHashMap<String, Runnable> pendingRunnables = new LinkedHashMap<>();
    /**
     * True while drainQueue has a retry posted, so only one retry is pending.
     */
    public static boolean queueScheduled;
    /**
     * The overlay last shown through showOverlay; Overlay.dismiss clears it only when that overlay
     * is still the current one.
     */
    public static volatile Overlay overlay;
    public static volatile GuardEngine overlayEngine;
    public static String bannerText = "";
    /**
     * Despite its name, holds the target id passed to showOverlay (0 when none); reset to 0 on
     * dismiss.
     */
    public static volatile long overlayDeadline;
    public static volatile Runnable overlayCleanup;
    /**
     * The completion notice; showOverlay dismisses it before showing anything else, and dismiss
     * clears it.
     */
    public static volatile Overlay previousOverlay;
    /**
     * When set, showInquiry removes this overlay instead of searching for the engine's current
     * one.
     */
    public static volatile Overlay pinnedOverlay;
    /**
     * Package name to the retry runnable of a threat prompt waiting behind the shown confirm
     * overlay; kept to 64 entries, and the first key is served next.
     */
    public static final LinkedHashMap<String, Runnable> confirmQueue = new LinkedHashMap<>();
    /**
     * Read by scheduleOverlayRaise so a raise is not posted sooner than 100 ms after this time.
     */
    public static volatile long lastShownAt;
    public static final AtomicInteger promptCounter = new AtomicInteger();
    /**
     * The active-protection card from showActiveProtection; cleared when it is dismissed.
     */
    public static volatile Overlay mainOverlay;
    /**
     * Package for the completion notice; completeProcessing and expireReview consume it and set it
     * to null.
     */
    public static String pendingPackage;
    public static volatile GuardEngine activeEngine;
    /**
     * Pushed 1 s ahead by each trackProcessingTarget; completeProcessing waits until it passes.
     */
    public static volatile long cooldownUntil;
    /**
     * The threat confirm overlay on screen; while it is shown, other threat prompts queue in
     * confirmQueue.
     */
    public static Overlay confirmOverlay;
    /**
     * Dismissing this overlay also resets bannerText to empty.
     */
    public static Overlay bannerOverlay;
    /**
     * Increments once per tracked target and is handed to the EngineTask posted for it.
     */
    public static final AtomicLong decisionSeq = new AtomicLong();
    /**
     * Counts review window expiries; requestFinish passes the current count to its refresh task.
     */
    public static final AtomicLong reviewExpiries = new AtomicLong();
    /**
     * Keeps requestFinish to one queued refresh task until the flag is cleared.
     */
    public static final AtomicBoolean finishQueued = new AtomicBoolean();
    /**
     * expiresAt of 0 means no review window is open.
     */
    public static final InterventionReviewWindow reviewWindow = new InterventionReviewWindow();
    /**
     * Target id to ProcessingTarget; trackProcessingTarget keeps it near 64 entries.
     */
    public static final ConcurrentHashMap<Long, ProcessingTarget> processingTargets = new ConcurrentHashMap<>();
    /**
     * Required by showActiveProtection; completeProcessing and expireReview clear it.
     */
    public static boolean armed;

    /**
     * Reports whether any prompt still holds the screen: an open threat decision, a current
     * overlay, a claimed prompt id, an engine with a pending intervention, or a decision whose
     * deadline has neither fired nor closed.
     */
    public static boolean hasBlockingPrompt() {
        if (hasActiveOverlayDecision() || overlay != null) return true;
        if (promptState.pendingId.get() > 0L) return true;
        for (Map.Entry<GuardEngine, Long> entry : pendingEngines.entrySet()) {
            if (entry.getKey().isInterventionPending(entry.getValue())) return true;
            // Two-argument remove drops the entry only if it still maps to the id just checked, so
            // a newer id stored concurrently stays.
            pendingEngines.remove(entry.getKey(), entry.getValue());
        }
        // close sets both fired and triggered, so this catches only decisions still waiting on
        // their deadline.
        for (Decision decision : decisions) if (!decision.deadline.fired.get() && !decision.deadline.triggered) return true;
        return false;
    }

    /**
     * Only a shown overlay that is still interactive counts; makeUnobtrusive clears interactive,
     * so notice cards are excluded.
     */
    public static boolean isGuardShowing(GuardEngine engine) {
        Overlay current = overlay;
        return overlayEngine == engine && current != null && current.shown && current.interactive;
    }

    public static void markApprovalUnavailable(JSONObject evidence) {
        // A boolean value under a literal key is put directly, so the ignored exception does not
        // occur in practice.
        try { evidence.put("approvalUnavailable", true); } catch (JSONException ignored) {}
    }

    /**
     * With requested set, returns it only if an active, unfired, non-threat decision of this
     * engine has that package, else "". Without it, returns the one package all such decisions
     * share, or "" when none exist or two differ; for example packages a and a give "a", a and b
     * give "".
     */
    public static String soleDecisionPackage(GuardEngine engine, String requested) {
        String only = "";
        for (Decision decision : decisions) {
            if (decision.engine != engine || decision.threat || decision.deadline.fired.get() || !decision.isActive()) continue;
            if (requested != null && !requested.isEmpty()) {
                if (requested.equals(decision.packageName)) return decision.packageName;
                continue;
            }
            // A second distinct package makes the answer ambiguous, so the scan stops early.
            if (!only.isEmpty() && !only.equals(decision.packageName)) return "";
            only = decision.packageName;
        }
        return only;
    }

    public static boolean isPromptActive(long promptId, GuardEngine engine) {
        boolean active;
        // Both checks run under the engine lock so the prompt id and the engine's intervention
        // state are read as one snapshot.
        synchronized (engine.lock) {
            active = promptState.matches(promptId) && engine.isInterventionActive(promptId);
        }
        return active;
    }

    public static void startAction(Decision decision, int owner, JSONObject evidence) {
        // Polling stops before the action starts so a later poll cannot start it again.
        if (decision.pollFuture != null) decision.pollFuture.cancel(false);
        // The flag admits one ActionTask per decision, whichever caller gets here first.
        if (!decision.actionStarted.compareAndSet(false, true)) return;
        try {
            decision.engine.executeSerial(new ActionTask(decision, owner, evidence, 1));
        } catch (RejectedExecutionException e) {
            // Clearing the flag on rejection lets the delayed retry in retryActionLater pass the
            // same check.
            decision.actionStarted.set(false);
            retryActionLater(decision, owner, evidence);
        }
    }

    public static void resolveDecision(Decision decision, String target) {
        // resolved admits a single resolve per decision; a finished decision is skipped.
        if (decision.finished || !decision.resolved.compareAndSet(false, true)) return; decision.resolution = target;
        // The task gets the deadline generation and token as they are now, along with the target
        // and deadline time.
        executor.execute(new DecisionResolveTask(decision, decision.deadline.getDeadline(), decision.token, target, decision.deadlineMs));
    }

    public static void pruneInactiveQueued(GuardEngine engine, String packageName) {
        // Removing while iterating a concurrent key set is allowed; the iteration is weakly
        // consistent.
        synchronized (queuedDecisions) {
            for (Decision decision : queuedDecisions) {
                if (decision.engine == engine && packageName.equals(decision.packageName) && !decision.isActive()) queuedDecisions.remove(decision);
            }
        }
    }

    public static void retryActionLater(Decision decision, int owner, JSONObject evidence) {
        // An inactive decision gets no retry; the new ActionTask (mode 2) runs 1 s later and its
        // future replaces timeoutFuture.
        if (decision.isActive()) {
            decision.timeoutFuture = scheduler.schedule(new ActionTask(decision, owner, evidence, 2), 1L, TimeUnit.SECONDS);
        }
    }

    public static void requestFinish() {
        // Nothing is queued when no targets are tracked, and finishQueued lets through one refresh
        // at a time.
        if (!hasProcessingTargets() || !finishQueued.compareAndSet(false, true)) return;
        executor.execute(new TargetRefreshTask(3, reviewExpiries.get()));
    }

    public static void checkShellPackage(GuardEngine engine, String packageName, String className, InterventionSnapshot evidence) {
        // Returns at once in pure mode or for any package other than the one literal name checked
        // here.
        if (PureModePolicy.isPureModeEnabled(engine.context) || !"mio.android.shell".equals(packageName)) return;
        // The task receives a holder through which it can reach itself.
        Runnable[] self = new Runnable[1];
        // The array slot and the local variable hold the same listener, so the cast cannot fail.
        SelectVisibleListener listener = (SelectVisibleListener) (self[0] = new SelectVisibleListener(engine, packageName, evidence, className, self));
        executor.execute(listener);
    }

    public static void notifyTarget(GuardEngine engine, String packageName) {
        // Posted so the notification runs on the main thread whatever thread calls this.
        mainHandler.post(new TargetNotifyTask(engine, packageName, 1));
    }

    public static void showCompletionOverlay(GuardEngine engine, String packageName) {
        // The notice is skipped while any other prompt is current, claimed or waiting, so it
        // cannot cover a live decision.
        if (overlay != null) return;
        if (promptState.pendingId.get() > 0L) return;
        // Skips while threat prompts queue, a threat decision has not closed, or any tracked
        // target is still unreleased.
        if (!confirmQueue.isEmpty() || (decisions.stream().anyMatch(decision -> decision.threat && !decision.deadline.triggered) || processingTargets.values().stream().anyMatch(target -> !target.released))) return;
        try {
            Intent intent = new Intent(engine.context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Starts the activity from the accessibility service when it is connected, else from
            // the engine context.
            Context launcher = EmergencyAccessibilityService.connectedService;
            (launcher == null ? engine.context : launcher).startActivity(intent);
        } catch (RuntimeException ignored) { executor.execute(new EngineFailureTask(engine, 11)); }
        // Dismisses any earlier completion notice first, so at most one is on screen.
        dismissOverlay(previousOverlay);
        // makeUnobtrusive makes the window untouchable; the next line restores touch only so a tap
        // can close the card.
        Overlay ownOverlay = createOverlay(engine, "防护介入", "已完成介入"); if (ownOverlay == null) return; ownOverlay.makeUnobtrusive();
        ownOverlay.params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Shrinks the card to its content, pinned top-center 48 dp below the top edge instead of
        // full screen.
        ownOverlay.params.width = WindowManager.LayoutParams.WRAP_CONTENT; ownOverlay.params.height = WindowManager.LayoutParams.WRAP_CONTENT; ownOverlay.params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; ownOverlay.params.y = ownOverlay.dp(48);
        ownOverlay.root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); ownOverlay.root.setContentDescription("已完成介入，点击关闭");
        // Taps on the background and on the card go to separate listeners (modes 0 and 1).
        ownOverlay.root.setOnClickListener(new RowClickListener(0, ownOverlay));
        ownOverlay.content.setOnClickListener(new RowClickListener(1, ownOverlay));
        ownOverlay.content.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The ticker dismisses the card once this 1.2 s mark passes.
        ownOverlay.expiresAt = SystemClock.elapsedRealtime() + 1200L;
        // Recording previousOverlay lets the next showOverlay or notice remove it; any failure
        // dismisses the card and reports code 12.
        try { ownOverlay.bodyText.setText(packageName); ownOverlay.show(); previousOverlay = ownOverlay; mainHandler.postDelayed(new OverlayActionTask(ownOverlay, 2), 1200L); } catch (RuntimeException ignored) { ownOverlay.dismiss(); executor.execute(new EngineFailureTask(engine, 12)); }
    }

    /**
     * Opens a delete-or-keep prompt for a risky package and arms an automatic action 5 s out.
     * Bookkeeping happens under the queuedDecisions lock, then the UI part retries on the main
     * thread until it can show.
     */
    public static void showThreatPrompt(GuardEngine engine, String packageName, String label, boolean delete, InterventionSnapshot evidence) {
        // Skips disabled engines and ignored packages; pure mode skips only when evidence was
        // supplied.
        if (!engine.isEnabled() || engine.isPackageIgnored(packageName) || (evidence != null && PureModePolicy.isPureModeEnabled(engine.context))) return;
        String resolution = engine.threatResolution(packageName);
        // An empty resolution means the engine has nothing to do for this package.
        if (resolution.isEmpty()) return;
        Decision decision;
        synchronized (queuedDecisions) {
            // A queued decision that still covers the package stops a duplicate prompt.
            if (resolveQueued(engine, packageName)) return;
            for (Decision active : decisions) if (active.engine == engine && packageName.equals(active.packageName) && active.threat && active.isActive()) return;
            // Any open non-threat decision for the same package is closed with retain true to make
            // way for the threat one.
            for (Decision active : decisions) if (active.engine == engine && packageName.equals(active.packageName) && !active.threat && active.isActive()) active.close(true);
            // Deadline 5000 ms from now; the constructor registers the decision, so
            // hasActiveOverlayDecision turns true while it stays active.
            decision = new Decision(engine, packageName, 0L, 5000L + SystemClock.elapsedRealtime());
            // Replaces the default guard, so isActive also depends on this evidence check.
            if (evidence != null) decision.guard = new GuardCheck(engine, packageName, evidence);
            decision.resolution = resolution; decision.threat = true; queuedDecisions.add(decision);
        }
        NativePrompt.postToMainThread();
        // Polls every 500 ms starting at once; startAction and close cancel it.
        decision.pollFuture = scheduler.scheduleWithFixedDelay(new DecisionPollTask(decision, 1), 0L, 500L, TimeUnit.MILLISECONDS);
        AtomicReference<Overlay> promptRef = new AtomicReference<>();
        // Stored owner for the package, or -1 when none was saved.
        int storedOwner = engine.context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE).getInt(packageName, -1);
        JSONObject tracked = null;
        try { tracked = ScriptInterception.loadTrackedProcesses(engine.context, packageName); } catch (Exception | LinkageError ignored) {}
        ActionTask action = new ActionTask(decision, storedOwner, tracked, 0);
        // The deadline task wraps the action, so it runs if no choice is made before the 5 s
        // deadline.
        decision.schedule(new DelayedTask(promptRef, 8, action));
        // Resolution starts immediately, alongside the prompt rather than after it.
        resolveDecision(decision, resolution);
        // Retry loop: each pass either shows the prompt, queues itself, or reposts itself; queued
        // entries point at this same runnable so a dismissed confirm overlay can post it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once the deadline has fired, the prompt is no longer needed and its queue slot
                // is released.
                if (decision.deadline.fired.get()) { confirmQueue.remove(packageName, this); return; }
                if (!decision.isActive()) { confirmQueue.remove(packageName, this); decision.close(true); return; }
                // Already on screen from an earlier pass, so this pass does nothing.
                if (promptRef.get() != null && promptRef.get().shown) return;
                // Clears the engine's active-protection card and any other shown overlay, but
                // never the threat confirm overlay itself.
                if (overlay != null && overlay == mainOverlay && overlayEngine == engine) dismissOverlay(mainOverlay);
                if (overlay != null && overlay.shown && overlay != confirmOverlay) dismissOverlay(overlay);
                Overlay confirming = confirmOverlay;
                // Another threat's confirm overlay is showing: join the queue (capped at 64) and
                // check again in 250 ms.
                if (confirming != null && confirming.shown && decision.overlay != confirmOverlay) { if (confirmQueue.size() < 64) confirmQueue.putIfAbsent(packageName, this); mainHandler.postDelayed(this, 250L); return; }
                // Queue order is kept: only the head package proceeds; with queue [a, b], b's
                // runnable keeps reposting until a's entry is removed.
                if (!confirmQueue.isEmpty() && !packageName.equals(confirmQueue.keySet().iterator().next())) { if (confirmQueue.size() < 64) confirmQueue.putIfAbsent(packageName, this); mainHandler.postDelayed(this, 250L); return; }
                confirmQueue.remove(packageName); dismissOverlay(overlay);
                Overlay ownOverlay = createOverlay(engine, delete ? "严格安全介入" : "安全介入", delete ? "风险应用待删除" : "确认删除应用");
                // Creation failure reports code 24 and retries in 1.5 s; success binds the overlay
                // to the decision so showOverlay lets it through.
                if (ownOverlay == null) { executor.execute(new EngineFailureTask(engine, 24)); mainHandler.postDelayed(this, 1500L); return; } ownOverlay.clearScrim(); decision.overlay = ownOverlay;
                ownOverlay.fastRefresh = true;
                executor.execute(new ActionRunnable(engine, packageName, ownOverlay, 6));
                // The destructive (kind 3) button runs the same action the deadline would run; the
                // neutral one hands over to CandidateClickListener.
                ownOverlay.addButton(3, new ActionRunnable(decision, ownOverlay, action, 7), "立即删除应用");
                ownOverlay.addButton(2, new CandidateClickListener(decision, ownOverlay, engine, packageName), "保留冻结");
                // Used in the countdown line that showOverlay appends.
                ownOverlay.autoLabel = "删除风险应用";
                // The label, when given, takes its own line above the fixed explanation.
                String message = String.join("", label.isEmpty() ? "" : label.concat("\n"), "可立即删除；5 秒内未选择将自动删除并清除应用数据。选择“保留冻结”可取消。");
                // A shown overlay becomes confirmOverlay so later threat prompts queue behind it;
                // a refused one retries after 1.5 s.
                if (showOverlay(engine, ownOverlay, promptRef, decision.deadline.fired, 0L, message, decision.deadlineMs)) confirmOverlay = ownOverlay; else mainHandler.postDelayed(this, 1500L);
            }
        });
    }

    /**
     * Swaps the current prompt for an app-picker overlay. A positive targetId abandons that
     * intervention first; otherwise a decision that has not fired is required.
     */
    public static void showTargetSelection(GuardEngine engine, String packageName, Decision decision, AtomicReference<Overlay> ownerRef, long targetId) {
        if (targetId > 0L) engine.abandonIntervention(targetId);
        else if (decision == null || decision.deadline.fired.get()) return;
        // tryFire claims the deadline so the timeout cannot act as well; if it was already claimed
        // nothing is shown. close(false) also clears retained.
        if (decision != null) { if (!decision.deadline.tryFire()) return; decision.close(false); }
        dismissOverlay(ownerRef.get()); Overlay ownOverlay = createOverlay(engine, "选择介入目标", "选择软件");
        // Creation failure reports code 6; the picker is shown with no scrim.
        if (ownOverlay == null) { executor.execute(new EngineFailureTask(engine, 6)); return; } ownOverlay.clearScrim(); ownOverlay.fastRefresh = true;
        AtomicReference<Overlay> ownerRef2 = new AtomicReference<>(ownOverlay);
        MaterialButton selectionButton = ownOverlay.addButton(2, new DelayedTask(ownerRef2, 7, engine), "取消");
        // Long.MAX_VALUE disables the countdown; the placeholder text stays until the background
        // listener fills the list.
        showOverlay(engine, ownOverlay, ownerRef2, new AtomicBoolean(), 0L, "正在读取应用列表…", Long.MAX_VALUE); executor.execute(new SelectVisibleListener(engine, ownOverlay, ownerRef2, packageName, selectionButton));
    }

    /**
     * Claims the single prompt slot for targetId and starts loading the processing UI.
     */
    public static void startProcessing(GuardEngine engine, long targetId, ActionRunnable task, PromptCallback error) {
        synchronized (engine.lock) { if (!engine.isInterventionActive(targetId)) return;
            // Only one positive target may hold the prompt at a time.
            if (targetId <= 0L || !promptState.pendingId.compareAndSet(0L, targetId)) { executor.execute(new EngineFailureTask(engine, 7)); return; }
        }
        // The fallback and the loader get the same settled flag; the fallback is scheduled for 250
        // ms later.
        NativePrompt.postToMainThread(); AtomicBoolean settled = new AtomicBoolean();
        FinishPromptTask fallback = new FinishPromptTask(engine, targetId, settled, error, 1);
        scheduler.schedule(fallback, 250L, TimeUnit.MILLISECONDS); mainHandler.post(new BackgroundLoader(engine, targetId, fallback, settled, task));
    }

    /**
     * Builds the main intervention prompt, whose title, buttons and text depend on intent
     * ("desktop") and source ("storageBomb" and others). Returns without showing while any threat
     * decision is open.
     */
    public static void showDecisionOverlay(GuardEngine engine, String intent, String packageName, long targetId, String source, Decision decision, AtomicReference<Overlay> overlayRef) {
        if (hasActiveOverlayDecision()) return;
        boolean desktop = "desktop".equals(intent); boolean storage = "storageBomb".equals(source);
        // Creation failure reports code 0; the new overlay is bound to the decision.
        Overlay ownOverlay = createOverlay(engine, desktop ? "桌面安全" : storage ? "实验性防护" : "紧急安全介入", desktop ? "检测到桌面已更换" : storage ? "检测到存储空间突增" : "你安全吗？"); if (ownOverlay == null) { executor.execute(new EngineFailureTask(engine, 0)); return; } ownOverlay.clearScrim(); decision.overlay = ownOverlay;
        ownOverlay.addButton(1, new DecisionActionTask(decision, overlayRef, engine, targetId, intent, packageName, 0), desktop ? "恢复原桌面" : storage ? "拦截并介入" : "介入帮我");
        // The delete button is left out for the desktop case.
        if (!desktop) ownOverlay.addButton(3, new BackgroundLoader(decision, engine, packageName, targetId, ownOverlay), "删除应用");
        // Declining opens a second confirmation instead of closing the decision.
        ownOverlay.addButton(2, () -> showSecondConfirm(engine, intent, packageName, targetId, source, storage, decision, overlayRef), desktop ? "暂不恢复" : "暂时不需要");
        // The target selector and the ignore button depend on opposite results of isLocalFeature,
        // so both are never added to one prompt.
        if (!desktop && !storage && ThreatIgnoreState.isLocalFeature(source)) ownOverlay.addTargetButton(packageName, new CandidateClickListener(engine, source, decision, overlayRef, 0));
        if (!ThreatIgnoreState.isLocalFeature(source)) ownOverlay.addButton(2, new IgnoreActionTask(engine, intent, packageName, targetId, source, decision, overlayRef), desktop ? "忽略此项桌面提醒" : "忽略此项触发规则");
        // The first matching source picks the sentence; the generic question is the fallback, and
        // the package name ends the text.
        StringBuilder builder = new StringBuilder()
                .append(desktop ? "检测到默认桌面变更。是否恢复原桌面？\n" : storage ? "新增文件数量或大小达到阈值。介入将冻结应用并保留恢复记录。\n" :
                        String.join("",
                                "volumeConflict".equals(source) ? "媒体音量持续被上调，降低后仍被争抢。" :
                                "foregroundKillLoop".equals(source) ? "检测到反复抢占前台与循环终止后台的行为。" :
                                "runtimeForegroundRecapture".equals(source) ? "应用在极短时间内反复强抢前台，阻止正常切换。" :
                                source.startsWith("volume_") ? "你通过音量键发起了手动介入。" :
                                "shake".equals(source) ? "你通过摇晃发起了手动介入。" :
                                "voiceWake".equals(source) ? "你通过语音发起了手动介入。" :
                                "externalFreeze".equals(source) ? "检测到应用被外部冻结。" :
                                "redirectChain".equals(source) ? "检测到持续跳转并已确认来源。" :
                                source.toLowerCase(Locale.ROOT).contains("volume") ? "检测到媒体音量被设为最大。" :
                                "lockScreen".equals(source) ? "检测到持续阻止退出的界面行为。" :
                                "检测到已启用规则命中的异常行为，需要介入吗？",
                                "\n按所选策略处理，包含删除时会清除应用数据。\n"))
                .append(packageName);
        List<?> relatedTargets = engine.relatedTargets.get(targetId);
        // Adds a line with the count of related targets, only when that list is non-empty.
        String message = builder.append(relatedTargets != null && !relatedTargets.isEmpty()
                ? "\n同时介入 " + relatedTargets.size() + " 个已确认的关联目标。" : "").toString();
        OverlayDrawTask drawTask = new OverlayDrawTask(decision, ownOverlay, message, 0);
        long generation = decision.deadline.getDeadline();
        // The listener hands drawTask on once the first frame is laid out, with the deadline
        // generation captured here.
        ownOverlay.root.getViewTreeObserver().addOnPreDrawListener(new OverlayPreDrawListener(ownOverlay, decision, generation, drawTask));
        // A refused or failed show reports code 1, and the background step below is skipped.
        if (!showOverlay(engine, ownOverlay, overlayRef, decision.deadline.fired, targetId, message, decision.deadlineMs)) { executor.execute(new EngineFailureTask(engine, 1)); return; }
        executor.execute(new ActionRunnable(engine, packageName, ownOverlay, 6));
    }

    /**
     * Registers targetId as being processed and posts an EngineTask for it. Disabled engines,
     * excluded packages and ids the engine does not know are ignored.
     */
    public static void trackProcessingTarget(long targetId, GuardEngine engine, String packageName) {
        if (!engine.isEnabled() || engine.excludedPackages.contains(packageName)) return;
        if (!engine.interventionTargets.containsKey(targetId) && !engine.isInterventionActive(targetId)) return;
        ProcessingTarget target = new ProcessingTarget(engine, packageName, targetId);
        ProcessingTarget current = processingTargets.putIfAbsent(targetId, target);
        // An existing entry is re-armed by clearing released; a new entry that takes the map past
        // 64 is removed again, so the 65th distinct target is dropped.
        if (current != null) current.released = false; else if (processingTargets.size() > 64) { processingTargets.remove(targetId, target); return; }
        // Each tracked target delays completeProcessing by a further 1 s from now.
        long sequence = decisionSeq.incrementAndGet(); cooldownUntil = SystemClock.elapsedRealtime() + 1000L;
        mainHandler.post(new EngineTask(engine, sequence, 0));
    }

    public static void showActiveProtection() {
        // Shows nothing unless armed, no review window is open, no overlay is current and no
        // threat prompt is queued.
        if (!armed || reviewWindow.expiresAt != 0L || overlay != null || !confirmQueue.isEmpty()) return;
        GuardEngine engine = activeEngine; if (engine == null || !hasProcessingTargets()) return;
        Overlay ownOverlay = createOverlay(engine, "主动防护", "正在介入"); if (ownOverlay == null) return; ownOverlay.makeUnobtrusive();
        // Restoring interactive lets the ticker keep raising the card, while the untouchable
        // window flags from makeUnobtrusive stay.
        ownOverlay.interactive = true; ownOverlay.fastRefresh = true;
        int activeTargets = processingTargets.size();
        // The target count is mentioned only when more than one is tracked.
        String body = activeTargets > 1
                ? "正在撤销危险权限并检查应用是否自行恢复。\n当前同时守护 " + activeTargets + " 个介入目标。"
                : "正在撤销危险权限并检查应用是否自行恢复。";
        // Long.MAX_VALUE means no countdown; only a successful show sets mainOverlay.
        if (showOverlay(engine, ownOverlay, new AtomicReference<>(ownOverlay), new AtomicBoolean(), 0L, body, Long.MAX_VALUE)) mainOverlay = ownOverlay;
    }

    public static void showSecondConfirm(GuardEngine engine, String intent, String packageName, long targetId, String source, boolean storage, Decision decision, AtomicReference<Overlay> overlayRef) {
        // Dismissing the old overlay happens first, so the deadline is checked again after it.
        if (!decision.isActive() || decision.deadline.fired.get()) return; dismissOverlay(overlayRef.get());
        // The deadline can fire on the scheduler thread meanwhile; this second check avoids
        // opening the confirm for a decision already acted on.
        if (decision.deadline.fired.get()) return;
        Overlay ownOverlay = createOverlay(engine, "安全二次确认", storage ? "确认忽略此项规则？" : "确认放弃本次介入？"); if (ownOverlay == null) return; ownOverlay.clearScrim(); decision.overlay = ownOverlay;
        // The first button returns to the previous prompt rather than closing anything.
        ownOverlay.addButton(1, new IgnoreActionTask(overlayRef, engine, intent, packageName, targetId, source, decision), "返回安全介入");
        // The storage case confirms ignoring the rule; other cases confirm skipping this
        // intervention.
        if (storage) ownOverlay.addButton(3, new DecisionActionTask(decision, overlayRef, engine, targetId, packageName, source, 1), "确认忽略此项规则");
        else ownOverlay.addButton(3, new FinishPromptTask(decision, overlayRef, engine, targetId), "确认暂不介入");
        String message = storage ? "以后不再因本次命中的规则介入；其他异常行为仍会触发防护。\n".concat(packageName) : "放弃后，本次求助不会执行保护操作。请确认当前环境确实安全。\n".concat(packageName);
        OverlayDrawTask drawTask = new OverlayDrawTask(decision, ownOverlay, message, 1);
        long generation = decision.deadline.getDeadline();
        ownOverlay.root.getViewTreeObserver().addOnPreDrawListener(new OverlayPreDrawListener(ownOverlay, decision, generation, drawTask));
        showOverlay(engine, ownOverlay, overlayRef, decision.deadline.fired, targetId, message, decision.deadlineMs);
    }

    /**
     * Posts at most one raise for the current interactive overlay, as DeadlineTask mode 1.
     */
    public static void scheduleOverlayRaise(EmergencyAccessibilityService service) {
        Overlay current = overlay;
        if (current != null && current.interactive && sampleScheduled.compareAndSet(false, true)) {
            long sequence = sampleSequence.incrementAndGet();
            // Keeps 100 ms since the last show: shown 30 ms ago gives a 70 ms delay, and anything
            // older gives 0.
            long delay = Math.max(0L, 100L - (SystemClock.elapsedRealtime() - lastShownAt));
            mainHandler.postDelayed(new DeadlineTask(current, service, sequence, 1), delay);
        }
    }

    /**
     * Finishes the processing phase once every tracked target is released and the cooldown has
     * passed.
     */
    public static void completeProcessing() {
        if (!hasProcessingTargets()) return;
        for (ProcessingTarget target : processingTargets.values()) if (!target.released) return;
        long wait = cooldownUntil - SystemClock.elapsedRealtime();
        // Cooldown still running: re-posts itself after exactly the remaining time.
        if (wait > 0L) { mainHandler.postDelayed(new CodedRunnable(4), wait); return; }
        armed = false;
        dismissOverlay(mainOverlay);
        mainOverlay = null;
        InterventionReviewWindow window = reviewWindow;
        long now = SystemClock.elapsedRealtime();
        // A 3 s review window opens only if none is already open, with a follow-up posted at the
        // same 3 s.
        if (window.expiresAt == 0L) {
            window.expiresAt = now + 3000L;
            mainHandler.postDelayed(new CodedRunnable(5), 3000L);
        }
        GuardEngine engine = activeEngine; String packageName = pendingPackage;
        // The notify task and the completion notice run once per pending package, because
        // pendingPackage is cleared here.
        if (engine != null && packageName != null) {
            pendingPackage = null;
            executor.execute(new TargetNotifyTask(engine, packageName, 2));
            showCompletionOverlay(engine, packageName);
        }
    }

    /**
     * Closes every decision of the engine for the package, or for all packages when packageName is
     * null, passing retain through.
     */
    public static void resolveAll(GuardEngine engine, String packageName, boolean retain) {
        synchronized (engine.lock) {
            decisions.stream().filter(decision -> decision.engine == engine && (packageName == null || packageName.equals(decision.packageName)))
                    .forEach(decision -> decision.close(retain));
            // Only a close-all clears the claimed prompt id.
            if (packageName == null) {
                promptState.pendingId.set(0L);
            }
        }
        // Queued threat decisions are closed outside the engine lock.
        dismissQueuedDecisions(engine, packageName, retain);
        mainHandler.post(new TargetNotifyTask(engine, packageName, 0));
    }

    public static void releaseTarget(long targetId, GuardEngine engine) {
        // Non-positive ids have no intervention to release.
        if (targetId <= 0L) return;
        synchronized (engine.lock) {
            // Clearing, closing decisions and consuming the prompt id happen under one lock so
            // other readers see all or none.
            engine.clearIntervention(targetId);
            decisions.stream().filter(decision -> decision.engine == engine && decision.targetId == targetId).forEach(decision -> decision.close(false));
            if (promptState.matches(targetId)) promptState.consume(targetId);
        }
        mainHandler.post(new EngineTask(targetId, engine));
    }

    public static void dismissQueued(GuardEngine engine, String packageName) {
        dismissQueuedDecisions(engine, packageName, false);
    }

    public static void dismissQueuedDecisions(GuardEngine engine, String packageName, boolean retain) {
        // Removes each match from the queue before closing it; a null packageName matches all of
        // the engine's queued decisions.
        for (Decision decision : queuedDecisions) if (decision.engine == engine && (packageName == null || packageName.equals(decision.packageName))) { queuedDecisions.remove(decision); decision.close(retain); }
    }

    /**
     * Null-tolerant, so callers can pass an owner reference that was never set.
     */
    public static void dismissOverlay(Overlay current) { if (current != null) current.dismiss(); }

    /**
     * Answers a prompt for targetId: consumes the prompt id, removes the stale overlay, then opens
     * a 5 s decision for the package. On a repeat inquiry it acts at once; otherwise it shows an
     * inquiry prompt with a 30 s deadline.
     */
    public static void showInquiry(long promptId, long targetId, GuardEngine engine, String intent, String packageName, String source) {
        Overlay staleOverlay;
        synchronized (engine.lock) {
            // All three must hold; consume makes the prompt id single-use, so a second call for
            // the same id returns here.
            if (!isPromptActive(promptId, engine) || !engine.isInterventionActive(targetId) || !promptState.consume(promptId)) return;
            staleOverlay = pinnedOverlay;
            // Without a pinned overlay, the engine's current overlay counts as stale only if its
            // positive token matches this target.
            if (staleOverlay == null && overlayEngine == engine && overlay != null && overlay.interventionToken > 0L
                    && overlay.interventionToken == engine.overlayToken(targetId)) {
                staleOverlay = overlay;
            }
        }
        // The stale overlay is handled on the main thread, outside the engine lock.
        mainHandler.post(new OverlayActionTask(staleOverlay, 1));
        NativePrompt.postToMainThread();
        engine.recordInterventionTarget(targetId, packageName);
        AtomicReference<Overlay> promptRef = new AtomicReference<>();
        Decision decision;
        // Locks are taken queuedDecisions first, then engine.lock, the same order as in
        // showThreatPrompt, which closes decisions while holding the queue lock.
        synchronized (queuedDecisions) {
            synchronized (engine.lock) {
                if (targetId > 0L && !engine.isInterventionActive(targetId)) return;
                // An open threat decision for the package wins; this intervention is finished
                // immediately.
                if (hasActiveDecision(engine, packageName)) {
                    engine.finishIntervention(targetId, engine.overlayToken(targetId));
                    return;
                }
                for (Decision active : decisions) {
                    if (active.engine == engine && packageName.equals(active.packageName) && !active.threat && active.isActive()) {
                        // An open non-threat decision already exists; the new target is finished
                        // unless it is the same target.
                        if (active.targetId != targetId) engine.finishIntervention(targetId, engine.overlayToken(targetId));
                        return;
                    }
                }
                decision = new Decision(engine, packageName, targetId, SystemClock.elapsedRealtime() + 5000L);
                // The decision's deadline action is a DecisionExecuteTask, run when the 5 s pass.
                decision.schedule(decision.deadlineAction = new DecisionExecuteTask(decision, engine, intent, packageName, targetId));
            }
        }
        GuardEngine.BehaviorWatch watch = engine.behaviorWatches.get(packageName);
        String watchKey = engine.interventionWatchKeys.get(targetId);
        boolean firstInquiry = true;
        // The block is left early when no watch matching this target's key can be obtained, and
        // the call then counts as a first inquiry.
        inquiry: {
            try {
                if (watch == null || !watch.key.equals(watchKey)) watch = engine.createBehaviorWatch(packageName, watchKey);
            } catch (Exception | LinkageError e) {
                // Creation failed, but a matching watch already exists, so that one is used.
                if (watch == null || !watch.key.equals(watchKey)) break inquiry;
            }
            if (watch != null) {
                TargetInterventionState state = watch.state;
                synchronized (state) {
                    // prompted flips once per watch, under its state lock, so only the first
                    // inquiry shows a prompt.
                    if (state.prompted) firstInquiry = false; else state.prompted = true;
                }
                // A failed save is recorded as an event and does not stop the inquiry.
                try { engine.persistBehaviorWatch(packageName, watch); } catch (Exception | LinkageError e) { engine.recordEvent("targetInquiry", packageName, false, "询问状态待持久化"); }
            }
        }
        if (!firstInquiry) {
            // The target was already asked once; act on the decision directly.
            if (decision.isActive() && decision.deadline.tryFire()) {
                if (decision.timeoutFuture != null) decision.timeoutFuture.cancel(false);
                onInterventionTimeout(engine, targetId, intent, packageName);
            }
        } else {
            AtomicBoolean answered = new AtomicBoolean();
            // The inquiry gets 30 s, separate from the decision's 5 s deadline.
            long inquiryDeadline = SystemClock.elapsedRealtime() + 30000L;
            DispatchTask answerTask = new DispatchTask(4, answered);
            AtomicReference<Runnable> taskRef = new AtomicReference<>();
            // taskRef is filled before posting so the task can repost itself through it.
            taskRef.set(new InquiryPromptTask(decision, answerTask, targetId, engine, packageName, answered, inquiryDeadline, taskRef, intent, source, promptRef));
            mainHandler.post(taskRef.get());
        }
    }

    /**
     * Target 0 gets a constant supplier; otherwise the supplier depends on whether a decision
     * exists for the target.
     */
    public static BooleanSupplier cancelSupplier(long targetId, GuardEngine engine) {
        Decision decision = findDecision(targetId, engine);
        if (targetId == 0L) return new ConstantCancelSupplier(2, engine);
        return decision == null ? new TargetCancelSupplier(targetId, engine) : new DecisionCancelSupplier(decision, engine, targetId);
    }

    /**
     * Prefers an accessibility-overlay window through the connected service, then an app overlay
     * if the permission is granted. It returns null otherwise, and callers check for null.
     */
    public static Overlay createOverlay(GuardEngine engine, String app, String title) {
        try {
            EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
            if (service != null) return new Overlay(service, app, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, title);
            if (Settings.canDrawOverlays(engine.context)) return new Overlay(engine.context, app, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, title);
            // No window route is available: reported as code 3; construction failures report code
            // 4.
            executor.execute(new EngineFailureTask(engine, 3));
        } catch (RuntimeException | LinkageError e) { executor.execute(new EngineFailureTask(engine, 4)); }
        return null;
    }

    public static void runOnce(AtomicBoolean settled, ScheduledFuture<?> future, AtomicReference<Overlay> ownerRef, Runnable task) {
        // settled lets only the first caller through; it cancels the future and dismisses the
        // owner's overlay before running task.
        if (!settled.compareAndSet(false, true)) return; if (future != null) future.cancel(false); dismissOverlay(ownerRef.get()); task.run();
    }

    public static Decision findDecision(long targetId, GuardEngine engine) {
        // Returns the first match in set iteration order, or null.
        for (Decision decision : decisions) if (decision.engine == engine && decision.targetId == targetId) return decision; return null;
    }

    public static boolean hasActiveDecision(GuardEngine engine, String packageName) {
        // Only threat decisions count here, unlike findDecision.
        for (Decision decision : decisions) if (decision.engine == engine && decision.threat && packageName.equals(decision.packageName) && decision.isActive()) return true; return false;
    }

    public static void refreshTarget(long targetId) {
        mainHandler.post(new TargetRefreshTask(2, targetId));
    }

    public static void runDecision(Decision decision, long targetId, GuardEngine engine, String intent, String packageName) {
        // A decision that can no longer act is dropped from the set without close;
        // removeIfUnstarted leaves threat decisions in place.
        if (!decision.isActive() || (targetId > 0L && !engine.isInterventionActive(targetId))) { decision.removeIfUnstarted(); return; }
        // Runs on the engine's executor; if that rejects, the same work is scheduled again 500 ms
        // later.
        try { engine.executor.execute(new DecisionExecuteTask(decision, targetId, engine, intent, packageName)); }
        catch (RejectedExecutionException e) { scheduler.schedule(new DecisionExecuteTask(engine, intent, packageName, targetId, decision), 500L, TimeUnit.MILLISECONDS); }
    }

    /**
     * Shows ownOverlay as the current overlay and, for a finite deadline, ticks a countdown. It
     * returns false when refused or on failure.
     */
    public static boolean showOverlay(GuardEngine engine, Overlay ownOverlay, AtomicReference<Overlay> ownerRef, AtomicBoolean settled, long targetId, String message, long deadline) {
        // ownerRef is set first, so the caller's reference points at this overlay even when it is
        // refused.
        ownerRef.set(ownOverlay);
        try {
            // While a threat decision is open, only its own overlay may be shown.
            if (hasActiveOverlayDecision() && decisions.stream().noneMatch(decision -> decision.threat && decision.isActive() && (decision.overlay == ownOverlay))) return false;
            // The completion notice never stays under a new prompt.
            if (previousOverlay != null && previousOverlay != ownOverlay) dismissOverlay(previousOverlay);
            ownOverlay.bodyText.setText(message);
            // A positive target switches the ticker and raise checks to the faster interval.
            if (targetId > 0L) ownOverlay.fastRefresh = true; ownOverlay.show();
            overlay = ownOverlay; overlayEngine = engine; overlayDeadline = targetId;
            // Long.MAX_VALUE means no countdown; the text stays as set.
            if (deadline == Long.MAX_VALUE) { ownOverlay.bodyText.setText(message); return true; }
            ownOverlay.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops ticking once the overlay is gone or a choice settled the prompt;
                    // dismiss also removes these callbacks.
                    if (!ownOverlay.shown || settled.get()) return;
                    // Rounds up to whole seconds with a floor of one: 4200 ms left gives 5, 800 ms
                    // gives 1, and a passed deadline still gives 1.
                    long seconds = (Math.max(1L, deadline - SystemClock.elapsedRealtime()) + 999L) / 1000L;
                    ownOverlay.bodyText.setText(message + "\n\n" + seconds + " 秒后" + ownOverlay.autoLabel + "。");
                    // Re-runs every 200 ms, so the second count changes within 0.2 s of a
                    // boundary.
                    ownOverlay.handler.postDelayed(this, 200L);
                }
            });
            return true;
        } catch (RuntimeException e) { ownOverlay.dismiss(); executor.execute(new DelayedTask(engine, 6, e)); return false; }
    }

    /**
     * Runs the oldest deferred runnable only while no overlay is current; if more remain, one
     * retry is posted after 500 ms.
     */
    public static void drainQueue() {
        if (pendingRunnables.isEmpty() || queueScheduled) return;
        if (overlay == null) { Iterator<Runnable> next = pendingRunnables.values().iterator(); Runnable runnable = next.next(); next.remove(); runnable.run(); }
        if (!pendingRunnables.isEmpty()) { queueScheduled = true; mainHandler.postDelayed(new CodedRunnable(2), 500L); }
    }

    public static void retryDecisions(GuardEngine engine) {
        // For each matching non-threat decision whose retry the engine accepts, the deadline is
        // claimed and the timeout cancelled so the timeout action does not also run.
        for (Decision decision : decisions) if (decision.engine == engine && !decision.threat && decision.targetId > 0L && decision.isActive() && engine.canRetry(decision.packageName) && engine.retryIntervention(decision.targetId, decision.packageName)) { decision.deadline.tryFire(); if (decision.timeoutFuture != null) decision.timeoutFuture.cancel(false); }
    }

    /**
     * Same rule as soleDecisionPackage, over unreleased processing targets of this engine.
     */
    public static String soleTargetPackage(GuardEngine engine, String requested) {
        String only = "";
        for (ProcessingTarget target : processingTargets.values()) {
            if (target.engine != engine || target.released) continue;
            if (requested != null && !requested.isEmpty()) {
                if (requested.equals(target.packageName)) return target.packageName;
                continue;
            }
            if (!only.isEmpty() && !only.equals(target.packageName)) return "";
            only = target.packageName;
        }
        return only;
    }

    /**
     * Only the latest raise clears the gate; if raise 5 was posted and raise 4 completes, the gate
     * stays set.
     */
    public static void releaseSample(long completed) { if (sampleSequence.get() == completed) sampleScheduled.set(false); }

    /**
     * Closes an expired review window: counts the expiry, clears all tracked targets and shows the
     * completion notice.
     */
    public static void expireReview() {
        InterventionReviewWindow window = reviewWindow;
        long now = SystemClock.elapsedRealtime();
        long expiresAt = window.expiresAt;
        // Nothing happens while no window is open or before it expires.
        if (expiresAt == 0L || now < expiresAt) return;
        reviewExpiries.incrementAndGet(); armed = false;
        dismissOverlay(mainOverlay);
        // Each target is handed to TargetMapAction(0) before the map is emptied.
        processingTargets.forEach(new TargetMapAction(0)); processingTargets.clear();
        // The engine and package are taken and reset together, so the notice is shown at most
        // once.
        GuardEngine engine = activeEngine; String packageName = pendingPackage; activeEngine = null; pendingPackage = null; window.expiresAt = 0L;
        if (engine != null && packageName != null) { executor.execute(new TargetNotifyTask(engine, packageName, 4)); showCompletionOverlay(engine, packageName); }
    }

    public static boolean hasActiveOverlayDecision() {
        // True while any threat decision is still active; showOverlay and showDecisionOverlay
        // defer to it.
        for (Decision decision : decisions) if (decision.threat && decision.isActive()) return true; return false;
    }

    public static boolean hasProcessingTargets() { return !processingTargets.isEmpty(); }

    public static boolean resolveQueued(GuardEngine engine, String packageName) {
        for (Decision decision : queuedDecisions) {
            if (decision.engine != engine || !packageName.equals(decision.packageName)) continue;
            // && binds before ||: true if the resolution already applied, or if the decision is
            // active and its resolution has not expired.
            if (engine.isResolved(packageName, decision.resolution) || decision.isActive() && !engine.isResolutionExpired(packageName, decision.resolution)) return true;
            // Otherwise the stale entry is dropped and closed, and the scan continues to later
            // entries.
            queuedDecisions.remove(decision); decision.close(false);
        }
        return false;
    }

    public static void onInterventionTimeout(GuardEngine engine, long activeId, String intent, String packageName) {
        Decision decision = findDecision(activeId, engine);
        // Acts only after the deadline has fired and while the decision is still active.
        if (decision == null || !decision.deadline.fired.get() || !decision.isActive()) return;
        // For non-desktop intents, the behavior watch expires only if it belongs to this target's
        // key; a failed save is recorded as an event.
        if (!"desktop".equals(intent)) { GuardEngine.BehaviorWatch watch = engine.behaviorWatches.get(packageName); if (watch != null && watch.key.equals(engine.interventionWatchKeys.get(activeId))) try { engine.expireBehaviorWatch(packageName, watch); } catch (Exception | LinkageError e) { engine.recordEvent("interventionTimeout", packageName, false, "介入期限待持久化"); } }
        runDecision(decision, activeId, engine, intent, packageName);
    }

    public static boolean isProcessing(long targetId, GuardEngine engine) {
        ProcessingTarget target = processingTargets.get(targetId);
        // A released or foreign-engine entry counts as not processing.
        return target != null && target.engine == engine && !target.released;
    }

    /**
     * Fires the deadline action of the first eligible non-threat decision for the package early. A
     * positive targetId first links it to that decision's target under the engine lock. Returns
     * true once an action has run.
     */
    public static boolean triggerDecision(long targetId, GuardEngine engine, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        for (Decision decision : decisions) {
            if (decision.engine != engine || !packageName.equals(decision.packageName) ||
                    decision.threat || decision.deadlineAction == null || decision.deadline.fired.get() || !decision.isActive()) continue;
            if (targetId > 0L) {
                long decisionTarget = decision.targetId;
                // Linking needs the decision to have its own positive target and the new target to
                // be pending.
                if (decisionTarget <= 0L || !engine.isInterventionPending(targetId)) continue;
                synchronized (engine.lock) {
                    // Rechecked under the lock; tryOpen on the gate admits one link per decision
                    // target.
                    if (!engine.isInterventionPending(targetId) || !engine.inquiryGate.tryOpen(decisionTarget)) continue;
                    engine.linkedInterventions.put(decisionTarget, targetId); engine.activeInquiryId = decisionTarget;
                    AtomicBoolean inquiry = new AtomicBoolean(true);
                    // Both maps receive the same flag object, so a change is seen through either
                    // map.
                    engine.pendingInquiries.put(decisionTarget, inquiry); engine.inquiryReplies.put(decisionTarget, inquiry);
                }
            }
            Runnable action;
            // Shares the monitor with Decision.schedule, so claiming cannot interleave with a new
            // deadline action being set.
            synchronized (decision) {
                if (decision.deadline.fired.get() || !decision.isActive()) continue;
                if (!decision.deadline.tryFire()) continue;
                if (decision.timeoutFuture != null) decision.timeoutFuture.cancel(false);
                action = decision.deadlineAction;
            }
            // The action runs outside both locks.
            action.run();
            return true;
        }
        return false;
    }

    /**
     * One pending choice for a package, with a deadline, optional overlay and scheduled futures;
     * threat marks the delete-or-keep kind.
     */
    public static final class Decision {
        public volatile ScheduledFuture<?> timeoutFuture;
        public volatile ScheduledFuture<?> pollFuture;
        public volatile boolean threat;
        public volatile Overlay overlay;
        public Runnable deadlineAction;
        public volatile String resolution;
        public volatile boolean finished;
        /**
         * A random token per decision, also kept in tokens.
         */
        public volatile String token = UUID.randomUUID().toString();
        public final InterventionDeadline deadline = new InterventionDeadline();
        public final AtomicBoolean scheduled = new AtomicBoolean();
        public final AtomicBoolean actionStarted = new AtomicBoolean();
        public final AtomicBoolean acked = new AtomicBoolean();
        public final Object lock = new Object();
        /**
         * Starts true; close(false) clears it and close(true) leaves it as it is.
         */
        public volatile boolean retained = true;
        /**
         * Default guard; showThreatPrompt may replace it with an evidence check.
         */
        public BooleanSupplier guard = new ModeOption(0);
        public final Object stateLock = new Object();
        public final ConcurrentHashMap.KeySetView<String, Boolean> tokens = ConcurrentHashMap.newKeySet();
        public final AtomicBoolean resolved = new AtomicBoolean();
        public final GuardEngine engine;
        public final String packageName;
        public final long targetId;
        /**
         * Absolute time on the elapsedRealtime clock.
         */
        public final long deadlineMs;

        public Decision(GuardEngine engine, String packageName, long targetId, long deadlineMs) {
            this.engine = engine; this.packageName = packageName; this.targetId = targetId; this.deadlineMs = deadlineMs;
            tokens.add(token);
            // Registration in the constructor makes every decision visible to scans before
            // schedule is called.
            decisions.add(this);
        }

        /**
         * Active only while the deadline has not closed, the engine is enabled and the package is
         * neither excluded nor ignored, and the guard agrees.
         */
        public final boolean isActive() { return !deadline.triggered && engine.isEnabled() && !engine.excludedPackages.contains(packageName) && !engine.isPackageIgnored(packageName) && guard.getAsBoolean(); }

        /**
         * Marks the deadline closed, cancels both futures and unregisters the decision, all under
         * the engine lock; follow-ups are posted afterwards.
         */
        public final void close(boolean retain) {
            synchronized (engine.lock) {
                if (!retain) retained = false;
                InterventionDeadline state = this.deadline;
                synchronized (state) {
                    state.triggered = true;
                    // Bumping the generation lets tasks that captured the old value tell that the
                    // deadline changed.
                    state.generation += 1L;
                    state.fired.set(true);
                }
                engine.clearIntervention(targetId);
                if (timeoutFuture != null) timeoutFuture.cancel(false);
                if (pollFuture != null) pollFuture.cancel(false);
                decisions.remove(this);
            }
            mainHandler.post(new DecisionPollTask(this, 3));
            // Threat decisions get an extra background follow-up (mode 4).
            if (threat) executor.execute(new DecisionPollTask(this, 4));
        }

        public final void removeIfUnstarted() { if (!threat) decisions.remove(this); }

        public final synchronized void schedule(Runnable action) {
            deadlineAction = action;
            long generation = deadline.getDeadline();
            // Captures the current generation for the deadline task; an already passed deadline
            // runs it with zero delay.
            timeoutFuture = scheduler.schedule(new DeadlineTask(this, generation, action),
                    Math.max(0L, deadlineMs - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One floating window: a centered card with header, title, accent line, body and buttons. It
     * tracks its own attach state, countdown handler and re-raise timing.
     */
    public static final class Overlay {
        public PowerManager.WakeLock wakeLock;
        public volatile boolean shown;
        public long interventionToken;
        public volatile boolean fastRefresh;
        /**
         * Bumped on every attach, re-raise and dismiss.
         */
        public volatile long generation;
        public long lastWarnAt;
        public long lastAttachAt;
        public boolean layoutDirty;
        public final InterventionLayerWatchdog watchdog = new InterventionLayerWatchdog();
        public final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Long.MAX_VALUE means the ticker never expires the overlay.
         */
        public long expiresAt = Long.MAX_VALUE;
        public volatile boolean interactive = true;
        public String autoLabel = "自动介入";
        /**
         * Keeps the window attached and raised while shown: every 100 ms when interactive and
         * fast, else every 250 ms, dismissing once expiresAt passes.
         */
        public final Runnable ticker = new Runnable() {
            @Override
            public final void run() {
                if (!shown) return;
                long now = SystemClock.elapsedRealtime();
                if (now >= expiresAt) { dismiss(); return; }
                // Attach failures are left to the next tick.
                try { attachWindow(); } catch (RuntimeException ignored) {}
                EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
                if (interactive && service != null) scheduleOverlayRaise(service);
                handler.postDelayed(this, interactive && fastRefresh ? 100L : 250L);
            }
        };
        public final Context context;
        public final boolean dark;
        public WindowManager windowManager;
        public EmergencyAccessibilityService attachedService;
        public final FrameLayout root;
        public final LinearLayout content;
        public final View divider;
        public final TextView bodyText;
        public final WindowManager.LayoutParams params;

        public Overlay(Context context, String app, int type, String title) {
            this.context = context;
            // The stored theme decides dark; "system" follows the night-mode bit of the current
            // configuration.
            String theme = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("theme", "system");
            dark = "dark".equals(theme) || ("system".equals(theme) && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            attachedService = context instanceof EmergencyAccessibilityService ? (EmergencyAccessibilityService) context : null;
            // Thrown as a RuntimeException, which createOverlay catches and reports.
            if (windowManager == null) throw new IllegalStateException("窗口服务不可用");
            root = new FrameLayout(context) {
                @Override
                public final boolean dispatchTouchEvent(MotionEvent event) {
                    int action = event.getActionMasked();
                    // A touch start is recorded only when the event is not flagged as obscured by
                    // another window.
                    if (action == MotionEvent.ACTION_DOWN && (event.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) == 0) {
                        watchdog.touchStartedAt = SystemClock.elapsedRealtime();
                    } else if (action == MotionEvent.ACTION_MOVE
                            || action == MotionEvent.ACTION_POINTER_DOWN
                            || action == MotionEvent.ACTION_POINTER_UP) {
                        long now = SystemClock.elapsedRealtime();
                        // Moves and extra pointers refresh the time only while a touch is being
                        // tracked (value 0 or more).
                        if (watchdog.touchStartedAt >= 0L) watchdog.touchStartedAt = now;
                    }
                    try { return super.dispatchTouchEvent(event); } finally {
                        // Reset in finally, so a throwing dispatch still ends the tracked touch.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) watchdog.touchStartedAt = -1L;
                    }
                }
            };
            root.setBackgroundColor(0x99000000); root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(dark ? 0xff292929 : 0xffffffff);
            surface.setCornerRadius(dp(24)); content.setBackground(surface);
            int pad = dp(22); content.setPadding(pad, dp(20), pad, dp(18));
            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true); scroll.addView(content, new FrameLayout.LayoutParams(-1, -1));
            // Card width is 440 dp or the screen width minus 32 dp, whichever is smaller.
            root.addView(scroll, new FrameLayout.LayoutParams(
                    Math.min(dp(440), context.getResources().getDisplayMetrics().widthPixels - dp(32)),
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            root.setOnApplyWindowInsetsListener(new InsetsListener());
            TextView header = new TextView(context);
            header.setText(app); header.setTextColor(0xff2459a6); header.setTextSize(13);
            header.setGravity(Gravity.START); header.setPadding(0, 0, 0, dp(10));
            content.addView(header, matchWidthWrap());
            TextView heading = new TextView(context);
            heading.setText(title);
            heading.setTextColor(dark ? 0xfff2f2f2 : 0xff17191f); heading.setTextSize(22);
            heading.setGravity(Gravity.START); heading.setPadding(0, 0, 0, dp(12));
            content.addView(heading, matchWidthWrap());
            View line = new View(context);
            line.setBackgroundColor(0xffe5e7eb);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(1));
            lineParams.bottomMargin = dp(14);
            content.addView(line, lineParams);
            // The line drawn gray above becomes the accent-colored divider that show animates.
            this.divider = line; this.divider.setBackgroundColor(0xff2459a6); bodyText = new TextView(context);
            bodyText.setTextColor(dark ? 0xffcccccc : 0xff565c68); bodyText.setTextSize(15);
            bodyText.setGravity(Gravity.START); bodyText.setLineSpacing(dp(3), 1.15f);
            content.addView(bodyText, matchWidthWrap());
            // Full-screen window that keeps the screen on, can show over the lock screen and turns
            // the screen on.
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            // The privacy policy may adjust the flags; attachWindow reapplies it before each
            // attach.
            params.flags = PrivacyWindowPolicy.applyFlags(context, params.flags);
            params.setTitle("Lumen 紧急安全介入");
        }

        // Re-adds the window so the prompt stays above other overlays.
        public static void ensureOnTop(Overlay captured, int attemptGeneration) {
            // A negative generation means no attempt.
            if (attemptGeneration < 0) return;
            long now = SystemClock.elapsedRealtime();
            InterventionLayerWatchdog watchdog = captured.watchdog;
            boolean shown = captured.shown;
            boolean interactive = captured.interactive;
            boolean fastRefresh = captured.fastRefresh;
            boolean attached = captured.root.isAttachedToWindow();
            // Only a shown, interactive, attached overlay with restore enabled is raised.
            if (!shown || !interactive || !attached || !watchdog.restoreEnabled) return;
            long touchStartedAt = watchdog.touchStartedAt;
            // Waits until 800 ms after the last touch activity so a raise does not cut off a tap.
            if (touchStartedAt >= 0L && now - touchStartedAt < 800L) return;
            long interval = fastRefresh ? 100L : 350L;
            long lastRestoreAt = watchdog.lastRestoreAt;
            // Raises at most once per 100 ms when fast, else per 350 ms; the time is set before
            // trying, so failures are throttled too.
            if (lastRestoreAt >= 0L && now - lastRestoreAt < interval) return;
            captured.watchdog.lastRestoreAt = now;
            // The view is removed first, so attachWindow sees it detached and adds it again on
            // top.
            try { captured.generation++; captured.windowManager.removeViewImmediate(captured.root); captured.attachWindow(); }
            catch (RuntimeException e) {
                // Warnings are kept at least 1.5 s apart: failures at 0, 1000 and 1600 ms log at 0
                // and 1600.
                if (captured.lastWarnAt != 0L && now - captured.lastWarnAt < 1_500L) return;
                captured.lastWarnAt = now;
                AppLog.log("WARN", "interventionLayer", "提示置前未完成，等待窗口恢复");
            }
        }

        public static LinearLayout.LayoutParams matchWidthWrap() {
            // Full width, content height.
            return new LinearLayout.LayoutParams(-1, -2);
        }

        /**
         * Adds an icon-and-label row for packageName just above the body text; a lookup or load
         * failure adds nothing.
         */
        public final void addAppRow(Context target, String packageName) {
            try {
                ApplicationInfo info = target.getPackageManager().getApplicationInfo(packageName, 0);
                LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(SafeAppIcon.load(target.getPackageManager(), info));
                row.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
                TextView label = new TextView(context); label.setText(info.loadLabel(target.getPackageManager()));
                label.setTextSize(16); label.setTextColor(dark ? 0xffffffff : 0xff17191f);
                label.setPadding(dp(12), 0, 0, 0); row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams rowParams = matchWidthWrap(); rowParams.bottomMargin = dp(16);
                content.addView(row, Math.max(0, content.indexOfChild(bodyText)), rowParams);
            } catch (Exception ignored) {}
        }

        /**
         * Adds a full-width 48 dp button at the bottom; kind 1 is primary, 3 is destructive and
         * anything else is neutral.
         */
        public final MaterialButton addButton(int kind, Runnable action, String label) {
            MaterialButton button = new MaterialButton(new ContextThemeWrapper(context, R.style.AppTheme), null);
            button.setText(label); button.setTextSize(16); button.setAllCaps(false);
            boolean primary = kind == 1; boolean destructive = kind == 3;
            button.setTextColor(primary ? 0xffffffff : destructive ? 0xffdc6259
                    : dark ? 0xfff2f2f2 : 0xff20232b);
            button.setBackgroundTintList(ColorStateList.valueOf(
                    primary ? 0xff2459a6 : dark ? 0xff393939 : 0xfff0f2f6));
            button.setStrokeColor(ColorStateList.valueOf(primary ? 0xff2459a6
                    : destructive ? 0xffe6b7b2 : dark ? 0xff50545d : 0xffd8dce3));
            button.setStrokeWidth(dp(1)); button.setCornerRadius(dp(24)); button.setInsetTop(0); button.setInsetBottom(0);
            button.setRippleColor(ColorStateList.valueOf(primary ? 0x33ffffff : 0x202459a6));
            // Touches arriving while another window covers the button are filtered out, before the
            // touch and click listeners run.
            button.setFilterTouchesWhenObscured(true); button.setOnTouchListener(new FlagTouchListener(1)); button.setOnClickListener(new ClickRunnableListener(action, 1));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(48));
            buttonParams.topMargin = dp(8); content.addView(button, buttonParams);
            return button;
        }

        public final void addCommandBlock(String text) {
            TextView command = new TextView(context);
            // Null or empty text is replaced by a fixed label.
            command.setText(text == null || text.isEmpty() ? "受控指令" : text);
            command.setTextColor(dark ? 0xffe7e7e7 : 0xff252a34);
            command.setTextSize(13); command.setTypeface(Typeface.MONOSPACE);
            command.setLineSpacing(dp(2), 1.1f); command.setPadding(dp(14), dp(12), dp(14), dp(12));
            GradientDrawable background = new GradientDrawable();
            background.setColor(dark ? 0xff1d1f23 : 0xfff1f3f6); background.setCornerRadius(dp(14));
            command.setBackground(background);
            LinearLayout.LayoutParams commandParams = matchWidthWrap(); commandParams.bottomMargin = dp(14);
            // Goes right after the body; if the body were missing, index -1 + 1 places it first.
            int index = content.indexOfChild(bodyText) + 1;
            content.addView(command, index, commandParams);
        }

        public final void addTargetButton(String packageName, Runnable action) {
            MaterialButton selector = addButton(2, action, "目标：" + packageName + "  ▾");
            selector.setTextSize(13); selector.setMaxLines(1); selector.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams selectorParams = (LinearLayout.LayoutParams) selector.getLayoutParams();
            // Moved from the bottom to just above the body text, with a shorter 40 dp height.
            selectorParams.height = dp(40); content.removeView(selector); content.addView(selector, content.indexOfChild(bodyText), selectorParams);
        }

        /**
         * Hides and detaches the window, stops its handler callbacks, releases the wake lock and
         * clears every shared reference to this overlay. Repeated calls only repeat the clearing.
         */
        public final void dismiss() {
            boolean wasPresented = shown;
            shown = false; generation++;
            watchdog.touchStartedAt = -1L;
            if (previousOverlay == this) previousOverlay = null;
            try { divider.animate().cancel(); } catch (RuntimeException | LinkageError ignored) {}
            // Removing all callbacks stops the ticker, the countdown and pending raises for this
            // overlay.
            handler.removeCallbacksAndMessages(null);
            // Removal happens if the overlay was shown or its view is still attached.
            if (wasPresented || root.isAttachedToWindow()) try { windowManager.removeViewImmediate(root); } catch (RuntimeException ignored) {}
            if (mainOverlay == this) mainOverlay = null;
            // Freeing the confirm slot posts the oldest queued threat prompt so it can show next.
            if (confirmOverlay == this) { confirmOverlay = null; if (!confirmQueue.isEmpty()) { Runnable next = confirmQueue.remove(confirmQueue.keySet().iterator().next()); mainHandler.post(next); } }
            if (bannerOverlay == this) { bannerOverlay = null; bannerText = ""; }
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
            // The current-overlay fields, and pinnedOverlay, are cleared only when this overlay is
            // the current one.
            if (overlay != this) return;
            if (pinnedOverlay == this) pinnedOverlay = null;
            overlay = null; overlayEngine = null; overlayDeadline = 0L; overlayCleanup = null;
        }

        /**
         * Rounds to the nearest pixel; at density 2.75, 22 dp gives 60.5, rounded to 61.
         */
        public final int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

        /**
         * Ensures the view is attached through the best available route, preferring the
         * accessibility service, then the app-overlay window with permission, and throws if
         * neither works.
         */
        public final void attachWindow() {
            int flags = PrivacyWindowPolicy.applyFlags(context, params.flags);
            // Changed privacy flags mark the layout dirty; it is pushed to the window only while
            // attached.
            if (flags != params.flags) { params.flags = flags; layoutDirty = true; }
            if (layoutDirty && root.isAttachedToWindow()) {
                try { windowManager.updateViewLayout(root, params); layoutDirty = false; }
                catch (RuntimeException ignored) {}
            }
            EmergencyAccessibilityService service = EmergencyAccessibilityService.connectedService;
            // Already attached through the current route, including both being null, so nothing
            // more is done.
            if (root.isAttachedToWindow() && attachedService == service) return;
            long now = SystemClock.elapsedRealtime();
            // Avoid moving an app-overlay window to the accessibility layer too often.
            if (root.isAttachedToWindow() && attachedService == null && service != null && now - lastAttachAt < 1_500L) return;
            lastAttachAt = now;
            // Detach first; a view that was not attached makes this throw, which is ignored.
            try { windowManager.removeViewImmediate(root); } catch (RuntimeException ignored) {}
            if (service != null) {
                try {
                    WindowManager serviceWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
                    if (serviceWindowManager == null) throw new IllegalStateException("窗口服务不可用");
                    params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                    // The token is cleared before the view is added through the other window
                    // manager.
                    params.token = null;
                    serviceWindowManager.addView(root, params);
                    // Success switches windowManager, so later removals go through the manager
                    // that added the view.
                    layoutDirty = false; windowManager = serviceWindowManager; attachedService = service; generation++; root.requestApplyInsets();
                    return;
                } catch (RuntimeException ignored) {}
            }
            Context applicationContext = context.getApplicationContext();
            // Without permission an exception is thrown; the ticker swallows it and ensureOnTop
            // logs it.
            if (!Settings.canDrawOverlays(applicationContext)) throw new IllegalStateException("悬浮窗权限不可用");
            WindowManager applicationWindowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
            if (applicationWindowManager == null) throw new IllegalStateException("窗口服务不可用");
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params.token = null;
            applicationWindowManager.addView(root, params);
            layoutDirty = false; windowManager = applicationWindowManager; attachedService = null; generation++; root.requestApplyInsets();
        }

        /**
         * Turns the overlay into a passive card: no scrim, no focus or touch, no screen wake,
         * hidden from accessibility, body at most three lines.
         */
        public final void makeUnobtrusive() {
            clearScrim(); interactive = false;
            params.flags = (params.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    & ~(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            bodyText.setMaxLines(3); bodyText.setEllipsize(TextUtils.TruncateAt.END);
        }

        public final void show() {
            // Only interactive overlays wake a screen that is off, for at most 8 s.
            if (interactive) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null && !powerManager.isInteractive()) {
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "lumen:emergency-screen");
                    wakeLock.acquire(TimeUnit.SECONDS.toMillis(8));
                }
            }
            // One-shot: on the first frame it unregisters itself and posts a follow-up.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public final boolean onPreDraw() {
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    handler.post(new DispatchTask(6, this));
                    return true;
                }
            });
            // shown is set only after attachWindow returns, so a failed attach leaves it false.
            attachWindow(); shown = true; root.requestApplyInsets();
            handler.post(new OverlayActionTask(this, 3));
            handler.post(ticker);
            try {
                // With animations disabled, the divider keeps full width and the text alone
                // signals the prompt.
                if (!ValueAnimator.areAnimatorsEnabled()) {
                    AppLog.log("INFO", "interventionUi", "系统已关闭动效，使用完整文字提示");
                    return;
                }
                divider.setPivotX(0);
                divider.setScaleX(0.15f);
                divider.animate().scaleX(1f).setDuration(220)
                        .setInterpolator(new DecelerateInterpolator()).start();
                AppLog.log("INFO", "interventionUi", "介入文字已显示，装饰动效已启动");
            } catch (RuntimeException | LinkageError ignored) {
                // Any animation failure resets the divider to full width.
                divider.setScaleX(1f);
                AppLog.log("WARN", "interventionUi", "动效不可用，已保留完整文字提示");
            }
        }

        /**
         * Leaves the card but drops the dimmed background.
         */
        public final void clearScrim() { root.setBackgroundColor(0x00000000); }
    }

    /**
     * One intervention target being processed; released marks it done for completeProcessing.
     */
    public static final class ProcessingTarget {
        public final GuardEngine engine;
        public final String packageName;
        public final long id;
        public volatile boolean released;

        public ProcessingTarget(GuardEngine engine, String packageName, long id) {
            // Id 0 starts released, so it never holds up completeProcessing.
            this.engine = engine; this.packageName = packageName; this.id = id; released = id == 0L;
        }
    }
}
