/*
 * Bundles a branch selector with four untyped slots into one Runnable. run() switches on kind and
 * casts each slot to the type that branch expects, so the constructor that filled the slots and
 * the branch that reads them must agree on slot order. The branches cover emergency-prompt
 * handling, MainActivity replies and shortcut execution, and auth and appearance dialogs. They
 * also cover package-change dispatch, Shizuku manager discovery, snapshot identity checks, list
 * search filtering, privileged commands and a guarded activity launch. Several branches post
 * follow-up tasks, including new instances of this class, onto executors or the main looper.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

/** Çeşitli arka plan ve arayüz görevlerini {@code kind} değerine göre çalıştıran Runnable. */
public final class CandidateClickListener implements Runnable {
    /**
     * Selects the branch in run(). Values 0 through 16 each have a dedicated case, and any other
     * value runs the activity-launch default.
     */
    public final int kind;
    /**
     * The slots are typed per kind. A wrong type for a given kind fails with ClassCastException in
     * run(), not here in the constructor.
     */
    public final Object first;
    public final Object third;
    public final Object second;
    public final Object fourth;

    /**
     * The argument order is not the slot order: the context lands in first, and the string lands
     * in second even though it is passed third.
     */
    public CandidateClickListener(Context context, Object third, String second, Object fourth, int kind) {
        this.kind = kind;
        this.first = context;
        this.third = third;
        this.second = second;
        this.fourth = fourth;
    }

    /**
     * A general constructor where the slots follow the argument order. Case 12 builds its kind 13
     * follow-up this way from the dialog, activity, candidate list and callback.
     */
    public CandidateClickListener(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fixes kind 3, placing the engine in first and the package name in second, as case 3 reads
     * them.
     */
    public CandidateClickListener(EmergencyPrompt.Decision decision, EmergencyPrompt.Overlay overlay, GuardEngine engine, String packageName) {
        this.kind = 3;
        this.third = decision;
        this.fourth = overlay;
        this.first = engine;
        this.second = packageName;
    }

    /**
     * Fixes kind 1. The once-only flag goes in first, the result in second, the completion
     * callback in third and the overlay holder in fourth.
     */
    public CandidateClickListener(AtomicBoolean handled, AtomicReference overlayRef, JSONObject result, Runnable onDone) {
        this.kind = 1;
        this.first = handled;
        this.fourth = overlayRef;
        this.second = result;
        this.third = onDone;
    }

    /**
     * Fixes kind 2, keeping the overlay holder in fourth and the candidate in third for the
     * intervention branch.
     */
    public CandidateClickListener(AtomicReference overlayRef, GuardEngine engine, String tag, ManualTargetPolicy$Candidate candidate) {
        this.kind = 2;
        this.fourth = overlayRef;
        this.first = engine;
        this.second = tag;
        this.third = candidate;
    }

    /**
     * Fixes kind 16. The action goes in second and the package name in third, matching the order
     * in which case 16 forwards them.
     */
    public CandidateClickListener(String action, Context context, String packageName, JSONObject payload) {
        this.kind = 16;
        this.second = action;
        this.first = context;
        this.third = packageName;
        this.fourth = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Forwards all four slots unchanged to showPrompt with a trailing 0L. Only the two
                // general constructors can produce kind 0.
                EmergencyPrompt.showPrompt((GuardEngine) this.first, (String) this.second, (EmergencyPrompt.Decision) this.third, (AtomicReference) this.fourth, 0L);
                return;
            case 1: {
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                AtomicReference atomicReference = (AtomicReference) this.fourth;
                JSONObject jSONObject = (JSONObject) this.second;
                Runnable runnable = (Runnable) this.third;
                Handler handler = EmergencyPrompt.mainHandler;
                // compareAndSet lets the dismiss, submit and callback sequence run at most once
                // for a shared flag. A later run finds the flag already true and does nothing.
                if (atomicBoolean.compareAndSet(false, true)) {
                    EmergencyPrompt.dismissOverlay((EmergencyPrompt.Overlay) atomicReference.get());
                    EmergencyPrompt.submitResult(jSONObject);
                    runnable.run();
                    return;
                }
                return;
            }
            case 2: {
                AtomicReference atomicReference2 = (AtomicReference) this.fourth;
                GuardEngine guardEngine = (GuardEngine) this.first;
                String tag = (String) this.second;
                ManualTargetPolicy$Candidate candidate = (ManualTargetPolicy$Candidate) this.third;
                Handler handler2 = EmergencyPrompt.mainHandler;
                // The overlay is dismissed before the exemption check, so it closes even when the
                // candidate's source is exempt and nothing is triggered.
                EmergencyPrompt.dismissOverlay((EmergencyPrompt.Overlay) atomicReference2.get());
                String source = candidate.source;
                String label = candidate.label;
                if (guardEngine.isExempt(source)) {
                    return;
                }
                long epoch;
                long promptTime;
                Object lock = guardEngine.lock;
                // Reading under the engine lock makes the prompt start time and the epoch a
                // consistent pair. A non-positive start time passes through unchanged, while a
                // positive one becomes 0 when isStale reports it expired.
                synchronized (lock) {
                    // Süresi dolmuş bir istem zamanı iletilmez.
                    promptTime = guardEngine.promptStartedAt <= 0L || !EmergencyPrompt.isStale(guardEngine.promptStartedAt, guardEngine)
                            ? guardEngine.promptStartedAt : 0L;
                    epoch = guardEngine.currentEpoch();
                }
                // The intervention work runs on the engine's work executor, off this thread. It
                // carries the epoch and prompt time captured under the lock, together with label,
                // source and tag.
                guardEngine.workExecutor.execute(new InterventionTriggerTask(epoch, promptTime, guardEngine, label, source, tag));
                return;
            }
            case 3: {
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) this.third;
                EmergencyPrompt.Overlay overlay = (EmergencyPrompt.Overlay) this.fourth;
                GuardEngine guardEngine2 = (GuardEngine) this.first;
                String packageName = (String) this.second;
                // Resolves the decision with true and hides the overlay before touching the
                // package's watch, if one exists.
                decision.resolve(true);
                overlay.hide();
                GuardEngine.BehaviorWatch behaviorWatch = (GuardEngine.BehaviorWatch) guardEngine2.behaviorWatches.get(packageName);
                if (behaviorWatch != null) {
                    behaviorWatch.prompting = false;
                    TargetInterventionState targetInterventionState = behaviorWatch.interventionState;
                    // flagged is cleared under the intervention state's own monitor, while
                    // prompting above is written without any lock.
                    synchronized (targetInterventionState) {
                        targetInterventionState.flagged = false;
                    }
                    // A persist failure, including a LinkageError, is only logged. The in-memory
                    // changes stay, and the notify task below still runs.
                    try {
                        guardEngine2.persistWatch(packageName, behaviorWatch);
                    } catch (Exception | LinkageError unused) {
                        guardEngine2.logEvent("promptDeletion", packageName, false, "保留选择待持久化");
                    }
                }
                // The kind 7 notify task is queued whether or not a watch existed for the package.
                EmergencyPrompt.backgroundExecutor.execute(new TargetNotifyTask(guardEngine2, packageName, 7));
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.first;
                MainActivity.Reply reply = (MainActivity.Reply) this.third;
                String requestId = (String) this.second;
                MainActivity.Work work = (MainActivity.Work) this.fourth;
                WeakReference current = MainActivity.currentActivity;
                mainActivity.getClass();
                try {
                    // work.run() executes on this thread. Its result goes back through replyOnUi
                    // under the same request id, and a thrown exception becomes a failure result
                    // built from its message instead of escaping.
                    mainActivity.replyOnUi(reply, requestId, work.run());
                    return;
                } catch (LinkageError | Exception e) {
                    mainActivity.replyOnUi(reply, requestId, ProcessRunner.failureResult(e.getMessage()));
                    return;
                }
            }
            case 5: {
                MainActivity mainActivity2 = (MainActivity) this.first;
                MainActivity.ShortcutRun shortcutRun = (MainActivity.ShortcutRun) this.third;
                String shortcutId = (String) this.second;
                String argument = (String) this.fourth;
                WeakReference current2 = MainActivity.currentActivity;
                try {
                    // ensureActive is called here and again after planning. If it throws, the
                    // catch block finishes the run with a failure result, so a cancelled run never
                    // reaches confirmation or execution.
                    mainActivity2.ensureActive(shortcutRun);
                    String command = mainActivity2.findShortcutCommand(shortcutId);
                    // A deleted shortcut surfaces as an IllegalArgumentException, whose message
                    // becomes the failure result.
                    if (command == null) {
                        throw new IllegalArgumentException("快捷指令已被删除");
                    }
                    String currentPackage = null;
                    String[] tokens = AdbShortcutCommand.tokenize(command);
                    int length = tokens.length;
                    int index = 0;
                    // The scan stops at the first current-package placeholder token. The
                    // accessibility service is only queried when such a token exists.
                    while (index < length) {
                        if ("当前包名".equals(tokens[index])) {
                            EmergencyAccessibilityService emergencyAccessibilityService = EmergencyAccessibilityService.instance;
                            String foreground = emergencyAccessibilityService != null ? emergencyAccessibilityService.foregroundPackage() : null;
                            // When the service instance is null, foreground stays null and is
                            // handed to the validity check like any other value.
                            if (!CommandPolicy.isValidPackageName(foreground)) {
                                throw new IllegalArgumentException("无法获取当前应用包名，请改用“包名”并手动填写");
                            }
                            currentPackage = foreground;
                            break;
                        }
                        index++;
                    }
                    // Kullanıcı kimliği: uid / 100000
                    String userId = String.valueOf(android.os.Process.myUid() / 100000);
                    // currentPackage is still null here when the command had no placeholder token.
                    String[] args = AdbShortcutCommand.expand(command, argument, currentPackage, userId);
                    HashSet targets = mainActivity2.resolveTargets(mainActivity2.loadWhitelist(), args);
                    // validateCommand is called here only to decide whether to describe a
                    // snapshot. Otherwise an empty string goes into the plan, and the plan's own
                    // policy decides the branch below.
                    String snapshot = ShortcutExecutionPolicy.validateCommand(args, mainActivity2.getPackageName(), targets, userId).needsConfirm ? InterventionSnapshot.describe(mainActivity2, CommandPolicy.extractTargetPackage(args)) : "";
                    ShortcutExecutionPolicy.Plan plan = ShortcutExecutionPolicy.createPlan(shortcutId, command, args, mainActivity2.getPackageName(), targets, userId, snapshot);
                    mainActivity2.ensureActive(shortcutRun);
                    // The confirmation path needs a dialog, so it hops to the UI thread through
                    // ShortcutRunTask. Otherwise the plan executes on this thread with false as
                    // the last argument.
                    if (plan.policy.needsConfirm) {
                        mainActivity2.runOnUiThread(new ShortcutRunTask(mainActivity2, shortcutRun, plan, 0));
                    } else {
                        mainActivity2.executePlan(shortcutRun, plan, false);
                    }
                    return;
                } catch (LinkageError | Exception e2) {
                    String message = e2.getMessage();
                    // A null or blank exception message is replaced by a fixed fallback text, so
                    // the failure result still carries a message.
                    if (message == null || message.trim().isEmpty()) {
                        message = "快捷指令未执行";
                    }
                    mainActivity2.finishShortcut(shortcutRun, ProcessRunner.failureResult(message));
                    return;
                }
            }
            case 6: {
                MainActivity mainActivity3 = (MainActivity) this.first;
                MainActivity.Reply reply2 = (MainActivity.Reply) this.third;
                String requestId2 = (String) this.second;
                JSONObject jSONObject2 = (JSONObject) this.fourth;
                // Replies are dropped once the activity is destroyed. The payload is wrapped as
                // {"id": requestId, "result": payload}, and any failure while building or
                // delivering it is swallowed.
                if (mainActivity3.destroyed) {
                    return;
                }
                try {
                    reply2.deliver(new JSONObject().put("id", requestId2).put("result", jSONObject2).toString());
                    return;
                } catch (Exception unused2) {
                    return;
                }
            }
            case 7: {
                NativeHomeUi nativeHomeUi = (NativeHomeUi) this.first;
                RadioGroup radioGroup = (RadioGroup) this.second;
                View rootButton = (MaterialRadioButton) this.third;
                View builtinButton = (MaterialRadioButton) this.fourth;
                // The incremented counter is captured as the version for AllowRootConfirmListener.
                // A later selection change through AuthSelectionListener increments requestId
                // again, so this captured value no longer matches.
                int version = ++nativeHomeUi.requestId;
                boolean useRoot = radioGroup.getCheckedRadioButtonId() == rootButton.getId();
                // Builtin needs no warning and is confirmed at once. Any other checked id,
                // including none, gets the warning dialog, titled Shizuku unless root is checked.
                if (radioGroup.getCheckedRadioButtonId() == builtinButton.getId()) {
                    nativeHomeUi.confirmAuthSelection();
                    return;
                }
                MaterialAlertDialogBuilder bVar = new MaterialAlertDialogBuilder(nativeHomeUi.activity, 0);
                String title = "继续使用" + (useRoot ? " Root" : " Shizuku") + "？";
                bVar.setTitle(title);
                bVar.setMessage("普通授权无法接管其他应用的 ADB 指令，防护能力会受限。建议使用内置特权。");
                bVar.setNegativeButton("使用内置特权", new SettingsDialogClickListener(nativeHomeUi, 1));
                bVar.setPositiveButton("仍然继续", new AllowRootConfirmListener(version, nativeHomeUi, useRoot));
                bVar.show();
                return;
            }
            case 8: {
                NativeHomeUi nativeHomeUi2 = (NativeHomeUi) this.first;
                SharedPreferences sharedPreferences = (SharedPreferences) this.second;
                String[] strArr = (String[]) this.third;
                AlertDialog[] dialogs = (AlertDialog[]) this.fourth;
                nativeHomeUi2.getClass();
                // The one-element arrays are holders filled by the caller, so strArr[0] and
                // dialogs[0] are read at click time. apply() writes the preset and variant
                // asynchronously before the dialog is dismissed and the UI redrawn.
                sharedPreferences.edit().putString("appearancePreset", "droket").putString("appearanceDroketVariant", strArr[0]).apply();
                dialogs[0].dismiss();
                nativeHomeUi2.settingsChanged = true;
                nativeHomeUi2.refreshUi();
                return;
            }
            case 9: {
                NativeHomeUi nativeHomeUi3 = (NativeHomeUi) this.first;
                TextView textView = (TextView) this.second;
                Set selected = (LinkedHashSet) this.third;
                View materialButton = (MaterialButton) this.fourth;
                // The label shows the current set size. The button is enabled only while selection
                // mode is active and at least one item is selected.
                textView.setText("已选择 " + selected.size() + " 项");
                materialButton.setEnabled(nativeHomeUi3.selectionActive && !selected.isEmpty());
                return;
            }
            case 10: {
                Context context = (Context) this.first;
                Intent intent = (Intent) this.third;
                String packageName2 = (String) this.second;
                GuardDispatchTask2 foregroundDispatchTask = (GuardDispatchTask2) this.fourth;
                ExecutorService watchExecutor = PackageWatch.executor;
                try {
                    // The finally block runs the dispatch task whether these steps return early or
                    // throw.
                    PrivilegedManagerClient.notifyPackageChanged(context, intent);
                    PackageWatch.removeCachedScan(context, packageName2);
                    DestructiveBehaviorMonitor.scanExecutor.execute(new PrivilegedActionTask(packageName2, 0));
                    // Protection is refreshed only for newly added packages and only when
                    // SignatureGuard allows it. The scan job is scheduled only for protected
                    // packages.
                    if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
                        GuardEngine engineFrom = GuardApp.engineFrom(context);
                        engineFrom.getClass();
                        if (SignatureGuard.allowsProtection()) {
                            engineFrom.refreshProtection();
                        }
                    }
                    if (PackageWatch.isProtectedPackage(context, packageName2)) {
                        PackageWatch.scheduleScanJob(context);
                        return;
                    }
                    return;
                } finally {
                    foregroundDispatchTask.run();
                }
            }
            case 11:
                // Forwards the session, output builder and request to the server's static handler
                // unchanged.
                ShizukuExtensionServer.handleRequest((ShizukuExtensionServer) this.first, (ShizukuExtensionServer.Session) this.second, (StringBuilder) this.third, (JSONObject) this.fourth);
                return;
            case 12: {
                Context context2 = (Context) this.first;
                AlertDialog dialog = (AlertDialog) this.second;
                Activity activity = (Activity) this.third;
                Runnable runnable2 = (Runnable) this.fourth;
                try {
                    // Discovery runs on the calling thread, and its outcome is posted to the main
                    // looper, where dialogs must be touched. A result is posted as kind 13, and a
                    // failure as an ActionRunnable with kind 24.
                    ArrayList findCandidates = ShizukuManagerChooser.findCandidates(context2);
                    new Handler(Looper.getMainLooper()).post(new CandidateClickListener(dialog, activity, findCandidates, runnable2, 13));
                    return;
                } catch (Exception e3) {
                    new Handler(Looper.getMainLooper()).post(new ActionRunnable(dialog, activity, context2, 24));
                    return;
                }
            }
            case 13: {
                AlertDialog dialog2 = (AlertDialog) this.first;
                Activity activity2 = (Activity) this.second;
                ArrayList arrayList = (ArrayList) this.third;
                Runnable runnable3 = (Runnable) this.fourth;
                ThreadPoolExecutor threadPoolExecutor = ShizukuManagerChooser.executor;
                // The candidate dialog is shown only if the passed dialog is still showing and the
                // activity is neither finishing nor destroyed. Otherwise the list is discarded and
                // the callback is not passed on.
                if (dialog2.isShowing() && !activity2.isFinishing() && !activity2.isDestroyed()) {
                    dialog2.dismiss();
                    ShizukuManagerChooser.showCandidateDialog(activity2, arrayList, false, runnable3);
                    return;
                }
                return;
            }
            case 14: {
                GuardEngine guardEngine3 = (GuardEngine) this.first;
                String packageName3 = (String) this.second;
                String expectedIdentity = (String) this.third;
                CompletableFuture completableFuture = (CompletableFuture) this.fourth;
                guardEngine3.getClass();
                try {
                    // The future completes normally only when the fresh snapshot's identity equals
                    // the expected one. A mismatch is thrown as SecurityException and, like a
                    // capture failure, completes the future exceptionally.
                    InterventionSnapshot snapshot2 = InterventionSnapshot.capture(guardEngine3.host.context, packageName3);
                    if (expectedIdentity.equals(snapshot2.identity())) {
                        completableFuture.complete(snapshot2);
                        return;
                    } else {
                        throw new SecurityException("介入提示期间目标安装身份已变化");
                    }
                } catch (LinkageError | Exception e4) {
                    completableFuture.completeExceptionally(e4);
                    return;
                }
            }
            case 15: {
                EditText editText = (EditText) this.first;
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.second;
                Set matches = (LinkedHashSet) this.third;
                SearchFilterConsumer searchFilterConsumer = (SearchFilterConsumer) this.fourth;
                // The match is a case-insensitive substring test on value followed by key, so a
                // query can span both. For example, value "Notes" and key "a.b.notes" give
                // "notesa.b.notes", which contains "sa.b".
                String lowerCase = editText.getText().toString().toLowerCase(Locale.ROOT);
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    // The set is not cleared here, so entries already in it count toward the 200
                    // cap.
                    if (matches.size() >= 200) {
                        break;
                    }
                    if ((((String) entry.getValue()) + ((String) entry.getKey())).toLowerCase(Locale.ROOT).contains(lowerCase)) {
                        matches.add((String) entry.getKey());
                    }
                }
                // The consumer receives the raw query text, not the lowercased form.
                searchFilterConsumer.accept(editText.getText().toString());
                return;
            }
            case 16:
                // Forwards the slots in a different order from their names: the action first, then
                // the context, package name and payload.
                PrivilegedManagerClient.sendCommand((String) this.second, (Context) this.first, (String) this.third, (JSONObject) this.fourth);
                return;
            default: {
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.first;
                Context context3 = (Context) this.second;
                Intent intent2 = (Intent) this.third;
                CountDownLatch countDownLatch = (CountDownLatch) this.fourth;
                // The launch happens only while the flag is still true. If startActivity throws,
                // the flag is cleared and the latch counted down, so anyone awaiting it is
                // released and sees false. A successful launch leaves the latch untouched.
                if (atomicBoolean2.get()) {
                    try {
                        context3.startActivity(intent2);
                        return;
                    } catch (RuntimeException unused3) {
                        atomicBoolean2.set(false);
                        countDownLatch.countDown();
                        return;
                    }
                }
                return;
            }
        }
    }
}
