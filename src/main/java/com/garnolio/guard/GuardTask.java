/*
 * Runs one of many background jobs against a shared GuardEngine, with the job chosen by the taskId
 * fixed at construction. Some jobs only post a notification or record an event. Others do the
 * engine's recurring watchdog work: runtime relapse checks, script-source and freeze recovery,
 * containment and window scans, arming retries and accessibility supervision. Most of that work
 * reads engine timestamps from SystemClock.elapsedRealtime to throttle itself, unless
 * isFastPolling() is true. Several jobs clear an AtomicBoolean on the engine in a finally block,
 * so the flag is released however the job ends.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.SystemClock;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks built around the same engine read and write its timestamps, flags and maps, so one task's
 * updates are seen by later tasks.
 */
public final class GuardTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 each have their own case, and any other value
     * falls to default, which requests an accessibility rebind.
     */
    public final int taskId;
    public final GuardEngine engine;

    public GuardTask(GuardEngine engine, int taskId) {
        this.taskId = taskId;
        this.engine = engine;
    }

    /**
     * Works in three passes over engine.behaviorWatches. It restores persisted watches, takes one
     * process listing for the watches that need it, then evaluates each watch and may schedule
     * deletion or escalate the intervention. The whole method is skipped when protection is off.
     */
    private void checkRuntimeRelapses() {
        GuardEngine engine = this.engine;
        if (!engine.isProtectionEnabled()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Unless fast polling, it runs at most once per 1000 ms: with the last run at 5000 and now
        // at 5600 it returns, and at 6000 it proceeds. The same now value is used later for the
        // quietUntil check.
        if (!engine.isFastPolling() && now - engine.lastRuntimeWatchAt < 1000L) {
            return;
        }
        engine.lastRuntimeWatchAt = now;
        Context context = engine.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("behavior-watch-v1", 0);
        // The package names are the keys of the behavior-watch-v1 preferences, and the rotation is
        // asked for them with a limit of 8 per call.
        for (String pkg : engine.watchRestoreRotation.next(sharedPreferences.getAll().keySet(), 8)) {
            try {
                // Protected, temporarily allowed and ineligible packages are never restored.
                if (!engine.protectedPackages.contains(pkg) && !engine.isTemporarilyAllowed(pkg) && engine.isPackageEligible(pkg)) {
                    // The current InterventionSnapshot is passed in so the restored watch matches
                    // the package as it is installed now; a null result means there is nothing to
                    // resume or watch.
                    GuardEngine.BehaviorWatch watch = engine.restoreWatch(pkg, InterventionSnapshot.describe(engine.context, pkg));
                    if (watch != null) {
                        TargetInterventionState interventionState = watch.interventionState;
                        boolean inProgress;
                        // The flag is copied under the state's monitor and acted on after the lock
                        // is released, so resumeIntervention never runs while holding it.
                        synchronized (interventionState) {
                            inProgress = interventionState.inProgress;
                        }
                        if (inProgress) {
                            engine.resumeIntervention(pkg, watch);
                        }
                    }
                    if (watch != null && watch.restoreRuntime) {
                        TargetRuntimeRelapseState relapseState = watch.relapseState;
                        boolean confirmed;
                        synchronized (relapseState) {
                            confirmed = relapseState.confirmed;
                        }
                        // The runtime watch is restarted only for an unconfirmed relapse and only
                        // while no emergency prompt is shown for this package.
                        if (!confirmed && !EmergencyPrompt.isPromptActive(engine, pkg)) {
                            engine.startRuntimeWatch(pkg, watch);
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                // A failure is recorded for that package only, and the loop goes on with the next
                // name.
                engine.recordEvent("runtimeWatchRestore", pkg, false, e.getMessage());
            }
        }

        // Empty when no watch needs a process listing, null when the listing failed.
        Map<String, Boolean> runningState = Collections.EMPTY_MAP;
        // This loop only looks for the first watch that needs a process listing, and the break
        // after it means ps runs at most once per call. When no watch qualifies, runningState
        // stays empty and the evaluation pass skips every watch.
        for (GuardEngine.BehaviorWatch watch : engine.behaviorWatches.values()) {
            if (!watch.watchRuntime || !watch.relapseState.isWatching()) {
                continue;
            }
            // Set to null before the shell call so that an error or a not-ok result leaves the
            // listing-failed state.
            runningState = null;
            try {
                // Lists every process with its uid, pid, parent pid and command line, using the
                // privileged shell when the engine has one.
                JSONObject result = engine.shell.exec(new String[]{"ps", "-A", "-o", "UID,PID,PPID,ARGS"}, engine.hasPrivilegedShell(), false);
                if (result.optBoolean("ok")) {
                    Map processes = TargetProcessAnalysis.parseProcesses(result.optString("stdout"));
                    HashMap<String, Boolean> collected = new HashMap<>();
                    for (Map.Entry<String, GuardEngine.BehaviorWatch> entry : engine.behaviorWatches.entrySet()) {
                        String key = entry.getKey();
                        GuardEngine.BehaviorWatch value = entry.getValue();
                        try {
                            // Only watching entries whose stored snapshot still equals the
                            // installed package get a result; any other key stays absent from
                            // collected, and the evaluation pass skips it.
                            if (value.relapseState.isWatching() && value.snapshot.equals(InterventionSnapshot.describe(engine.context, key))) {
                                // MATCH_DISABLED_COMPONENTS | MATCH_UNINSTALLED_PACKAGES
                                ApplicationInfo applicationInfo = engine.context.getPackageManager().getApplicationInfo(key, 8704);
                                String[] packagesForUid = engine.context.getPackageManager().getPackagesForUid(applicationInfo.uid);
                                // True only when the uid belongs to exactly this package, so an
                                // app sharing its uid with others is passed as false to
                                // isTargetRunning.
                                boolean soleOwner = packagesForUid != null && packagesForUid.length == 1 && key.equals(packagesForUid[0]);
                                collected.put(key, TargetProcessAnalysis.isTargetRunning(processes, key, applicationInfo.uid, soleOwner));
                            }
                        } catch (Exception | LinkageError ignored) {
                        }
                    }
                    // runningState becomes non-null only on this path, after a listing that
                    // reported ok.
                    runningState = collected;
                }
            } catch (Exception | LinkageError ignored) {
            }
            break;
        }

        // The evaluation pass. Its checks are ordered so that cheap exclusions come first, then
        // the package query, then the running-time rules, and only then a confirmed relapse.
        for (Map.Entry<String, GuardEngine.BehaviorWatch> entry : engine.behaviorWatches.entrySet()) {
            String key = entry.getKey();
            GuardEngine.BehaviorWatch value = entry.getValue();
            // Read as prompt active OR (not pendingDelete AND (runtime not watched OR not
            // watching)): an entry pending deletion is evaluated even without an active runtime
            // watch.
            if (EmergencyPrompt.isPromptActive(engine, key) || !value.pendingDelete && (!value.watchRuntime || !value.relapseState.isWatching())) {
                continue;
            }
            try {
                if (engine.protectedPackages.contains(key) || engine.isTemporarilyAllowed(key) || !engine.isPackageEligible(key)
                        || !value.snapshot.equals(InterventionSnapshot.describe(engine.context, key))) {
                    continue;
                }
                if (value.pendingDelete) {
                    // A pending deletion is scheduled before any package query or process check.
                    engine.scheduleDeletion(key, value, "应用在处置后仍运行或自行恢复");
                    continue;
                }
                // checkedAt is taken after the query returns, so the running-time rules below
                // measure from when the package state was known.
                JSONObject result = engine.shell.queryPackage(key);
                long checkedAt = SystemClock.elapsedRealtime();
                boolean installed = result.optBoolean("ok") && result.optBoolean("installed");
                // Only a successful query that reports not installed counts as a removal; a failed
                // query leaves installed false but skips this branch.
                if (result.optBoolean("ok") && !result.optBoolean("installed")) {
                    engine.onPackageRemoved(key, value.snapshot, true);
                    continue;
                }
                // The snapshot is compared again because the package may have changed since the
                // earlier check in this iteration.
                if (installed && !value.snapshot.equals(InterventionSnapshot.describe(engine.context, key))) {
                    continue;
                }
                // A null listing or a missing key means there is no running information for this
                // package this round, so no relapse can be judged.
                if (runningState == null || !runningState.containsKey(key)) {
                    continue;
                }
                // A watch stays quiet until quietUntil has passed; the comparison uses now, taken
                // at the start of the call.
                if (value.quietUntil >= now) {
                    continue;
                }
                boolean running = installed && Boolean.TRUE.equals(runningState.get(key));
                // Example: first seen running at 10000 sets runningSince and skips; at 10500 it is
                // 500 ms, still skipped; at 10900 it is 900 ms, so evaluation goes on.
                if (running) {
                    // A running target must stay up for 800 ms before it counts.
                    if (value.runningSince == 0L) {
                        value.runningSince = checkedAt;
                        continue;
                    }
                    if (checkedAt - value.runningSince < 800L) {
                        continue;
                    }
                } else {
                    // A target that is not running clears the timer, so the next run has to stay
                    // up for a full 800 ms again.
                    value.runningSince = 0L;
                }
                // A launch counts as recent when it was recorded no more than 800 ms before
                // running began. With runningSince 10000, lastLaunchAt 9300 gives true and 9100
                // gives false; when the target is not running, runningSince is 0 and this is
                // false.
                boolean recentLaunch = value.runningSince > 0L && value.lastLaunchAt >= value.runningSince - 800L;
                // observe gets installed, stopped (not running) and recentLaunch; every step below
                // runs only when it returns true.
                if (!value.relapseState.observe(installed, !running, recentLaunch)) {
                    continue;
                }
                // The current disruption level is stored with this relapse record.
                value.disruptionRecord.record(engine.disruptionState.currentLevel());
                value.relapseCounter.updateAndGet(new AtomicUpdateFunction(0));
                engine.onRuntimeRelapse(key, value);
                engine.recordEvent("runtimeRelapse", key, true, "确认目标在停止后自行启动，已记录一次独立复发");
                TargetInterventionState interventionState = value.interventionState;
                int completedCount;
                synchronized (interventionState) {
                    completedCount = interventionState.completedCount;
                }
                // With fewer than two completed interventions, the engine escalates and restarts
                // the runtime watch so a later relapse can still be seen. From two on, deletion is
                // scheduled instead: count 1 escalates, count 2 deletes.
                if (completedCount >= 2) {
                    engine.scheduleDeletion(key, value, "已完成两次处置，5 秒后删除");
                } else {
                    engine.escalateIntervention(key, value);
                    engine.startRuntimeWatch(key, value);
                }
            } catch (Exception | LinkageError e) {
                // An exception ends the work for this package only; the remaining watches are
                // still evaluated.
                engine.recordEvent("runtimeRelapse", key, false, e.getMessage());
            }
        }
    }

    /**
     * Each case returns on its own; there is no fall-through between cases.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            // Cases 0 to 4, 6, 7, 9 to 12 and 24 only post a rescue or security notification or
            // record a failed event, with no other engine state change.
            case 0: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifyRescueKind(engine.context, "介入倒计时在后台继续");
                return;
            }
            case 1: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifyRescueKind(engine.context, "介入倒计时在后台继续");
                return;
            }
            case 2: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifySecurityKind(engine.context, "目标已失效，请重新触发介入");
                return;
            }
            case 3: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                engine.recordEvent("prompt", "", false, "无障碍服务和悬浮窗权限均不可用");
                return;
            }
            case 4: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                engine.recordEvent("prompt", "", false, "安全提示创建失败，介入等待可见确认");
                return;
            }
            case 5: {
                GuardEngine engine = this.engine;
                // Only one overlay is shown at a time, and none while protection is off.
                if (EmergencyPrompt.activeOverlay != null || !engine.isProtectionEnabled()) {
                    return;
                }
                EmergencyPrompt.Overlay overlay = EmergencyPrompt.createOverlay(engine, "音量守护", "音量正在被持续争抢");
                // When no overlay can be created, a security notification is posted instead and
                // volume is not touched.
                if (overlay == null) {
                    RescueNotification.notifySecurityKind(engine.context, "音量持续被上调，请打开 Moonshot 检查");
                    return;
                }
                overlay.applyWarningStyle();
                // Action 1 hands the overlay and engine to TaskDispatcher job 9; action 2 closes
                // the prompt through EmergencyOverlayTask job 0.
                overlay.setAction(1, new TaskDispatcher(overlay, 9, engine), "打开主动防护");
                overlay.setAction(2, new EmergencyOverlayTask(overlay, 0), "关闭提示");
                // Only when awaitOverlay returns true is volume enforcement (case 8) queued on the
                // prompt executor; false ends the job.
                if (!EmergencyPrompt.awaitOverlay(engine, overlay, new AtomicReference(), new AtomicBoolean(), 0L, "降低音量后仍被持续上调。来源尚未确认，未自动处置其他应用。", Long.MAX_VALUE)) {
                    return;
                }
                EmergencyPrompt.executor.execute(new GuardTask(engine, 8));
                return;
            }
            case 6: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifyRescueKind(engine.context, "无法显示选择列表，请重新点击介入");
                return;
            }
            case 7: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifySecurityKind(engine.context, "已有介入准备任务");
                return;
            }
            case 8: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                try {
                    // The volume state is read fresh and passed straight to enforceVolume; any
                    // exception ends the job quietly.
                    engine.enforceVolume(engine.readVolumeState());
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 9: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifySecurityKind(engine.context, "无法显示介入提示，将继续核验目标并按已设置的策略处理；可从通知暂停防护");
                return;
            }
            case 10: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                RescueNotification.notifySecurityKind(engine.context, "介入准备窗口未能展示，将继续核验目标并按已设置的策略处理");
                return;
            }
            case 11: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                engine.recordEvent("return", engine.context.getPackageName(), false, "完成介入后返回应用未完成");
                return;
            }
            case 12: {
                GuardEngine engine = this.engine;
                Handler handler = EmergencyPrompt.mainHandler;
                engine.recordEvent("completionNotice", "", false, "完成提示无法显示");
                return;
            }
            case 13: {
                GuardEngine engine = this.engine;
                try {
                    JSONObject details = new JSONObject().put("kind", "shake");
                    ArrayList<ManualTargetPolicy$Candidate> candidates = engine.manualCandidates();
                    // The trigger carries kind shake and uses the first manual candidate's source,
                    // or an empty source when there are no candidates.
                    engine.dispatch(engine.buildRequest("trigger", candidates.isEmpty() ? "" : candidates.get(0).source, details));
                    return;
                } catch (Exception | LinkageError e) {
                    engine.recordEvent("trigger", "", false, e.getMessage());
                    return;
                }
            }
            case 14: {
                GuardEngine engine = this.engine;
                Context context = engine.context;
                // Touches GuardApp so that its static state is initialised.
                int initMarker = GuardApp.initialState;
                ((GuardApp) context.getApplicationContext()).evmefenAccess.scheduler.update(engine.isProtectionEnabled());
                return;
            }
            case 15: {
                GuardEngine engine = this.engine;
                try {
                    // arm runs only while an arm is still pending. A failure is kept in
                    // pendingArmError and logged, and pendingArmRunning is cleared in finally on
                    // every path.
                    if (engine.pendingArm.isPending()) {
                        engine.arm(engine.pendingArm.get());
                    }
                    return;
                } catch (Exception | LinkageError e) {
                    engine.pendingArmError = "防护启动未完成：" + e.getMessage();
                    AppLog.log("WARN", "pendingArm", engine.pendingArmError);
                    return;
                } finally {
                    engine.pendingArmRunning.set(false);
                }
            }
            case 16: {
                GuardEngine engine = this.engine;
                Context context = engine.context;
                // Cases 14, 16 and 17 do the same thing: they pass the current protection state to
                // the scheduler.
                int initMarker = GuardApp.initialState;
                ((GuardApp) context.getApplicationContext()).evmefenAccess.scheduler.update(engine.isProtectionEnabled());
                return;
            }
            case 17: {
                GuardEngine engine = this.engine;
                Context context = engine.context;
                int initMarker = GuardApp.initialState;
                ((GuardApp) context.getApplicationContext()).evmefenAccess.scheduler.update(engine.isProtectionEnabled());
                return;
            }
            case 18: {
                GuardEngine engine = this.engine;
                Context context = engine.context;
                // Does nothing while protection is off.
                if (engine.isProtectionEnabled()) {
                    try {
                        // Containments whose isScriptContainmentActive check fails are released
                        // first, before the stored sources are reconciled.
                        Iterator iterator = ((AbstractMap) engine.scriptContainments).keySet().iterator();
                        while (iterator.hasNext()) {
                            String pkg = (String) iterator.next();
                            if (!engine.isScriptContainmentActive(pkg)) {
                                engine.releaseScriptContainment(pkg);
                            }
                        }
                        Iterator sources = context.getSharedPreferences("contained-script-sources", 0).getAll().keySet().iterator();
                        while (sources.hasNext()) {
                            String source = (String) sources.next();
                            // Keys starting with @ are marker entries in the same preferences,
                            // such as the @changed: flags read in case 20, not source packages.
                            if (!source.startsWith("@") && !engine.isIgnoredPackage(source)) {
                                ScriptInterception.reconcileInstall(context, source);
                                // reconcileInstall may drop the source from the preferences, so
                                // the key is checked again before acting on it.
                                if (context.getSharedPreferences("contained-script-sources", 0).contains(source) && engine.isPackageEligible(source)) {
                                    if (engine.hasScriptIntervention(source) && !ScriptInterception.loadRelapseState(context, source).isResolved()) {
                                        engine.markScriptRelapse(source);
                                    }
                                    // The add returns false for a source already being recovered,
                                    // so no second FallbackExecutorTask is queued for it.
                                    if (engine.recoveringPackages.add(source)) {
                                        engine.backgroundExecutor.execute(new FallbackExecutorTask(engine, source, 12));
                                    }
                                }
                            }
                        }
                        return;
                    } catch (Exception | LinkageError e) {
                        engine.recordEvent("scriptSourceRecovery", "", false, e.getMessage());
                        return;
                    }
                }
                return;
            }
            case 19: {
                GuardEngine engine = this.engine;
                try {
                    engine.selfRecovery.attempt();
                    return;
                } catch (Exception e) {
                    AppLog.log("WARN", "selfRecovery", e.toString());
                    return;
                }
            }
            case 20: {
                GuardEngine engine = this.engine;
                ConcurrentHashMap.KeySetView recoveringPackages = engine.recoveringPackages;
                Context context = engine.context;
                AtomicBoolean running = engine.freezeRecoveryRunning;
                // The compareAndSet lets only one freeze recovery run at a time. The finally that
                // clears the flag is reached only after the flag was won here.
                if (engine.isProtectionEnabled() && running.compareAndSet(false, true)) {
                    try {
                        long now = SystemClock.elapsedRealtime();
                        // Unless fast polling, the daemon snapshot is fetched at most every 2000
                        // ms.
                        if (engine.isFastPolling() || now - engine.lastFreezeRecoveryAt >= 2000L) {
                            engine.lastFreezeRecoveryAt = now;
                            JSONArray recoveries = engine.callDaemon("snapshot", new JSONObject(), false, null).optJSONArray("recoveries");
                            if (recoveries != null) {
                                // Queuing stops once recoveringPackages holds 64 names, and that
                                // count includes packages added by other jobs.
                                for (int index = 0; index < recoveries.length() && recoveringPackages.size() < 64; index++) {
                                    JSONObject recovery = recoveries.optJSONObject(index);
                                    // A missing entry is skipped, and so is an entry whose
                                    // autoRestore is true or absent (the default is true). Only
                                    // entries that set autoRestore to false are refrozen here, the
                                    // opposite of case 26.
                                    if (recovery == null || recovery.optBoolean("autoRestore", true)) {
                                        continue;
                                    }
                                    String pkg = recovery.optString("packageName", "").trim();
                                    if (engine.isIgnoredPackage(pkg) || !engine.isPackageEligible(pkg)
                                            || context.getSharedPreferences("contained-script-sources", 0).getBoolean("@changed:" + pkg, false)) {
                                        continue;
                                    }
                                    ConcurrentHashMap stateCache = ScriptInterception.stateCache;
                                    // Packages listed as contained script sources are reconciled
                                    // instead of refrozen.
                                    if (context.getSharedPreferences("contained-script-sources", 0).contains(pkg)) {
                                        ScriptInterception.reconcileInstall(context, pkg);
                                        continue;
                                    }
                                    String freezeMode = engine.resolveFreezeMode(pkg);
                                    // Because of the short-circuit, a package is added to
                                    // recoveringPackages only after needsRefreeze has returned
                                    // true.
                                    if (!engine.needsRefreeze(pkg, freezeMode) || !recoveringPackages.add(pkg)) {
                                        continue;
                                    }
                                    // The generation is read when the task is queued and handed to
                                    // EngineActionTask together with the freeze mode.
                                    long generation = engine.generation.get();
                                    engine.backgroundExecutor.execute(new EngineActionTask(engine, pkg, generation, freezeMode));
                                }
                            }
                        }
                        return;
                    } catch (Exception | LinkageError e) {
                        engine.recordEvent("persistentFreeze", "", false, e.getMessage());
                        return;
                    } finally {
                        running.set(false);
                    }
                }
                return;
            }
            case 21:
                checkRuntimeRelapses();
                return;
            case 22: {
                GuardEngine engine = this.engine;
                try {
                    if (engine.isProtectionEnabled()) {
                        long now = SystemClock.elapsedRealtime();
                        boolean fastPolling = engine.isFastPolling();
                        // The same limit applies to both rotations: 64 names per pass when fast
                        // polling, 8 otherwise.
                        int limit = fastPolling ? 64 : 8;
                        for (String pkg : engine.deferredScanRotation.next(((AbstractMap) engine.deferredContainments).keySet(), limit)) {
                            GuardEngine.DeferredContainment deferredContainment = engine.deferredContainments.get(pkg);
                            if (deferredContainment != null) {
                                // remove(key, value) drops the entry only if it still maps to this
                                // same object, so an entry replaced during the scan is kept.
                                if (engine.isTemporarilyAllowed(pkg) || !engine.isPackageEligible(pkg) || !deferredContainment.snapshot.equals(InterventionSnapshot.describe(engine.context, pkg))) {
                                    engine.deferredContainments.remove(pkg, deferredContainment);
                                } else if (engine.applyContainment(pkg, deferredContainment.mode, deferredContainment.snapshot, true)) {
                                    engine.deferredContainments.remove(pkg, deferredContainment);
                                }
                            }
                        }
                        // The overlay scan has its own timestamp, at most once per 2000 ms unless
                        // fast polling, and the list is refreshed before the rotation is taken.
                        if (fastPolling || now - engine.lastOverlayScanAt >= 2000L) {
                            engine.lastOverlayScanAt = now;
                            engine.refreshOverlayContainments();
                            for (String pkg : engine.overlayScanRotation.next(((AbstractMap) engine.overlayContainments).keySet(), limit)) {
                                GuardEngine.OverlayContainment overlayContainment = engine.overlayContainments.get(pkg);
                                if (overlayContainment != null) {
                                    // Overlay containments are reapplied on each scan and are
                                    // never removed here; the last argument is false, unlike the
                                    // deferred case.
                                    engine.applyContainment(pkg, overlayContainment.mode, overlayContainment.target.snapshot(), false);
                                }
                            }
                        }
                    }
                    return;
                } catch (Exception | LinkageError e) {
                    engine.logIncident("", "", "隔离巡检调度异常：" + e.getMessage());
                    return;
                } finally {
                    // containmentScanRunning is cleared whether the scan finished, was skipped or
                    // failed.
                    engine.containmentScanRunning.set(false);
                }
            }
            case 23: {
                GuardEngine engine = this.engine;
                Handler handler = InterventionBubble.mainHandler;
                if (engine.isProtectionEnabled()) {
                    // An intervention with source bubble is triggered only while protection is
                    // enabled.
                    engine.triggerIntervention("bubble", "");
                    return;
                }
                return;
            }
            case 24: {
                GuardEngine engine = this.engine;
                RescueNotification.notifySecurityKind(engine.context, "删除倒计时在后台继续");
                return;
            }
            case 25: {
                GuardEngine engine = this.engine;
                SharedPreferences sharedPreferences = engine.context.getSharedPreferences("lists", 0);
                // If the builtin lists were already auto-loaded, the user disabled them, or user
                // lists exist, the auto-load flag is set to true (even in the disabled case) and
                // the lists are refreshed. Otherwise the status becomes pending and TaskDispatcher
                // job 10 runs on the list executor.
                if (sharedPreferences.getBoolean("builtin-auto-load-v3", false) || sharedPreferences.getBoolean("builtin-user-disabled", false) || engine.hasUserLists()) {
                    sharedPreferences.edit().putBoolean("builtin-auto-load-v3", true).apply();
                    engine.refreshBuiltinLists();
                    return;
                } else {
                    engine.builtinListStatus = "pending";
                    engine.listExecutor.execute(new TaskDispatcher(engine, 10, sharedPreferences));
                    return;
                }
            }
            case 26: {
                GuardEngine engine = this.engine;
                AtomicBoolean running = engine.recoveryRestoreRunning;
                try {
                    JSONObject config = engine.loadConfig();
                    // Shell access is requested with the allowRoot setting. A missing settings or
                    // recoveries object throws, and the error is recorded as a failed recovery
                    // event.
                    if (engine.shell.ensureAccess(config.getJSONObject("settings").optBoolean("allowRoot"))) {
                        JSONArray recoveries = config.getJSONArray("recoveries");
                        for (int index = 0; index < recoveries.length(); index++) {
                            JSONObject recovery = recoveries.getJSONObject(index);
                            if (recovery.optBoolean("autoRestore")) {
                                // Only entries with autoRestore set to true are enabled again,
                                // each through runPackageAction.
                                engine.runPackageAction("enable", recovery.getString("packageName"), 0L, false, null, false);
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    engine.recordEvent("recovery", "", false, e.getMessage());
                    return;
                } finally {
                    // recoveryRestoreRunning is cleared on every path.
                    running.set(false);
                }
            }
            case 27: {
                GuardEngine engine = this.engine;
                try {
                    // A pending arm is retried at most once per 800 ms, measured from
                    // lastPendingArmRetryAt.
                    if (engine.pendingArm.isPending() && SystemClock.elapsedRealtime() - engine.lastPendingArmRetryAt >= 800L) {
                        engine.retryPendingArm();
                    }
                    if (engine.shouldWatchAccessibility()) {
                        if (engine.isProtectionEnabled()) {
                            // The level is read before the update, so the warning fires only on
                            // the pass that reaches 3. At level 2 with wasConnected true, a
                            // disconnect raises it to 3 and warns; a later drop keeps 3 and does
                            // not warn again.
                            int previousLevel = engine.disruptionState.currentLevel();
                            GuardDisruptionState disruptionState = engine.disruptionState;
                            boolean connected = FreezeMonitor.isAccessibilityEnabled(engine.context) && EmergencyAccessibilityService.connectedService != null;
                            boolean suspended = engine.shell.suspended;
                            synchronized (disruptionState) {
                                // While the shell is suspended, neither the level nor wasConnected
                                // changes.
                                if (!suspended) {
                                    // Each drop of a previously connected service raises the level, capped at 3.
                                    if (disruptionState.wasConnected && !connected) {
                                        disruptionState.level = Math.min(3, disruptionState.level + 1);
                                    }
                                    disruptionState.wasConnected = connected;
                                }
                            }
                            if (previousLevel < 3 && engine.disruptionState.currentLevel() >= 3) {
                                EmergencyPrompt.showDisruptionWarning(engine);
                            }
                        }
                        if (engine.hasPrivilegedShell()) {
                            engine.shell.reconnect();
                        }
                        long now = SystemClock.elapsedRealtime();
                        // The shell status is refreshed at most every 500 ms.
                        if (now - engine.lastShellRefreshAt >= 500L) {
                            engine.lastShellRefreshAt = now;
                            engine.shell.refreshStatus(false);
                        }
                        if (FreezeMonitor.isAccessibilityEnabled(engine.context) && EmergencyAccessibilityService.connectedService != null) {
                            AccessibilityRecoveryEscalation escalation = engine.recoveryEscalation;
                            long checkedAt = SystemClock.elapsedRealtime();
                            synchronized (escalation) {
                                // With actions pending and no cooldown, a stall timer starts.
                                // After 15000 ms stalled, attempts and escalated are reset.
                                // stalledSince is not cleared there, so the reset repeats on each
                                // later pass until reset() runs.
                                if (!escalation.pendingActions.isEmpty() && !escalation.isCoolingDown(checkedAt)) {
                                    if (escalation.stalledSince == 0L) {
                                        escalation.stalledSince = checkedAt;
                                    }
                                    if (checkedAt - escalation.stalledSince >= 15000L) {
                                        escalation.attempts = 0;
                                        escalation.escalated = false;
                                    }
                                } else {
                                    escalation.reset();
                                }
                            }
                            // A connected service clears the missing timer and the rebind
                            // throttle.
                            engine.serviceMissingSince = 0L;
                            engine.rebindThrottle.reset();
                            engine.accessibilityStatus = "无障碍已连接";
                        } else {
                            long checkedAt = SystemClock.elapsedRealtime();
                            if (FreezeMonitor.isAccessibilityEnabled(engine.context)) {
                                if (engine.serviceMissingSince == 0L) {
                                    engine.serviceMissingSince = checkedAt;
                                }
                                engine.accessibilityStatus = "授权仍在但服务未连接，等待系统重绑";
                                // A rebind is requested only after the service has been missing
                                // for 250 ms and 800 ms have passed since the last one. Missing
                                // since 1000: at 1200 it waits, and at 1300 it rebinds if
                                // lastRebindAt is 500 or earlier.
                                if (checkedAt - engine.serviceMissingSince >= 250L && checkedAt - engine.lastRebindAt >= 800L) {
                                    engine.lastRebindAt = checkedAt;
                                    engine.accessibilityStatus = engine.requestAccessibilityRebind().optString("message", "重绑未确认");
                                }
                            } else {
                                // When accessibility is not enabled at all, a rebind is requested
                                // on every pass without the time checks.
                                engine.serviceMissingSince = 0L;
                                engine.requestAccessibilityRebind();
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    // A null exception message is replaced by a fixed failure text, so the status
                    // is never null.
                    engine.accessibilityStatus = e.getMessage() == null ? "无障碍守护检查失败" : e.getMessage();
                    return;
                }
            }
            case 28: {
                GuardEngine engine = this.engine;
                Executor executor = engine.windowExecutor;
                AtomicBoolean scanRequested = engine.windowScanRequested;
                AtomicBoolean scanRunning = engine.windowScanRunning;
                try {
                    engine.scanWindowContainment();
                    return;
                } catch (Exception | LinkageError e) {
                    engine.logIncident("", "", "WMS巡检异常：" + e.getMessage());
                    engine.recordEvent("windowContainment", "", false, e.getMessage());
                    return;
                } finally {
                    // scanRunning is released before the pending request is consumed. A follow-up
                    // scan is queued only when a request was flagged and protection is still on.
                    scanRunning.set(false);
                    // A scan requested while this one ran is started right away.
                    if (scanRequested.compareAndSet(true, false) && engine.isProtectionEnabled()) {
                        engine.lastWindowScanAt = 0L;
                        executor.execute(new GuardEngineTask2(engine, 2));
                    }
                }
            }
            // Any taskId without its own case requests an accessibility rebind and records a
            // failure event if that throws.
            default: {
                GuardEngine engine = this.engine;
                try {
                    engine.requestAccessibilityRebind();
                    return;
                } catch (Exception | LinkageError e) {
                    engine.recordEvent("accessibilityRemoved", "", false, e.getMessage());
                    return;
                }
            }
        }
    }
}
