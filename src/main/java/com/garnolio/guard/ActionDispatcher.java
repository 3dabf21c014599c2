/*
 * Routes UI requests to the guard engine and runs one fixed action chosen at construction. send
 * hands each UI command to MainActivity.handleRequest, unless the activity is destroyed or the
 * native core's command check rejects it, and turns thrown exceptions into failure results for the
 * callback. run switches on actionId and returns a JSON result; most branches change shared state
 * on activity.guardEngine, its privileges or several SharedPreferences files. Some branches then
 * post follow-up work to the UI thread through ActivityTask or ActivityTextTask. deliver ignores
 * its payload and only refreshes the UI.
 */
package com.garnolio.guard;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import rikka.shizuku.Shizuku;

import com.garnolio.astra.hardened.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as a unit of work through run, a request sender through send, and a reply
 * target through deliver; actionId only affects run.
 */
public final class ActionDispatcher implements MainActivity.Work, NativeHomeUi.Requests, ExtensionProtection.Prompts, MainActivity.Reply {
    /**
     * Selects the branch of run; any id without its own case, including 10, 13, 14 and negative
     * values, falls to the default recheck-and-reinstate branch.
     */
    public final int actionId;
    public final MainActivity activity;

    public ActionDispatcher(MainActivity owner, int actionId) {
        this.actionId = actionId;
        activity = owner;
    }

    @Override
    public void send(String command, JSONObject payload, Consumer<JSONObject> callback) {
        // A destroyed activity gets no reply at all: the callback is never invoked, so callers
        // must not block waiting for it.
        if (activity.destroyed) {
            return;
        }
        // When the native core is loaded, channel 4 must answer "1" for this command; any other
        // answer fails the request with the text channel 5 gives for "0". Without the native core
        // the check is skipped.
        if (NativeCore.AVAILABLE && !"1".equals(NativeCore.channel(4, command))) {
            callback.accept(ProcessRunner.failureResult(NativeCore.channel(5, "0")));
            return;
        }
        try {
            // The caller's callback is wrapped in a MultiCallbackAdapter before the activity sees
            // it.
            activity.handleRequest(command, payload, new MultiCallbackAdapter(callback));
        } catch (Exception | LinkageError failure) {
            callback.accept(ProcessRunner.failureResult(failure.getMessage()));
        }
    }

    @Override
    public void deliver(String payloadJson) {
        // The payload is ignored; every reply only triggers a UI refresh.
        activity.refreshUi();
    }

    @Override
    public JSONObject run() throws Exception {
        // Most branches build on MainActivity.okResult(), but some return a helper's or the
        // engine's own object. Exceptions from engine calls and validateResult propagate to
        // whoever calls run.
        switch (actionId) {
            case 0:
                // Turns the custom bubble icon off and stamps a new revision from the wall clock;
                // the write is queued with apply before the bubble and UI are refreshed.
                activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                        .putBoolean("bubble-custom-icon", false)
                        .putLong("bubble-icon-revision", System.currentTimeMillis())
                        .apply();
                InterventionBubble.refresh(activity);
                activity.refreshUi();
                return MainActivity.okResult();
            case 1:
                // The raw scanner array goes out under threats without filtering, unlike
                // checkApps, which keeps only suspicious findings.
                return MainActivity.okResult().put("threats", ThreatScanner.scanInstalledPackages(activity));
            case 2:
                return MainActivity.okResult().put("rows", PackageWatch.loadCachedScans(activity));
            case 3: {
                // validateResult is called only for its checks; the engine's export object itself
                // is returned, not wrapped in okResult.
                JSONObject exported = activity.guardEngine.request("exportLists", new JSONObject(), true, null);
                GuardEngine.validateResult(exported);
                return exported;
            }
            case 4:
                return authorizeShizuku();
            case 5:
                return resetEngine();
            case 6:
                activity.guardEngine.recheckProtection();
                return MainActivity.okResult();
            case 7:
                // armed and armStatus are read after arm() returns, so they reflect the outcome of
                // this attempt.
                activity.guardEngine.arm();
                return MainActivity.okResult().put("armed", activity.guardEngine.isArmed())
                        .put("armStatus", activity.guardEngine.armStatus());
            case 8:
                // The emergency prompt is dismissed before the engine's cancel request is sent and
                // validated.
                EmergencyPrompt.dismiss(activity.guardEngine, null, true);
                GuardEngine.validateResult(activity.guardEngine.request("cancel", new JSONObject(), false, null));
                return MainActivity.okResult();
            case 9:
                return TrendAntivirusEngine.runScan(activity);
            case 11: {
                // An empty or missing announcement is replaced by the fixed no-announcement text,
                // which is shown on the UI thread through ActivityTextTask mode 5.
                String notice = activity.getSharedPreferences("remote-feed", Context.MODE_PRIVATE).getString("announcement", "");
                String displayNotice = notice.isEmpty() ? "暂无公告。" : notice;
                activity.runOnUiThread(new ActivityTextTask(activity, displayNotice, 5));
                return MainActivity.okResult();
            }
            case 12:
                // Logs are cleared in three places: the engine's store, the advanced-logs
                // preference and the in-memory AppLog list.
                GuardEngine.validateResult(activity.guardEngine.request("clearLogs", new JSONObject(), false, null));
                activity.guardEngine.context.getSharedPreferences("experimental", Context.MODE_PRIVATE).edit()
                        .remove("advanced-logs").apply();
                // Clearing the list, bumping writeCount and queueing LogFlushTask 0 happen under
                // the AppLog class lock, so other code locking on AppLog.class sees either all
                // three steps or none.
                synchronized (AppLog.class) {
                    AppLog.entries.clear();
                    AppLog.writeCount += 1L;
                    AppLog.executor.execute(new LogFlushTask(0));
                }
                return MainActivity.okResult();
            case 15:
                return getBootstrapState(activity);
            case 16:
                return getApps(activity);
            case 17:
                return getShizukuApps(activity);
            case 18:
                return getManagedApps(activity);
            case 19:
                return getLogs(activity);
            case 20:
                return checkApps(activity);
            case 21:
                // The list generation is incremented first. Then the disable is persisted
                // (builtin-enabled false, builtin-user-disabled true), mirrored in
                // defaultWhitelistState and sent to the engine, and a background EngineTask 0 is
                // queued.
                activity.guardEngine.listGeneration.incrementAndGet();
                activity.guardEngine.context.getSharedPreferences("lists", Context.MODE_PRIVATE).edit()
                        .putBoolean("builtin-enabled", false)
                        .putBoolean("builtin-user-disabled", true)
                        .apply();
                activity.guardEngine.defaultWhitelistState = "disabled";
                GuardEngine.validateResult(activity.guardEngine.request("disableBuiltinWhitelist", new JSONObject(), false, null));
                activity.guardEngine.backgroundExecutor.execute(new EngineTask(activity.guardEngine, 0));
                return MainActivity.okResult();
            case 22:
                activity.guardEngine.stopAll();
                return MainActivity.okResult();
            case 23:
                return refreshStorageState();
            case 24:
                return BuiltInPrivilegeService.status(activity);
            case 25:
                return disableBuiltInPrivilege();
            case 26:
                return grantOverlayPermission();
            default:
                // Fallback branch: permissions are rechecked before reinstate, and the arm state
                // is read afterwards.
                activity.guardEngine.privileges.checkPermissionsStatus();
                activity.guardEngine.reinstate();
                return MainActivity.okResult().put("armed", activity.guardEngine.isArmed())
                        .put("armStatus", activity.guardEngine.armStatus());
        }
    }

    /**
     * Runs manager selection, binder connection, a wait for any earlier binder to go away and the
     * permission request, in that order. Every wait is bounded: up to 10 s for connection, the 5 s
     * stale-binder window and 5 s for the request itself.
     */
    private JSONObject authorizeShizuku() throws Exception {
        Privileges privileges = activity.guardEngine.privileges;
        // Remember the current binder so the request can wait until it is replaced.
        if (privileges.hasBinder()) {
            privileges.staleBinder = Shizuku.getBinder();
            // The deadline is counted from now, before manager selection and the connect wait, so
            // time spent there uses up these 5 s.
            privileges.staleBinderDeadline = SystemClock.elapsedRealtime() + 5000L;
        }
        JSONObject manager = PrivilegedManagerClient.selectAuthorization(activity, "shizuku");
        // A failed manager selection is returned unchanged, and the stale-binder fields stay set
        // in that case.
        if (!manager.optBoolean("ok")) {
            return manager;
        }
        ShizukuManagerConnection.connectToManager(activity, true);
        if (!activity.guardEngine.privileges.isBinderConnected()) {
            // ActivityTask 2 is posted only when the first connect attempt did not produce a
            // binder; the polling below still runs.
            activity.runOnUiThread(new ActivityTask(activity, 2));
        }
        // Polls every 200 ms for up to 10 s. An interrupt restores the flag and stops waiting
        // early, falling through to the connected check.
        long connectDeadline = SystemClock.elapsedRealtime() + 10_000L;
        while (!activity.guardEngine.privileges.isBinderConnected()
                && SystemClock.elapsedRealtime() < connectDeadline) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!activity.guardEngine.privileges.isBinderConnected()) {
            activity.runOnUiThread(new ActivityTask(activity, 3));
            return ProcessRunner.failureResult("Shizuku Binder 未连接，已打开兼容管理器选择");
        }
        Privileges current = activity.guardEngine.privileges;
        // On the main thread the permission request is made directly. This skips the stale-binder
        // wait and the handler round trip and leaves the stale fields untouched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return current.requestShizukuPermission();
        }
        IBinder staleBinder = current.staleBinder;
        if (staleBinder != null) {
            // Example: if the binder was recorded 1 s before this point, about 4 s of waiting
            // remain. If the deadline has already passed, the loop body never runs, but the fields
            // below are still cleared.
            long deadline = current.staleBinderDeadline;
            // Wait until the previous binder has been replaced or has died.
            while (SystemClock.elapsedRealtime() < deadline) {
                boolean replaced = Shizuku.getBinder() != staleBinder;
                // dead starts true, so an isBinderAlive call that throws counts as a dead binder
                // and ends the wait.
                boolean dead = true;
                try {
                    dead = !staleBinder.isBinderAlive();
                } catch (Throwable ignored) {
                }
                // Once the binder is replaced or dead, a further 180 ms pause comes before the
                // request; an interrupt during that pause still breaks out of the loop.
                if (replaced || dead) {
                    try {
                        Thread.sleep(180L);
                    } catch (InterruptedException failure) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException failure) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            current.staleBinder = null;
            current.staleBinderDeadline = 0L;
        }
        // OutputReadingCallable 1 runs on the privileges handler thread. This thread waits at most 5
        // seconds for its result.
        FutureTask<?> task = new FutureTask<>(new OutputReadingCallable(1, current));
        current.handler.post(task);
        try {
            // A timeout, an execution failure or a result that is not a JSONObject
            // (ClassCastException) all land in the generic catch. cancel(false) lets a callable
            // that has already started run to completion.
            return (JSONObject) task.get(5L, TimeUnit.SECONDS);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            task.cancel(false);
            return ProcessRunner.failureResult("授权请求已取消");
        } catch (Exception failure) {
            task.cancel(false);
            return ProcessRunner.failureResult("授权请求未完成，请重试");
        }
    }

    /**
     * Performs the whole reset while holding the engine's monitor, so code that synchronizes on
     * the engine never sees a half-reset state. Only the ActivityTask 4 post happens after the
     * lock is released.
     */
    private JSONObject resetEngine() throws Exception {
        synchronized (activity.guardEngine) {
            activity.guardEngine.running = false;
            activity.guardEngine.resetRequested = true;
            activity.guardEngine.monitor.reset();
            activity.guardEngine.resetState();
            activity.guardEngine.restarting = true;
            // Each pending action is handed to PendingActionCallback 1 before the list is emptied,
            // so none is dropped without that callback.
            activity.guardEngine.pendingActions.forEach(new PendingActionCallback(1));
            activity.guardEngine.pendingActions.clear();
            EmergencyPrompt.apply(activity.guardEngine, null, false);
            EmergencyPrompt.dismiss(activity.guardEngine, null, true);
            activity.guardEngine.dirtyTracker.commit();
            // commit() writes synchronously, so the cleared pending and wanted flags are stored
            // before the engine's test request runs.
            activity.guardEngine.context.getSharedPreferences("protection-start", Context.MODE_PRIVATE).edit()
                    .putBoolean("pending", false)
                    .putBoolean("wanted", false)
                    .commit();
            activity.guardEngine.strongProtection.reset();
            // If the test request fails validation, the exception escapes the lock and both the UI
            // task and the ok result are skipped.
            JSONObject response = activity.guardEngine.request("test", new JSONObject(), false, null);
            GuardEngine.validateResult(response);
        }
        activity.runOnUiThread(new ActivityTask(activity, 4));
        return MainActivity.okResult();
    }

    /**
     * Builds the large status object that the UI reads at start-up: the engine's bootstrap state,
     * or a fixed fallback, extended with permission, preference and monitor flags.
     */
    private JSONObject getBootstrapState(MainActivity activity) throws JSONException {
        String loadingText = "正在加载";
        JSONObject state;
        try {
            // Any exception or link error from bootstrapState switches to the fixed fallback,
            // which reports nativeReady false.
            state = activity.guardEngine.bootstrapState().put("ok", true);
        } catch (Exception | LinkageError failure) {
            // Minimal state while the native core is unavailable.
            state = new JSONObject().put("ok", true).put("nativeReady", false).put("armed", false)
                    .put("busy", false)
                    .put("settings", new JSONObject().put("mode", "balanced").put("allowRoot", false)
                            .put("fullProtection", true))
                    .put("privileges", activity.guardEngine.privileges.defaultStatus())
                    .put("packageName", activity.getPackageName())
                    .put("logs", new JSONArray())
                    .put("recoveries", new JSONArray())
                    .put("whitelist", new JSONArray())
                    .put("blacklist", new JSONArray())
                    .put("accessibility", EmergencyAccessibilityService.instance != null);
        }
        // getSystemService may return null; a null notification manager counts as notifications
        // allowed.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
        GuardEngine engine = activity.guardEngine;
        // privileges is overwritten with the live status in both cases, so the fallback's default
        // status never reaches the caller.
        state.put("privileges", engine.privileges.status(engine.isRoot()));
        // The ADB shortcuts page lists adbShortcuts.items.
        synchronized (AdbShortcutStore.class) {
            // The load happens under the AdbShortcutStore class lock, so it cannot interleave with
            // other code holding that lock.
            state.put("adbShortcuts", new JSONObject().put("items", AdbShortcutStore.load(activity)));
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService("power");
        boolean notificationsAuthorized = notificationManager == null || notificationManager.areNotificationsEnabled();
        // From API 33, notifications also require the POST_NOTIFICATIONS runtime permission; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 33) {
            notificationsAuthorized = notificationsAuthorized
                    && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
        }
        JSONObject evmefen = ((GuardApp) activity.getApplicationContext()).evmefenClient.status();
        state.put("notificationAuthorized", notificationsAuthorized);
        JSONObject knownThreat = new JSONObject();
        try {
            knownThreat.put("active", KnownThreatMonitor.isActive(activity))
                    .put("packageName", "com.servers.ozzbzk")
                    .put("label", "System Service")
                    .put("message", "检测到已知风险应用，请卸载后再继续使用设备。");
        } catch (JSONException ignored) {
        }
        // rulesVersion: while RemoteThreatFeed.ready is true the loading text is reported.
        // Otherwise the feed's version label is reported, or the bundled rules_version string when
        // that label is empty. r3 is empty when there is no report.
        state.put("knownThreat", knownThreat)
                .put("rulesVersion",
                        (RemoteThreatFeed.ready ? loadingText : RemoteThreatFeed.versionLabel).isEmpty()
                                ? activity.getString(R.string.rules_version)
                                : !RemoteThreatFeed.ready ? RemoteThreatFeed.versionLabel : loadingText)
                .put("r1", activity.reportCode)
                .put("r2", activity.report != null && activity.report.flagged)
                .put("r3", activity.report == null ? "" : activity.report.detail)
                .put("offlineReady", RemoteThreatFeed.isOfflineReady(activity))
                .put("offlineReady", RemoteThreatFeed.isOfflineReady(activity));
        boolean identityRandomized = false;
        // identityRandomized becomes true only when SignatureGuard allows protection, the manifest
        // meta-data (flag 128 fills metaData) has the installed flag set, and a non-empty verified
        // signer certificate is stored; any lookup failure leaves it false.
        if (SignatureGuard.allowsProtection()) {
            try {
                BaseBundle metaData = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(), 128).metaData;
                identityRandomized = metaData != null && metaData.getBoolean("moonshot.installed", false)
                        && !activity.getSharedPreferences("verified_signer", Context.MODE_PRIVATE)
                        .getString("certificate", "").isEmpty();
            } catch (Exception failure) {
                identityRandomized = false;
            }
        }
        // activePolicy is read from the engine only when nativeReady is true or absent (optBoolean
        // defaults to true here), so the fallback state gets an empty object. abnormalJumpEnabled
        // is forced false in pure mode, whatever the stored preference says.
        state.put("identityRandomized", identityRandomized).put("armStatus", engine.armStatus())
                .put("commandGuard", new JSONObject().put("enabled", true).put("scope", "moonshot_execution")
                        .put("globalInterception", false).put("blocked", CommandGuard.blockedCount.get())
                        .put("message", "已保护 Moonshot 执行通道；官方 Shizuku 不提供其他客户端的全局命令拦截接口"))
                .put("scriptAllowlist", ScriptAllowlist.list(activity))
                .put("activePolicy", state.optBoolean("nativeReady", true) ? engine.activePolicy() : new JSONObject())
                .put("activeSecurity", new JSONObject()
                        .put("dexStaticEnabled", ActiveSecurity.isDexStaticEnabled(activity))
                        .put("abnormalJumpEnabled", !PureModePolicy.isEnabled(activity)
                                && activity.getSharedPreferences("active-security", Context.MODE_PRIVATE)
                                .getBoolean("abnormalJumpEnabled", false))
                        .put("riskPromptEnabled", activity.getSharedPreferences("active-security", Context.MODE_PRIVATE)
                                .getBoolean("riskPromptEnabled", false)))
                .put("trendAntivirus", new JSONObject()
                        .put("enabled", activity.getSharedPreferences("trend-antivirus", Context.MODE_PRIVATE)
                                .getBoolean("enabled", true))
                        .put("automatic", TrendAntivirusEngine.isAutoScanEnabled(activity)))
                .put("nativeNoticeEnabled", NativeNotice.isIslandEnabled(activity));
        String packageName = activity.getPackageName();
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // appName is the label loaded from the package manager, so it can differ from the package
        // name shown next to it.
        state.put("installationIdentity", new JSONObject().put("appName", appName).put("packageName", packageName))
                .put("evmefen", evmefen)
                .put("signature", SignatureGuard.status())
                .put("defaultWhitelistState", engine.defaultWhitelistState)
                .put("builtinWhitelistEnabled", engine.isBuiltinWhitelistEnabled());
        // Strong protection's enabled flag is read straight from its own preferences, defaulting
        // to false.
        StrongProtection strongProtection = engine.strongProtection;
        state.put("strongProtection", new JSONObject()
                        .put("enabled", strongProtection.preferences.getBoolean("enabled", false))
                        .put("message", strongProtection.message))
                .put("restrictedSettingsSupported", Build.VERSION.SDK_INT >= 33)
                .put("runtimeUi", RuntimeOverlay.getStatus(activity));
        // Script interception comes from a helper that has its own fallback when the engine
        // settings cannot be read.
        JSONObject scriptInterception = scriptInterceptionState(activity);
        // The isolation and accessibility guard flags default to true when unset.
        // batteryAuthorized is false whenever the power manager is null.
        state.put("scriptInterception", scriptInterception)
                .put("lifecycleSoundEnabled", activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
                        .getBoolean("lifecycle-sound", false))
                .put("batteryAuthorized", powerManager != null
                        && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()))
                .put("overlayAuthorized", Settings.canDrawOverlays(activity))
                .put("isolationEnabled", engine.context.getSharedPreferences("security", Context.MODE_PRIVATE)
                        .getBoolean("burst-isolation", true))
                .put("accessibilityLossGuardEnabled", engine.context.getSharedPreferences("security", Context.MODE_PRIVATE)
                        .getBoolean("accessibility-loss-guard", true))
                .put("accessibilityGuardEnabled", engine.context.getSharedPreferences("security", Context.MODE_PRIVATE)
                        .getBoolean("accessibility-guard", true))
                .put("accessibilityRecoveryMessage", engine.accessibilityRecoveryMessage)
                .put("accessibilityRecoveryLastAttempt", engine.accessibilityRecoveryLastAttempt)
                .put("accessibilityRecoverySupported", engine.accessibilityRecoverySupported)
                .put("shizukuWatchEnabled", ShizukuPermissionMonitor.isEnabled(activity))
                .put("shizukuExtension", new JSONObject()
                        .put("enabled", ShizukuPermissionMonitor.isEnabled(activity))
                        .put("scope", "android_runtime_permission")
                        .put("authorizationInterception", false)
                        .put("globalCommandInterception", false)
                        .put("scanCompleted", activity.getSharedPreferences("shizuku-watch", Context.MODE_PRIVATE)
                                .getBoolean("scanOk", false)))
                .put("extensionProtection", ExtensionProtection.get(activity).status())
                .put("builtinPrivilege", BuiltInPrivilegeService.status(activity))
                .put("memorySafety", new JSONObject().put("supported", false)
                        .put("message", "未提供内存读写防护"))
                .put("uiTheme", activity.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("theme", "system"))
                .put("privacyMode", activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
                        .getBoolean("privacyMode", false))
                .put("storageBombEnabled", StorageBombMonitor.isEnabled(activity))
                .put("storageBombMessage", activity.getSharedPreferences("experimental", Context.MODE_PRIVATE)
                        .getString("storage-unavailable-reason",
                                "文件归因仅覆盖 MediaStore 可观察的共享存储；设备空间压力可告警，但无法归因私有目录写入。"))
                .put("wallpaperGuardEnabled", activity.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE)
                        .getBoolean("enabled", false))
                .put("wallpaperAutomatic", true)
                .put("coreProtectionEnabled", CoreProtection.isEnabled(activity))
                .put("deletionMonitorStatus", DeletionMonitor.status)
                .put("wallpaperGuardAvailable", WallpaperMonitor.isAvailable(activity))
                .put("wallpaperGuardMessage", WallpaperMonitor.statusMessage(activity))
                .put("wallpaperCapturedAt", activity.getSharedPreferences("wallpaper-guard", Context.MODE_PRIVATE)
                        .getLong("captured-at", 0L))
                .put("voiceWakeEnabled", VoiceWakeService.isEnabled(activity));
        // Voice wake counts as available if the default recognizer is, or, from API 31, if
        // on-device recognition is; a RuntimeException from either query counts as unavailable.
        boolean voiceWakeAvailable = false;
        try {
            voiceWakeAvailable = SpeechRecognizer.isRecognitionAvailable(activity);
        } catch (RuntimeException ignored) {
        }
        if (!voiceWakeAvailable) {
            try {
                voiceWakeAvailable = Build.VERSION.SDK_INT >= 31
                        && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
            } catch (RuntimeException failure) {
                voiceWakeAvailable = false;
            }
        }
        // mediaLimited is true only on API 34 and later, when full media access is missing but the
        // user-selected visual media permission is held.
        return state.put("voiceWakeAvailable", voiceWakeAvailable)
                .put("voiceWakeRunning", VoiceWakeService.running)
                .put("voiceWakeMessage", VoiceWakeService.statusMessage(activity))
                .put("microphoneAuthorized", activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0)
                .put("mediaAuthorized", activity.hasMediaAccess())
                .put("mediaLimited", Build.VERSION.SDK_INT >= 34 && !activity.hasMediaAccess()
                        && activity.hasPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED"))
                .put("allFilesAuthorized", activity.hasAllFilesAccess())
                .put("installAuthorized", activity.getPackageManager().canRequestPackageInstalls());
    }

    /**
     * If the script settings cannot be read, a fixed object is returned with enabled false and
     * policy off. Otherwise pure mode forces both the manual and automatic policies to stop.
     */
    private static JSONObject scriptInterceptionState(MainActivity activity) throws JSONException {
        JSONObject scriptSettings;
        try {
            scriptSettings = ((GuardApp) activity.getApplicationContext()).engine.scriptSettings();
        } catch (Exception | LinkageError failure) {
            return new JSONObject().put("enabled", false).put("policy", "off")
                    .put("completeCoverage", false)
                    .put("message", "防护核心未就绪，脚本来源处置暂不可用");
        }
        // Example: with pure mode off and manualScriptAction set to "off", policy is "off" and
        // enabled is false, while automaticPolicy still follows activeScriptAction, defaulting to
        // stop.
        String policy = PureModePolicy.isEnabled(activity)
                ? "stop"
                : scriptSettings.optString("manualScriptAction", "stop");
        String message = PureModePolicy.isEnabled(activity)
                ? "纯净模式不使用脚本特征判定目标；对已确认目标持续停止可归属的 Root 或 Shizuku 子进程。"
                : "按手动与自动防护各自的设置处置非脚本白名单的可验证来源。Shizuku 会在客户端断开时尝试销毁传统进程接口的直接子进程；独立脚本、守护 UserService 及其子进程无法可靠归属，未确认全部停止。";
        // completeCoverage is false in every branch.
        return new JSONObject().put("enabled", !"off".equals(policy)).put("policy", policy)
                .put("completeCoverage", false)
                .put("automaticPolicy", !PureModePolicy.isEnabled(activity)
                        ? scriptSettings.optString("activeScriptAction", "stop")
                        : "stop")
                .put("message", message);
    }

    /**
     * The engine's apps array is copied into a fresh ok result; a response without an apps key
     * throws JSONException.
     */
    private JSONObject getApps(MainActivity activity) throws JSONException {
        JSONObject result = MainActivity.okResult();
        JSONObject response = activity.guardEngine.request("apps", new JSONObject(), true, null);
        GuardEngine.validateResult(response);
        return result.put("apps", response.getJSONArray("apps"));
    }

    /**
     * Collects installed packages that may act as Shizuku clients, skipping this app and root
     * managers.
     */
    private JSONObject getShizukuApps(Context context) throws JSONException {
        JSONObject result = MainActivity.okResult();
        JSONArray sources = new JSONArray();
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(512)) {
            String packageName = info.packageName;
            // Non-system apps holding the Shizuku API permission, alone in their UID.
            if (!packageName.equals(context.getPackageName()) && !BasePackages.isRootManager(packageName)
                    && (info.flags & 0x81) == 0
                    && packageManager.checkPermission("moe.shizuku.manager.permission.API_V23", packageName) == 0) {
                // A package that shares its UID with other packages is left out, because exactly
                // one package must map to the UID; a null answer also excludes it.
                String[] packagesForUid = packageManager.getPackagesForUid(info.uid);
                if (packagesForUid != null && packagesForUid.length == 1) {
                    sources.put(new JSONObject().put("packageName", packageName)
                            .put("name", info.loadLabel(packageManager).toString())
                            .put("detail", "Shizuku 客户端 · UID " + info.uid));
                }
            }
        }
        return result.put("sources", sources);
    }

    /**
     * Lists installed packages that are currently disabled, suspended or hidden, merging the
     * cached package state with a direct hidden query where needed.
     */
    private JSONObject getManagedApps(MainActivity activity) throws JSONException {
        JSONObject result = MainActivity.okResult();
        GuardEngine engine = activity.guardEngine;
        Privileges privileges = engine.privileges;
        ArrayList<JSONObject> apps = new ArrayList<>();
        PackageManager packageManager = engine.context.getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(8704)) {
            JSONObject state = privileges.queryPackageState(info.packageName);
            // When the cached state neither verified hidden nor reports the package installed, the
            // hidden query is asked. Only an ok answer is merged, and it marks hiddenVerified
            // true.
            if (!state.optBoolean("hiddenVerified") && !state.optBoolean("installed")) {
                JSONObject hiddenState = privileges.queryHidden(info.packageName, engine.isRoot());
                if (hiddenState.optBoolean("ok")) {
                    state.put("hidden", hiddenState.optBoolean("hidden")).put("hiddenVerified", true)
                            .put("installed", hiddenState.optBoolean("installed"));
                }
            }
            // Restricted apps that are user apps, owned by the guard, or otherwise blocked.
            if ((state.optBoolean("installed") || state.optBoolean("hidden"))
                    && (state.optBoolean("disabled") || state.optBoolean("suspended") || state.optBoolean("hidden"))
                    && ((info.flags & 0x81) == 0 || engine.isOwnedPackage(info.packageName)
                    || state.optBoolean("suspended") || state.optBoolean("hidden")
                    || state.optInt("enabledSetting", 0) == 3)) {
                // Example: a system app that is disabled but not suspended, hidden, owned or at
                // enabledSetting 3 is skipped. The same app, once suspended, is listed with the
                // method from its state, or "none".
                apps.add(new JSONObject().put("packageName", info.packageName)
                        .put("name", packageManager.getApplicationLabel(info).toString())
                        .put("disabled", state.optBoolean("disabled"))
                        .put("suspended", state.optBoolean("suspended"))
                        .put("hidden", state.optBoolean("hidden"))
                        .put("method", state.optBoolean("hidden") ? "hidden" : state.optString("method", "none"))
                        .put("owned", engine.isOwnedPackage(info.packageName)));
            }
        }
        // Rows are ordered by RowComparator 2 before being copied into the JSONArray.
        apps.sort(new RowComparator(2));
        JSONArray rows = new JSONArray();
        for (JSONObject app : apps) {
            rows.put(app);
        }
        return result.put("apps", rows);
    }

    /**
     * Merges log entries from AppLog, storage monitor events and the native core into one
     * redacted, deduplicated and sorted list.
     */
    private JSONObject getLogs(MainActivity activity) throws JSONException {
        JSONObject result = MainActivity.okResult();
        GuardEngine engine = activity.guardEngine;
        ArrayList<JSONObject> entries = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        JSONArray nativeLogs;
        try {
            engine.ensureNativeReady();
            // Native logs fall back to an empty array if the core cannot be readied or returns
            // unparsable JSON.
            nativeLogs = new JSONArray(NativeCore.core("logs", "{}"));
        } catch (Exception failure) {
            nativeLogs = new JSONArray();
        }
        try {
            // Source order matters for deduplication: an AppLog entry wins over a storage or
            // native entry that has the same key.
            JSONArray[] sources = {AppLog.snapshot(), StorageBombMonitor.recentEvents(engine.context), nativeLogs};
            for (JSONArray source : sources) {
                for (int i = 0; i < source.length(); i++) {
                    JSONObject original = source.optJSONObject(i);
                    if (original == null) {
                        continue;
                    }
                    // Each entry is copied through its JSON text, so redaction and the added
                    // defaults never alter the source arrays.
                    JSONObject entry = new JSONObject(original.toString());
                    entry.put("message", AppLog.redact(entry.optString("message")));
                    if (entry.has("paths")) {
                        entry.put("paths", new JSONArray().put("详细路径未写入导出日志"));
                    }
                    // Example: {"ok":false,"action":"scan"} gains level WARN and source scan.
                    if (!entry.has("level")) {
                        entry.put("level", entry.optBoolean("ok") ? "INFO" : "WARN");
                    }
                    if (!entry.has("source")) {
                        entry.put("source", entry.optString("action"));
                    }
                    // Skip entries reported by more than one source.
                    if (seen.add(entry.optLong("time") + "|" + entry.optString("action") + "|"
                            + entry.optString("message"))) {
                        // The key is time, action and redacted message, so entries that differ
                        // only in level or paths count as duplicates.
                        entries.add(entry);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // An exception while reading stops the merge but keeps the entries gathered so far; after
        // sorting, at most 1400 rows are returned.
        entries.sort(new RowComparator(1));
        JSONArray logs = new JSONArray();
        for (int i = 0; i < entries.size() && i < 1400; i++) {
            logs.put(entries.get(i));
        }
        return result.put("logs", logs);
    }

    /**
     * Readies the native core, scans installed packages and summarizes the findings; a failure in
     * ensureNativeReady escapes before any scan runs.
     */
    private JSONObject checkApps(MainActivity activity) throws JSONException {
        GuardEngine engine = activity.guardEngine;
        engine.ensureNativeReady();
        JSONArray findings = ThreatScanner.scanInstalledPackages(engine.context);
        JSONArray threats = new JSONArray();
        int incompleteCount = 0;
        for (int i = 0; i < findings.length(); i++) {
            JSONObject finding = findings.optJSONObject(i);
            if (finding != null) {
                // A finding can count as incomplete and as a threat at the same time; null entries
                // are skipped.
                if (finding.optBoolean("incomplete")) {
                    incompleteCount++;
                }
                if (finding.optBoolean("suspicious")) {
                    threats.put(finding);
                }
            }
        }
        String message;
        if (threats.length() > 0) {
            message = "扫描完成，发现 " + threats.length() + " 个风险应用";
        } else {
            message = "扫描完成，当前特征未发现风险";
        }
        // Example: 2 suspicious findings and 1 incomplete finding give "扫描完成，发现 2 个风险应用；1
        // 个应用未完成全部检查".
        String summary = incompleteCount > 0
                ? message + "；" + incompleteCount + " 个应用未完成全部检查"
                : message;
        // findings is the full scanner array, while threats holds only the suspicious ones; risk
        // is true when threats is non-empty.
        return new JSONObject().put("ok", true).put("risk", threats.length() > 0)
                .put("message", summary).put("threats", threats).put("findings", findings)
                .put("incompleteCount", incompleteCount)
                .put("scan", ThreatScanner.scanProgress.toJson());
    }

    /**
     * Turns storage monitoring off, refreshes the UI and always reports ok.
     */
    private JSONObject refreshStorageState() {
        StorageBombMonitor.setStorageEnabled(activity, false);
        activity.refreshUi();
        return MainActivity.okResult();
    }

    private JSONObject disableBuiltInPrivilege() {
        // The service's own result is returned unchanged, after the UI refresh.
        JSONObject result = BuiltInPrivilegeService.disable(activity);
        activity.refreshUi();
        return result;
    }

    /**
     * Tries to grant the overlay permission through a privileged app-op command when it is
     * missing, then reports whether it is now held.
     */
    private JSONObject grantOverlayPermission() throws JSONException {
        activity.guardEngine.privileges.checkPermissionsStatus();
        if (!Settings.canDrawOverlays(activity)) {
            boolean root = activity.guardEngine.isRoot();
            // The user id is the uid divided by 100 000, so uid 1010123 gives user 10. The command
            // runs through root when the engine is in root mode.
            activity.guardEngine.privileges.runCommand(new String[]{
                "appops", "set", "--user", String.valueOf(android.os.Process.myUid() / 100_000),
                activity.getPackageName(), "SYSTEM_ALERT_WINDOW", "allow"
            }, root, false);
        }
        // The permission is read again after the command. If it is still missing, ActivityTask 5
        // is posted to the UI thread and granted is false.
        boolean granted = Settings.canDrawOverlays(activity);
        if (!granted) {
            activity.runOnUiThread(new ActivityTask(activity, 5));
        }
        return MainActivity.okResult().put("granted", granted);
    }
}
