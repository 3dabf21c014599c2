package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Watches other packages for being disabled, suspended or hidden. It polls every 500 ms and also
 * runs a 40 ms deferred check when the accessibility settings change or the user unlocks. Trusted
 * system apps are restored directly; for other apps, a state change is recorded and may be
 * reported as a threat.
 */
final class FreezeMonitor {
    /**
     * This is a fixed delay measured from the end of one scan, so scans never overlap on the
     * single scan thread.
     */
    private static final long CHECK_INTERVAL_MILLISECONDS = 500L;
    /**
     * Sets the minimum gap between restore attempts for one package, whatever the outcome of the
     * previous attempt.
     */
    private static final long RESTORE_COOLDOWN_MILLISECONDS = 2_000L;
    /**
     * A pending freeze older than this at scan time is reported.
     */
    private static final long VERIFY_SUSPENSION_MILLISECONDS = 1_000L;

    private static final long INITIAL_DELAY_MILLISECONDS = 250L;

    private static final long ACCESSIBILITY_WARNING_INTERVAL_MILLISECONDS = 30_000L;

    public final Context context;
    public final GuardEngine guard;

    public final ScheduledExecutorService scanExecutor =
            Executors.newSingleThreadScheduledExecutor();
    public final ScheduledExecutorService deferredExecutor =
            Executors.newSingleThreadScheduledExecutor();
    public final HashMap<String, String> packageStates = new HashMap<>();
    public final HashMap<String, Pending> pendingFreezes = new HashMap<>();
    /**
     * While true, the observer and unlock callbacks schedule nothing, so a burst of changes
     * produces one deferred check.
     */
    public final AtomicBoolean changeQueued = new AtomicBoolean();

    /**
     * Stores the restriction mask seen at the initial scan, while the guard was off, or on first
     * sight. Bits present then are not undone unless the package is the settings app or exempt.
     */
    public final HashMap<String, Integer> baselineFlags = new HashMap<>();

    /**
     * Holds the bits already reported per package, so a restriction that persists is reported only
     * once.
     */
    public final HashMap<String, Integer> restrictionFlags = new HashMap<>();
    /**
     * Before this elapsedRealtime value, no restore commands run for the package.
     */
    public final HashMap<String, Long> nextRecoveryTime = new HashMap<>();
    /**
     * Caches isTrustedSystemApp results, including false ones; the cache is pruned to present
     * packages on each scan.
     */
    public final HashMap<String, Boolean> signatureTrust = new HashMap<>();
    public volatile long lastScanTime;

    public String settingsPackage = "com.android.settings";
    public boolean accessibilityReady;
    public long enabledSinceTime;
    public boolean accessibilityCloseHandled;
    public boolean accessibilityClosedByUser;
    public boolean restorePending;
    public long restoreDeadline;
    /**
     * Starts one interval in the past, so the first "enabled but not connected" warning fires at
     * once.
     */
    public long lastAccessibilityWarning =
            -ACCESSIBILITY_WARNING_INTERVAL_MILLISECONDS;

    @Nullable
    public static FreezeMonitor instance;

    public FreezeMonitor(@NonNull Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        guard = GuardApp.engineFrom(context);

        // Uses whichever package handles the system settings action; it stays com.android.settings
        // when nothing resolves.
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        ResolveInfo settingsActivity = context.getPackageManager().resolveActivity(
                settingsIntent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        if (settingsActivity != null && settingsActivity.activityInfo != null) {
            settingsPackage = settingsActivity.activityInfo.packageName;
        }

        // One observer serves both accessibility keys, and changeQueued collapses them into a
        // single check.
        ContentObserver accessibilityObserver = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (!changeQueued.compareAndSet(false, true)) {
                    return;
                }
                deferredExecutor.schedule(
                        new FreezeCheckTask(FreezeMonitor.this, 1),
                        40L,
                        TimeUnit.MILLISECONDS
                );
            }
        };
        // Registration failures are recorded but not rethrown, so polling still starts.
        try {
            context.getContentResolver().registerContentObserver(
                    android.provider.Settings.Secure.getUriFor(
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                    false,
                    accessibilityObserver
            );
            context.getContentResolver().registerContentObserver(
                    android.provider.Settings.Secure.getUriFor(
                            Settings.Secure.ACCESSIBILITY_ENABLED),
                    false,
                    accessibilityObserver
            );
        } catch (RuntimeException error) {
            guard.recordEvent(
                    "accessibilityKeepAlive",
                    "",
                    false,
                    "无法注册无障碍设置回调：" + error.getMessage()
            );
        }

        BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (!changeQueued.compareAndSet(false, true)) {
                    return;
                }
                deferredExecutor.schedule(
                        new FreezeCheckTask(FreezeMonitor.this, 1),
                        40L,
                        TimeUnit.MILLISECONDS
                );
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // RECEIVER_NOT_EXPORTED exists from API 33; older versions use the two-argument
            // overload.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                        unlockReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                context.registerReceiver(unlockReceiver, filter);
            }
        } catch (RuntimeException error) {
            guard.recordEvent(
                    "accessibilityKeepAlive",
                    "",
                    false,
                    "无法注册解锁回调：" + error.getMessage()
            );
        }
        // This first scan runs synchronously with initialScan true, so restrictions present at
        // startup become the baseline and are not reported.
        scanPackages(true);
        scanExecutor.scheduleWithFixedDelay(
                new FreezeCheckTask(this, 0),
                INITIAL_DELAY_MILLISECONDS,
                CHECK_INTERVAL_MILLISECONDS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Keeps only the application context, so the monitor never holds an activity.
     */
    public static synchronized void ensureInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FreezeMonitor(context.getApplicationContext());
        }
    }

    /**
     * Both the global switch must equal 1 and this app's service must be listed. Either flattened
     * form matches, for example "pkg/pkg.Svc" or "pkg/.Svc".
     */
    public static boolean isAccessibilityServiceEnabled(@NonNull Context context) {
        if (Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                0
        ) != 1) {
            return false;
        }

        String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (enabledServices == null) {
            return false;
        }

        ComponentName component = new ComponentName(
                context,
                EmergencyAccessibilityService.class
        );
        String[] entries = enabledServices.split(":");
        for (String entry : entries) {
            if (entry.equals(component.flattenToString())
                    || entry.equals(component.flattenToShortString())) {
                return true;
            }
        }
        return false;
    }

    // Bit 1: disabled, bit 2: suspended, bit 4: hidden.
    public static int restrictionMask(@NonNull JSONObject status) {
        // A missing key counts as false. For example, disabled plus hidden gives 5.
        return (status.optBoolean("disabled") ? 1 : 0)
                | (status.optBoolean("suspended") ? 2 : 0)
                | (status.optBoolean("hidden") ? 4 : 0);
    }

    /**
     * An app is trusted if it is a system or updated system app, or shares the signature of
     * "android". Any checkSignatures failure counts as untrusted.
     */
    public boolean isTrustedSystemApp(
            @NonNull PackageManager packageManager,
            @NonNull ApplicationInfo app
    ) {
        Boolean cached = signatureTrust.get(app.packageName);
        if (cached != null) {
            return cached;
        }

        boolean trusted = (app.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        if (!trusted) {
            try {
                trusted = packageManager.checkSignatures(
                        "android",
                        app.packageName
                ) == PackageManager.SIGNATURE_MATCH;
            } catch (Exception ignored) {
            }
        }
        signatureTrust.put(app.packageName, trusted);
        return trusted;
    }

    public boolean isForeignPackage(@Nullable String packageName) {
        // Returns false for null, empty, this app and trusted system apps. It also returns false
        // for any lookup failure, so an unknown source is never blamed.
        if (packageName == null || packageName.isEmpty()
                || packageName.equals(context.getPackageName())) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            return !isTrustedSystemApp(
                    packageManager,
                    packageManager.getApplicationInfo(packageName, 0)
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Performs one full pass. It restores trusted system apps, tracks the state of other installed
     * apps, prunes the maps, runs the accessibility keep-alive logic, and then reports aged
     * pending freezes.
     */
    public void scanPackages(boolean initialScan) {
        try {
            boolean guardActive = guard.isGuardActive();
            // With the guard off, queued freezes are dropped so none are reported later from stale
            // timestamps.
            if (!guardActive) {
                pendingFreezes.clear();
            }
            PackageManager packageManager = context.getPackageManager();
            HashSet<String> packageNames = new HashSet<>();
            HashSet<String> installedPackageNames = new HashSet<>();
            // These flags include disabled packages and those not installed for this user, so a
            // hidden or disabled system app still appears.
            for (ApplicationInfo app : packageManager.getInstalledApplications(
                    PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.MATCH_DISABLED_COMPONENTS
            )) {
                boolean userSettingsPackage = app.packageName.equals(settingsPackage);
                if (app.packageName.equals(context.getPackageName())) {
                    continue;
                }
                // packageNames covers every listed package and prunes the per-package maps.
                // installedPackageNames covers only installed untrusted ones.
                packageNames.add(app.packageName);
                if (isTrustedSystemApp(packageManager, app)) {
                    restoreRestrictions(app, userSettingsPackage, guardActive, initialScan);
                    pendingFreezes.remove(app.packageName);
                    continue;
                }
                // A package not installed for this user is skipped, and its entries are dropped
                // from packageStates and pendingFreezes below.
                if ((app.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    continue;
                }

                installedPackageNames.add(app.packageName);

                // The state is one of "suspended", "packageManager" (disabled in any form, or
                // unknown to the manager) or "none".
                String currentState = null;
                try {
                    try {
                        if (packageManager.isPackageSuspended(app.packageName)) {
                            currentState = "suspended";
                        }
                    } catch (SecurityException | PackageManager.NameNotFoundException ignored) {
                    }
                    // Suspension is checked first, so a package that is both suspended and
                    // disabled reads as "suspended".
                    if (currentState == null) {
                        int componentState =
                                packageManager.getApplicationEnabledSetting(app.packageName);
                        if (!app.enabled
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                || componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                            currentState = "packageManager";
                        } else {
                            currentState = "none";
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    currentState = "packageManager";
                }

                // Only a change from "none" to a restricted state is handled. A package first seen
                // restricted (previous null), or one staying restricted, triggers nothing.
                String previousState = packageStates.put(app.packageName, currentState);
                if (guardActive && !initialScan
                        && "none".equals(previousState)
                        && !"none".equals(currentState)) {
                    handleFrozenSettings(app.packageName, currentState, userSettingsPackage);
                }
                Pending pending = pendingFreezes.get(app.packageName);
                // An app unrestricted again before the verify delay is not reported.
                if (pending != null && "none".equals(currentState)) {
                    pendingFreezes.remove(app.packageName);
                }
            }

            packageStates.keySet().retainAll(installedPackageNames);
            pendingFreezes.keySet().retainAll(installedPackageNames);
            baselineFlags.keySet().retainAll(packageNames);
            restrictionFlags.keySet().retainAll(packageNames);
            nextRecoveryTime.keySet().retainAll(packageNames);
            signatureTrust.keySet().retainAll(packageNames);

            // The guard being off counts as accessibility disabled, which puts every flag back to
            // its idle value.
            boolean accessibilityEnabled = guardActive && isAccessibilityServiceEnabled(context);
            long now = SystemClock.elapsedRealtime();
            boolean accessibilityConnected = EmergencyAccessibilityService.connectedService != null;
            if (!guardActive) {
                accessibilityReady = false;
                enabledSinceTime = 0L;
                accessibilityCloseHandled = false;
                accessibilityClosedByUser = false;
            } else if (accessibilityEnabled && accessibilityConnected) {
                accessibilityReady = true;
                enabledSinceTime = 0L;
                accessibilityCloseHandled = false;
                accessibilityClosedByUser = false;
                restorePending = false;
            } else {
                if (accessibilityEnabled
                        && !accessibilityConnected
                        && now - lastAccessibilityWarning
                        >= ACCESSIBILITY_WARNING_INTERVAL_MILLISECONDS) {
                    lastAccessibilityWarning = now;
                    guard.recordEvent(
                            "accessibilityConnection",
                            "",
                            false,
                            "授权仍存在但服务未连接；无障碍守护将按执行通道能力尝试恢复"
                    );
                }
                // First scan after losing the service: a recent interaction suggests the user turned it off.
                if (accessibilityReady && enabledSinceTime == 0L) {
                    // enabledSinceTime here records when the loss was first seen. A touch no more
                    // than 5 s earlier, and not in the future, marks the close as user-initiated.
                    enabledSinceTime = now;
                    long lastTouchTime = EmergencyAccessibilityService.lastInteractionTime;
                    long touchAge = now - lastTouchTime;
                    accessibilityClosedByUser = lastTouchTime > 0L
                            && touchAge >= 0L && touchAge <= 5_000L;
                }
                // Acts once per loss, at least 1 s after it was seen. If a command-channel
                // operation is running, it waits for a later scan.
                if (accessibilityReady
                        && !accessibilityCloseHandled
                        && now - enabledSinceTime >= 1_000L) {
                    if (guard.isGuardActive() && !guard.commandChannel.operationInProgress) {
                        accessibilityCloseHandled = true;
                        if (accessibilityClosedByUser) {
                            restorePending = true;
                            // Restoration is held off for 3 s after a user close; the notification
                            // text matches this delay.
                            restoreDeadline = now + 3_000L;
                            guard.recordEvent(
                                    "accessibilityClosed",
                                    "",
                                    true,
                                    "检测到用户在系统设置中主动关闭无障碍，短暂等待后继续守护"
                            );
                            RescueNotification.notifySecurityKind(
                                    context, "无障碍已关闭，3 秒后继续恢复");
                        } else if (guard.isGuardActive()) {
                            guard.backgroundExecutor.execute(new GuardEngineTask(guard, 29));
                        }
                    }
                }
                if (restorePending && now >= restoreDeadline) {
                    restorePending = false;
                }
                // Retried on every scan (about every 500 ms) while the setting stays off and no
                // user-close hold is active.
                if (guard.isGuardActive() && !restorePending && !accessibilityEnabled) {
                    try {
                        guard.restoreAccessibility();
                    } catch (Throwable error) {
                        // Falls back to a fixed message when the throwable has none.
                        guard.accessibilityError = error.getMessage() == null
                                ? "无障碍恢复失败"
                                : error.getMessage();
                        ProcessRunner.log(guard.accessibilityError);
                    }
                }
            }
            // Entries younger than 1 s wait for a later scan. Older ones are removed even when
            // ignored or exempt, so each freeze is reported at most once.
            Iterator<Map.Entry<String, Pending>> iterator =
                    pendingFreezes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Pending> entry = iterator.next();
                if (now - entry.getValue().frozenAt < VERIFY_SUSPENSION_MILLISECONDS) {
                    continue;
                }
                iterator.remove();
                if (guard.isIgnoredPackage(entry.getKey()) || guard.isExemptPackage(entry.getKey())) {
                    continue;
                }
                reportExternalFreeze(
                        entry.getValue().targetPackage,
                        entry.getKey(),
                        "应用被冻结 3 秒仍未恢复"
                );
            }
        } catch (Exception error) {
            // A failure ends only this scan; it is recorded instead of thrown.
            guard.recordEvent("freezeMonitor", "", false, error.getMessage());
        }
    }

    /**
     * Brings a trusted system app back from restrictions added since its baseline. For the
     * settings app or an exempt package, every current restriction is undone.
     */
    public void restoreRestrictions(
            @NonNull ApplicationInfo app,
            boolean userSettingsPackage,
            boolean guardActive,
            boolean initialScan
    ) {
        String packageName = app.packageName;
        boolean rootMode = guard.useRoot();
        JSONObject status = guard.commandChannel.queryPackageStatus(packageName);
        // A reply that is ok but neither installed nor verified hidden is re-probed through the
        // command channel. This happens only while the guard is active and the channel is
        // available.
        if (status.optBoolean("ok")
                && !status.optBoolean("hiddenVerified")
                && !status.optBoolean("installed")
                && guardActive && guard.commandChannel.isAvailable(rootMode)) {
            status = guard.commandChannel.probePackageStatus(packageName, rootMode);
        }
        // Does nothing when the status is unknown, or when the package is neither installed nor
        // hidden.
        if (!status.optBoolean("ok")
                || !(status.optBoolean("installed") || status.optBoolean("hidden"))) {
            return;
        }

        int currentFlags = restrictionMask(status);
        // Keeps only reported bits that are still set, so a cleared restriction is reported again
        // if reapplied. For example, reported 3 with current 1 keeps 1.
        int preserved = restrictionFlags.getOrDefault(packageName, 0) & currentFlags;
        if (preserved == 0) {
            restrictionFlags.remove(packageName);
        } else {
            restrictionFlags.put(packageName, preserved);
        }

        Integer baseline = baselineFlags.get(packageName);
        boolean baselineExisted = baseline != null;
        if (initialScan || !guardActive || baseline == null) {
            baseline = currentFlags;
            baselineFlags.put(packageName, currentFlags);
        }
        if (!guardActive) {
            restrictionFlags.remove(packageName);
            nextRecoveryTime.remove(packageName);
            return;
        }
        boolean exemptPackage = guard.isExemptPackage(packageName);
        boolean allowLockedState = userSettingsPackage || exemptPackage;
        // Example: with baseline 4 (hidden) and current 5, this enforces 1. The settings app or an
        // exempt package enforces 5.
        int enforcedFlags = allowLockedState ? currentFlags : currentFlags & ~baseline;
        if (enforcedFlags == 0) {
            nextRecoveryTime.remove(packageName);
            return;
        }

        // New bits are reported only when the baseline predates this scan and the package is not
        // exempt.
        int addedFlags = enforcedFlags & ~preserved;
        if (baselineExisted && !initialScan && !exemptPackage && addedFlags != 0) {
            String sourcePackage = guard.suspectPackage;
            if (!isForeignPackage(sourcePackage)) {
                sourcePackage = guard.fallbackSuspectPackage;
            }
            // The bits are recorded before reporting, so the next scan does not report them again.
            restrictionFlags.put(packageName, preserved | addedFlags);
            reportExternalFreeze(
                    sourcePackage,
                    packageName,
                    "检测到系统应用被限制（冻结/挂起/隐藏），正在自动恢复"
            );
        }
        long monitorNow = SystemClock.elapsedRealtime();
        if (monitorNow < nextRecoveryTime.getOrDefault(packageName, 0L)
                || !guard.commandChannel.isAvailable(rootMode)) {
            return;
        }

        // The cooldown is set before any command, so an attempt that fails or stops early still
        // waits 2 s.
        nextRecoveryTime.put(packageName, monitorNow + RESTORE_COOLDOWN_MILLISECONDS);
        // The guard is rechecked between steps, so turning it off stops the sequence part way.
        if (!guard.isGuardActive()) {
            return;
        }
        // Android user id is uid / 100000; for example, uid 1010123 gives user 10.
        String userId = String.valueOf(android.os.Process.myUid() / 100000);
        boolean verified = false;
        if ((enforcedFlags & 4) != 0) {
            guard.commandChannel.runCommand(
                    new String[]{"pm", "unhide", "--user", userId, packageName},
                    rootMode,
                    false
            );
        }
        if (!guard.isGuardActive()) {
            return;
        }
        if ((enforcedFlags & 2) != 0) {
            guard.commandChannel.runCommand(
                    new String[]{"pm", "unsuspend", "--user", userId, packageName},
                    rootMode,
                    false
            );
        }
        if (!guard.isGuardActive()) {
            return;
        }
        if ((enforcedFlags & 1) != 0) {
            guard.commandChannel.runCommand(
                    new String[]{"pm", "enable", "--user", userId, packageName},
                    rootMode,
                    false
            );
        }
        // Success needs the package installed, verified unhidden if hiding was enforced, and none
        // of the enforced bits left.
        JSONObject updated = guard.commandChannel.probePackageStatus(packageName, rootMode);
        verified = updated.optBoolean("ok")
                && updated.optBoolean("installed")
                && (((enforcedFlags & 4) == 0) || updated.optBoolean("hiddenVerified"))
                && (restrictionMask(updated) & enforcedFlags) == 0;
        guard.recordEvent(
                "systemRestrictionRecovery",
                packageName,
                verified,
                verified ? "系统应用限制已自动解除" : "系统应用限制尚未解除，将继续轮询恢复"
        );

        if (verified) {
            nextRecoveryTime.remove(packageName);
        }
    }

    /**
     * protectedPackage marks the settings app. Other apps are queued and reported by scanPackages
     * if still restricted after 1 s. The settings app is restored and reported at once.
     */
    public void handleFrozenSettings(
            @NonNull String packageName,
            @NonNull String state,
            boolean protectedPackage
    ) {
        if (!guard.isGuardActive() || guard.isExemptPackage(packageName)) {
            return;
        }

        String targetPackage = guard.suspectPackage;
        // The fallback may also fail the foreign check; reportExternalFreeze then logs a skip
        // instead of a threat.
        if (!isForeignPackage(targetPackage)) {
            targetPackage = guard.fallbackSuspectPackage;
        }
        if (!protectedPackage) {
            pendingFreezes.put(packageName,
                    new Pending(SystemClock.elapsedRealtime(), targetPackage));
            return;
        }

        boolean allowRoot = false;
        try {
            // allowRoot stays false when the settings cannot be read.
            allowRoot = guard.loadSettings().optBoolean("allowRoot");
        } catch (Exception ignored) {
        }
        JSONObject restoredResult = guard.commandChannel.restorePackage(packageName, allowRoot,
                new ModeOption(0));
        boolean restored = restoredResult.optBoolean("ok");
        guard.recordEvent(
                "settingsFreeze",
                packageName,
                restored,
                restored ? "设置应用被冻结，已立即恢复" : "设置应用被冻结，自动恢复失败"
        );
        reportExternalFreeze(
                targetPackage,
                packageName,
                "检测到设置应用被" + ("suspended".equals(state) ? "进程挂起" : "PackageManager 禁用")
        );
    }

    /**
     * Does nothing while the guard is off. A source that is not a foreign package is logged as
     * skipped and is never passed to handleThreat.
     */
    public void reportExternalFreeze(
            @Nullable String sourcePackage,
            @NonNull String targetPackage,
            @NonNull String reason
    ) {
        if (!guard.isGuardActive()) {
            return;
        }
        if (!isForeignPackage(sourcePackage)) {
            guard.recordEvent(
                    "externalFreezeSkipped",
                    targetPackage,
                    true,
                    reason + "；来源无法确认，已跳过处置"
            );
            return;
        }
        guard.handleThreat(
                "externalFreeze",
                sourcePackage,
                targetPackage,
                reason + "：" + targetPackage
        );
    }

    /**
     * frozenAt is in elapsedRealtime milliseconds. targetPackage holds the suspected source, which
     * is passed as the source to reportExternalFreeze.
     */
    public static final class Pending {
        public final long frozenAt;

        public final String targetPackage;

        public Pending(long frozenAt, @NonNull String targetPackage) {
            this.frozenAt = frozenAt;
            this.targetPackage = targetPackage;
        }
    }
}
