/*
 * Decides whether an installed package may be contained, force-stops it, revokes its manager API
 * permission, and keeps a per-package record in the "contained-script-sources" preferences. The
 * bare package name holds the uid, and prefixed keys hold the other fields: "@signer:",
 * "@installed:", "@policy:", "@setting:", "@changed:", "@relapses:", "@contained:" and
 * "@tracked:". stopSourceAndRevoke is the central path: it snapshots the install identity,
 * rechecks it before each privileged step, stops tracked processes, force-stops the package, then
 * writes the record and revokes the permission. interveneIfContained replays that path from a
 * stored record, throttled per package by lastAttemptMillis. Transport wraps one command session
 * and runs the source intervention before forwarding targeted commands. markChanged and
 * clearContainment drop records whose install no longer matches.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.SystemClock;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static apart from the
 * nested Transport.
 */
abstract class ScriptInterception {

    /**
     * Last intervention attempt per package, in SystemClock.elapsedRealtime milliseconds, shared
     * across threads; interveneIfContained uses it to throttle repeats, and clearContainment
     * removes the entry so a dropped record never suppresses the next attempt.
     */
    public static final ConcurrentHashMap<String, Long> lastAttemptMillis = new ConcurrentHashMap<>();

    /**
     * True only when a stored record still matches the current install and the policy check
     * passes; a missing package, any other exception or a LinkageError yields false.
     */
    public static boolean isInterceptable(Context context, String target) {
        try {
            android.content.pm.ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(target, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS);
            // isInstallUnchanged runs first, so a package without a record is rejected before the
            // policy call. The user id is myUid()/100_000, so uid 1010123 gives user 10, and the
            // system flag counts both FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP.
            return isInstallUnchanged(context, app.uid, target) && ScriptInterceptionPolicy.isSafeUidCommand(target,
                    context.getPackageName(), app.uid, android.os.Process.myUid() / 100_000,
                    (app.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                            | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                    ((GuardApp) context.getApplicationContext()).engine.isWhitelisted(target),
                    context.getPackageManager().getPackagesForUid(app.uid));
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * Returns a JSON result in every path; any exception or LinkageError becomes a failure result
     * with cancelled=true. When callerAuthorized is true, the signature check is skipped and
     * commands go through revokeCommand instead of runCommand.
     */
    public static JSONObject stopSourceAndRevoke(
            Context context,
            Privileges privileges,
            String target,
            String userId,
            boolean useRoot,
            String action,
            boolean callerAuthorized,
            String manualSettingKey,
            boolean confirmed,
            boolean stealthMode
    ) {
        // stop and tracked live outside the try, so the catch block can still report a force-stop
        // or process stop that finished before the failure.
        JSONObject stop = null;
        JSONObject tracked = null;
        try {
            if (!callerAuthorized) {
                // Any exception from this check lands in the catch, so an untrusted caller gets a
                // cancelled result and nothing runs.
                SignatureGuard.requireTrusted();
            }
            GuardEngine engine = GuardApp.engineFrom(context);
            PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo app = pm.getApplicationInfo(
                    target,
                    android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS
            );
            // Snapshot compared by every later verifyIdentity call; a reinstall or restore request
            // during the run throws there, so the remaining privileged steps are abandoned.
            String expectedIdentity = InterventionSnapshot.describe(context, target);
            // Signer and first-install time are captured at the start and written into the record
            // at the end, so the record describes the install that was actually checked.
            String expectedSigner = SignatureGuard.hex(SignatureGuard.installedSigner(context, target));
            long expectedInstalled = pm.getPackageInfo(target, 0).firstInstallTime;
            verifyIdentity(context, target, expectedIdentity);
            // Integer.parseInt throws NumberFormatException on a non-numeric userId, which is
            // reported through the catch.
            boolean sourceCoverageBound = ScriptInterceptionPolicy.isSafeUidCommand(
                    target,
                    context.getPackageName(),
                    app.uid,
                    Integer.parseInt(userId),
                    (app.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                            | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                    engine.isWhitelisted(target),
                    pm.getPackagesForUid(app.uid)
            );
            if (!sourceCoverageBound) {
                // Returns before any process is stopped or any record is written.
                return ProcessRunner.failureResult("来源应用归属无法安全确认或受到保护，未执行脚本来源处置")
                        .put("completeCoverage", false);
            }
            // The source counts as active if the caller vouches for it, the user confirmed,
            // stealth mode is on, the package currently qualifies for containment, or an unchanged
            // record already exists.
            boolean active = callerAuthorized || confirmed || stealthMode
                    || shouldContain(context, target)
                    || isInstallUnchanged(context, app.uid, target);
            boolean verified = ScriptAllowlist.isVerified(context, target);
            // Continuous handling also requires that the package is not on the verified allowlist
            // and that the normalized action is not "off".
            boolean stop_source = active && !verified
                    && !"off".equals(ScriptInterceptionPolicy.normalizeAction(action));
            boolean contained = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                    .contains(target);
            // A stale record whose uid, signer or install time no longer matches is flagged and
            // cleared before anything else happens.
            if (contained && !isInstallUnchanged(context, app.uid, target)) {
                markChanged(context, target);
            }
            if (stop_source) {
                // Tracked processes are stopped before the force-stop below; the identity is
                // checked again right after, because the stop can take time.
                tracked = TargetProcessStop.stopTargetProcesses(context, privileges, target, app.uid, useRoot);
                verifyIdentity(context, target, expectedIdentity);
                // Only identity-verified results are merged; the residual check then reads the
                // merged list, so PIDs saved in earlier rounds are rechecked as well.
                saveTrackedProcesses(context, target, tracked);
                JSONObject residual = ScriptResidualCheck.verifyResidualRemoval(
                        context,
                        privileges,
                        target,
                        app.uid,
                        loadTrackedProcesses(context, target),
                        useRoot,
                        false
                );
                tracked.put("trackedCleanup", residual);
                verifyIdentity(context, target, expectedIdentity);
                // A RemoteException from the manager client is reported through the catch, after
                // processes were already stopped.
                revokeIfAuthorized(context, target);
            }
            // The force-stop runs whether or not stop_source is set; only the record and the
            // revoke depend on it.
            String[] stopCommand = new String[]{"am", "force-stop", "--user", userId, target};
            verifyIdentity(context, target, expectedIdentity);
            stop = callerAuthorized
                    ? privileges.revokeCommand(stopCommand, target, useRoot)
                    : privileges.runCommand(stopCommand, useRoot, false);
            boolean stopped = stop.optBoolean("ok");
            if (!stopped) {
                // A failed force-stop returns with sourceManaged=false, so no record is written
                // and the permission stays untouched.
                return ProcessRunner.failureResult("来源应用强停未确认，保留结果并继续已授权的隔离尝试。")
                        .put("sourceStopped", false)
                        .put("sourceManaged", false)
                        .put("completeCoverage", false)
                        .put("stopResult", stop);
            }
            if (!stop_source) {
                // The package was stopped but not taken under management: no record, no revoke,
                // and residual processes are reported as not attributed.
                return new JSONObject()
                        .put("ok", true)
                        .put("policy", action)
                        .put("completeCoverage", false)
                        .put("sourceStopped", true)
                        .put("sourceManaged", false)
                        .put("sourceRemoved", false)
                        .put("stopResult", stop)
                        .put("residualProcessesStatus", "unattributed_not_terminated")
                        .put("residualProcessesConfirmedStopped", false)
                        .put("message", "已强停目标应用；未满足持续脚本来源处置条件，未撤销脚本授权或登记持续处置。Shizuku 会在客户端断开时尝试销毁传统进程接口的直接子进程；独立脚本、守护 UserService 及其子进程无法可靠归属，未确认全部停止。");
            }
            verifyIdentity(context, target, expectedIdentity);
            // A non-positive install time is rejected because record reads default @installed to
            // 0L, so a stored 0 could not be told apart from a missing value.
            if (expectedInstalled <= 0L) {
                throw new IllegalStateException("来源安装时间无法确认");
            }
            // commit is synchronous and returns false on failure, so the record is known to be on
            // disk before the revoke. Removing @changed here clears a flag that markChanged left
            // behind earlier.
            if (!context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(target, app.uid)
                    .putString("@signer:" + target, expectedSigner)
                    .putLong("@installed:" + target, expectedInstalled)
                    .putString("@policy:" + target, action)
                    .putString("@setting:" + target, manualSettingKey)
                    .remove("@changed:" + target)
                    .commit()) {
                throw new IllegalStateException("来源归属记录保存失败");
            }
            // installed holds whether the manager API permission is currently granted to the
            // target.
            boolean installed   = pm.checkPermission("moe.shizuku.manager.permission.API_V23", target)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            String[] revokeCommand = new String[]{
                    "pm", "revoke", "--user", userId, target, "moe.shizuku.manager.permission.API_V23"
            };
            verifyIdentity(context, target, expectedIdentity);
            // When the permission is not granted, no command runs, and a synthetic ok result
            // marked notGranted stands in for the revoke.
            JSONObject revoke = installed
                    ? callerAuthorized
                    ? privileges.revokeCommand(revokeCommand, target, useRoot)
                    : privileges.runCommand(revokeCommand, useRoot, false)
                    : new JSONObject().put("ok", true).put("notGranted", true);
            // Re-reads the grant after the revoke, so success depends on the system state rather
            // than only on the command's exit.
            boolean uninstalled = pm.checkPermission("moe.shizuku.manager.permission.API_V23", target)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED;
            // Overall success needs the force-stop, the revoke command and a confirmed non-grant;
            // for example, a revoke that reports ok while the permission still reads granted gives
            // ok=false.
            boolean ok = stop.optBoolean("ok") && revoke.optBoolean("ok") && uninstalled;
            // completeCoverage, sourceRemoved, residualProcessesConfirmedStopped and
            // internalShizukuAuthorizationVerified are always false here; Transport sets
            // sourceRemoved later after a verified uninstall.
            return new JSONObject()
                    .put("ok", ok)
                    .put("policy", action)
                    .put("completeCoverage", false)
                    .put("ownedProcesses", tracked)
                    .put("residualProcessesStatus", "unattributed_not_terminated")
                    .put("residualProcessesConfirmedStopped", false)
                    .put("sourceStopped", stop.optBoolean("ok"))
                    .put("sourceManaged", true)
                    .put("sourceRemoved", false)
                    .put("systemPermissionRevoked", revoke.optBoolean("ok") && uninstalled)
                    .put("internalShizukuAuthorizationVerified", false)
                    .put("stopResult", stop)
                    .put("permissionResult", revoke)
                    .put("message", (stop.optBoolean("ok")
                            ? "已强停目标来源应用。" : "来源应用强停失败。")
                            + (uninstalled
                            ? "系统 Shizuku 权限当前未授予；"
                            : "系统 Shizuku 权限未能撤销；")
                            + "Shizuku 管理器内部授权不能由普通授权应用直接回读或撤销。Shizuku 会在客户端断开时尝试销毁传统进程接口的直接子进程；独立脚本、守护 UserService 及其子进程无法可靠归属，未确认全部停止。");
        } catch (Exception | LinkageError error) {
            // getMessage may be null, which string concatenation renders as "null".
            JSONObject result = ProcessRunner.failureResult("脚本来源处置未完成：" + error.getMessage());
            try {
                result.put("sourceStopped", stop != null && stop.optBoolean("ok"));
                result.put("completeCoverage", false);
                result.put("residualProcessesConfirmedStopped", false);
                // Transport reads cancelled=true to refuse every later targeted command in the
                // same session.
                result.put("cancelled", true);
                if (tracked != null) {
                    result.put("ownedProcesses", tracked);
                }
                if (stop != null) {
                    result.put("stopResult", stop);
                }
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * False when no record exists; otherwise compares the stored uid, signer and install time with
     * current values. Missing parts default to -1, "" and 0L. Throws NameNotFoundException if the
     * package is gone.
     */
    public static boolean isInstallUnchanged(Context context, int uid, String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        SharedPreferences prefs = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE);
        if (!prefs.contains(packageName)) return false;
        return ScriptInterceptionPolicy.sameRecord(
                prefs.getInt(packageName, -1),
                prefs.getString("@signer:" + packageName, ""),
                prefs.getLong("@installed:" + packageName, 0L),
                uid,
                SignatureGuard.hex(SignatureGuard.installedSigner(context, packageName)),
                context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime
        );
    }

    /**
     * 以持久记录为依据处置目标来源。
     *
     * <p>记录与当前安装身份不一致或目标已不存在时清除记录。</p>
     */
    public static JSONObject interveneIfContained(Context context, Privileges privileges, String target, boolean useRoot) {
        // Returns null, meaning nothing to do, when there is no record, the package is verified,
        // or it is whitelisted.
        if (!context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE).contains(target)
                || ScriptAllowlist.isVerified(context, target)
                || ((GuardApp) context.getApplicationContext()).engine.isWhitelisted(target)) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE);
        // An empty setting means the record was stored without a manual setting key.
        String setting = prefs.getString("@setting:" + target, "");
        String action = "stop";
        String storedAction = prefs.getString("@policy:" + target, "stop");
        try {
            JSONObject policy = ((GuardApp) context.getApplicationContext()).engine.scriptSettings();
            // In pure mode the settings are ignored and the action stays "stop".
            if (!PureModePolicy.isPureModeEnabled(context)) {
                // Without a setting key, either global action set to "off" disables replay;
                // otherwise the action stored with the record is used.
                if (setting.isEmpty()) {
                    if ("off".equals(policy.optString("manualScriptAction", "stop"))
                            || "off".equals(policy.optString("activeScriptAction", "stop"))) {
                        return null;
                    }
                    action = storedAction;
                } else {
                    // With a setting key, the live setting under that key wins over the stored
                    // policy and defaults to "stop".
                    action = policy.optString(setting, "stop");
                }
            }
        } catch (Exception error) {
            return ProcessRunner.failureResult("无法读取脚本处置设置");
        }
        action = ScriptInterceptionPolicy.normalizeAction(action);
        if ("off".equals(action)) return null;

        // 使用 CAS 防止 800ms 内对同一目标重复处置。
        long now = SystemClock.elapsedRealtime();
        // The first call finds no entry and proceeds. With a previous attempt at 1000 and now at
        // 1500, the gap is 500 < 800, so the call is skipped; at 2000 the call proceeds only if
        // replace still finds 1000, so when two threads race, the loser returns null.
        Long previous = lastAttemptMillis.putIfAbsent(target, now);
        if (previous != null && (now - previous < 800L || !lastAttemptMillis.replace(target, previous, now))) {
            return null;
        }
        try {
            android.content.pm.ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(target, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS);
            // The stored uid is compared against the uid, signer and first-install time read from
            // the current install.
            int expectedUid = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                    .getInt(target, -1);
            String expectedSigner = SignatureGuard.hex(SignatureGuard.installedSigner(context, target));
            long expectedInstalled = context.getPackageManager().getPackageInfo(target, 0).firstInstallTime;
            if (ScriptInterceptionPolicy.sameRecord(
                    expectedUid,
                    prefs.getString("@signer:" + target, ""),
                    prefs.getLong("@installed:" + target, 0L),
                    app.uid,
                    expectedSigner,
                    expectedInstalled)) {
                // Replays with callerAuthorized, confirmed and stealthMode all false, so the
                // signature check runs and activity comes from shouldContain or the record just
                // matched.
                return stopSourceAndRevoke(
                        context,
                        privileges,
                        target,
                        String.valueOf(android.os.Process.myUid() / 100_000),
                        useRoot,
                        action,
                        false,
                        setting,
                        false,
                        false
                );
            }
            // A record that no longer matches is dropped, and nothing is stopped.
            clearContainment(context, target);
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            // A package that no longer exists also loses its record.
            clearContainment(context, target);
        } catch (Exception error) {
            // Other failures return a failure result but keep the record and the throttle entry.
            return ProcessRunner.failureResult(error.getMessage());
        }
        return null;
    }

    /**
     * Missing values mean zero relapses and not contained.
     */
    public static ScriptRelapseState loadRelapseState(Context context, String target) {
        SharedPreferences prefs = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE);
        return new ScriptRelapseState(
                prefs.getInt("@relapses:" + target, 0),
                prefs.getBoolean("@contained:" + target, false)
        );
    }

    /**
     * Marks the package changed when the record does not match or the package is missing; a
     * package with no record is also marked, because isInstallUnchanged returns false for it.
     * Other errors leave the preferences untouched.
     */
    public static void reconcileInstall(Context context, String target) {
        try {
            int uid = context.getPackageManager()
                    .getApplicationInfo(target, android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS)
                    .uid;
            if (!isInstallUnchanged(context, uid, target)) markChanged(context, target);
        } catch (android.content.pm.PackageManager.NameNotFoundException missing) {
            markChanged(context, target);
        } catch (Exception | LinkageError ignored) {
        }
    }

    public static void markChanged(Context context, String target) {
        context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("@changed:" + target, true)
                .commit();
        clearContainment(context, target);
    }

    public static void clearContainment(Context context, String target) {
        context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                .edit()
                .remove(target)
                .remove("@policy:" + target)
                .remove("@setting:" + target)
                .remove("@signer:" + target)
                .remove("@installed:" + target)
                .remove("@relapses:" + target)
                .remove("@contained:" + target)
                .remove("@tracked:" + target)
                .apply();
        lastAttemptMillis.remove(target);
    }

    /**
     * Merges by PID: a new entry replaces an older one with the same PID but keeps that PID's
     * original insertion position in the LinkedHashMap.
     */
    public static void saveTrackedProcesses(Context context, String target, JSONObject tracked)
            throws JSONException {
        // 仅在进程身份已确认时合并保存跟踪的 PID。
        if (tracked == null || !tracked.optBoolean("identityVerified")) return;
        // The array is always present because loadTrackedProcesses builds it, even when nothing is
        // stored.
        JSONArray old = loadTrackedProcesses(context, target).getJSONArray("trackedProcesses");
        JSONArray added = tracked.optJSONArray("trackedProcesses");
        JSONArray merged = new JSONArray();
        LinkedHashMap<Integer, JSONObject> records = new LinkedHashMap<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.getJSONObject(i);
            // getInt throws JSONException for an entry without a pid, which aborts the whole save.
            records.put(item.getInt("pid"), item);
        }
        if (added != null) {
            for (int i = 0; i < added.length(); i++) {
                JSONObject item = added.getJSONObject(i);
                records.put(item.getInt("pid"), item);
            }
        }
        // 最多保留 32 条记录，超出时移除最早的。
        while (records.size() > 32) records.remove(records.keySet().iterator().next());
        for (JSONObject item : records.values()) merged.put(item);
        boolean saved = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                .edit()
                .putString("@tracked:" + target, merged.toString())
                .commit();
        // In stopSourceAndRevoke this throw turns into a cancelled result.
        if (!saved) throw new IllegalStateException("脚本进程启动身份保存失败");
    }

    /**
     * A pending restore request is checked before the identity comparison. A mismatch flags and
     * clears the record before throwing, so the next run starts without it.
     */
    public static void verifyIdentity(Context context, String target, String expectedIdentity)
            throws android.content.pm.PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        if (GuardApp.engineFrom(context).restoringPackages.contains(target)) {
            throw new SecurityException("用户已请求恢复应用");
        }
        if (!expectedIdentity.equals(InterventionSnapshot.describe(context, target))) {
            markChanged(context, target);
            throw new SecurityException("目标安装身份已变化，取消本轮处置");
        }
    }

    /**
     * Does nothing without manager control, with a null state, or when the target is not listed
     * under authorizedApps; otherwise it clears the first matching client permission and stops.
     */
    public static void revokeIfAuthorized(Context context, String target) throws RemoteException {
        if (PrivilegedManagerClient.hasControl()) {
            JSONObject state = PrivilegedManagerClient.refresh(context);
            JSONArray apps = state == null ? null : state.optJSONArray("authorizedApps");
            if (apps != null) {
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.optJSONObject(i);
                    if (app != null && target.equals(app.optString("packageName"))) {
                        PrivilegedManagerClient.setClientPermission(context, target, false);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Throws on a failed synchronous commit, so callers never assume an unsaved relapse count.
     */
    public static void saveRelapseState(Context context, String target, ScriptRelapseState state) {
        boolean saved = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                .edit()
                .putInt("@relapses:" + target, state.relapseCount())
                .putBoolean("@contained:" + target, state.isContained())
                .commit();
        if (!saved) throw new IllegalStateException("复发处置状态保存失败");
    }

    /**
     * Defaults to an empty array; malformed stored text makes the JSONArray constructor throw
     * JSONException.
     */
    public static JSONObject loadTrackedProcesses(Context context, String target) throws JSONException {
        String stored = context.getSharedPreferences("contained-script-sources", Context.MODE_PRIVATE)
                .getString("@tracked:" + target, "[]");
        return new JSONObject().put("trackedProcesses", new JSONArray(stored));
    }

    /**
     * False in pure mode, for verified packages, or on any exception; otherwise the manager API
     * permission must be granted and the policy check must pass for the current user.
     */
    public static boolean shouldContain(Context context, String target) {
        if (PureModePolicy.isPureModeEnabled(context)) return false;
        try {
            if (ScriptAllowlist.isVerified(context, target)) return false;
            PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo app =
                    pm.getApplicationInfo(target, PackageManager.MATCH_DISABLED_COMPONENTS);
            return pm.checkPermission("moe.shizuku.manager.permission.API_V23", target)
                    == PackageManager.PERMISSION_GRANTED
                    && ScriptInterceptionPolicy.isSafeUidCommand(target, context.getPackageName(), app.uid,
                    android.os.Process.myUid() / 100_000,
                    (app.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                            | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                    ((GuardApp) context.getApplicationContext()).engine.isWhitelisted(target),
                    pm.getPackagesForUid(app.uid));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Per-session state: preflightResult, sourceIntervention and expectedInstallIdentity are
     * filled on the first targeted command and reused by later ones, so later commands see the
     * same snapshot and outcome.
     */
    public static final class Transport {
        public final Context context;
        public final Privileges privileges;
        public final String targetPackage;
        public final String policy;
        public final boolean callerAuthorized;
        public final boolean confirmed;
        public final boolean stealthMode;
        public final String settingKey;
        public final Function<Boolean, JSONObject> preflightIntervention;
        public final String userId;
        public JSONObject preflightResult;
        public JSONObject sourceIntervention;
        public String expectedInstallIdentity;

        public Transport(
                Context context,
                Privileges privileges,
                String targetPackage,
                boolean stealthMode,
                String policy,
                boolean callerAuthorized,
                String settingKey,
                boolean confirmed,
                Function<Boolean, JSONObject> preflightIntervention
        ) {
            this.context = context;
            this.privileges = privileges;
            this.targetPackage = targetPackage;
            // The policy is normalized once, so every intervention in this session uses the same
            // action.
            this.policy = ScriptInterceptionPolicy.normalizeAction(policy);
            this.callerAuthorized = callerAuthorized;
            this.confirmed = confirmed;
            this.stealthMode = stealthMode;
            this.settingKey = settingKey;
            this.preflightIntervention = preflightIntervention;
            // User id derived from this process's uid, for example 1010123 / 100_000 = 10.
            userId = String.valueOf(android.os.Process.myUid() / 100_000);
        }

        /**
         * 解析 JSON 参数数组，对针对目标来源的命令先完成来源处置，再分发执行。
         */
        public String dispatchNative(String argsJson, boolean useRoot) {
            // Commands that isTargetedCommand does not flag skip every check below and go straight
            // to privileges.dispatchNative.
            String userId = this.userId;
            String target = targetPackage;
            String[] args;
            boolean targetedInvocation;
            try {
                // Any non-string element or malformed JSON returns a failure string before
                // anything runs.
                JSONArray rawArgs = new JSONArray(argsJson);
                args = new String[rawArgs.length()];
                for (int i = 0; i < args.length; i++) args[i] = rawArgs.getString(i);
                targetedInvocation = ScriptInterceptionPolicy.isTargetedCommand(target, userId, args);
            } catch (Exception | LinkageError error) {
                return ProcessRunner.failureResult(error.getMessage()).toString();
            }
            try {
                if (targetedInvocation) {
                    // The first targeted command takes the snapshot; a reinstall before a later
                    // command of the same session fails verifyIdentity and aborts that command.
                    if (expectedInstallIdentity == null) {
                        expectedInstallIdentity = InterventionSnapshot.describe(context, target);
                    }
                    verifyIdentity(context, target, expectedInstallIdentity);
                }
                if (targetedInvocation
                        && GuardApp.engineFrom(context).restoringPackages.contains(target)) {
                    return ProcessRunner.failureResult("用户正在恢复应用，已取消处置").toString();
                }
            } catch (Exception | LinkageError error) {
                return ProcessRunner.failureResult(error.getMessage()).toString();
            }

            // The preflight runs only in stealth mode and only until a non-null result is cached.
            boolean runPreflight = targetedInvocation && stealthMode && preflightResult == null;
            boolean runStop;
            try {
                if (targetedInvocation && stealthMode
                        && GuardApp.engineFrom(context).isWhitelisted(target)) {
                    return ProcessRunner.failureResult("目标已加入白名单，已取消介入").toString();
                }
                if (runPreflight && preflightIntervention != null) {
                    preflightResult = preflightIntervention.apply(useRoot);
                }
                // Because the result is cached, a cancelled preflight blocks every later targeted
                // command of this Transport.
                if (targetedInvocation && preflightResult != null && preflightResult.optBoolean("cancelled")) {
                    return preflightResult.toString();
                }
                // 每个 Transport 只执行一次来源处置。
                runStop = targetedInvocation && sourceIntervention == null;
                if (runStop) {
                    sourceIntervention = ScriptInterception.stopSourceAndRevoke(
                            context, privileges, targetPackage, userId, useRoot, policy,
                            callerAuthorized, settingKey, confirmed, stealthMode);
                }
                if (targetedInvocation) {
                    // A cached cancelled intervention keeps rejecting later targeted commands,
                    // just like a new restore request.
                    if (GuardApp.engineFrom(context).restoringPackages.contains(target)
                            || (sourceIntervention != null && sourceIntervention.optBoolean("cancelled"))) {
                        return ProcessRunner.failureResult("目标处置已取消").put("cancelled", true).toString();
                    }
                }
                // In stealth mode, a managed source must still match the record that was just
                // written; otherwise the command is cancelled.
                if (targetedInvocation && stealthMode && sourceIntervention != null
                        && sourceIntervention.optBoolean("sourceManaged")
                        && !ScriptInterception.isInterceptable(context, target)) {
                    return ProcessRunner.failureResult("目标安装身份已变化，已取消处置")
                            .put("cancelled", true)
                            .toString();
                }
                // The intervention result is returned in place of the command's own output.
                if (targetedInvocation && sourceIntervention != null
                        && !sourceIntervention.optBoolean("sourceStopped")
                        // 来源未停止时，只有停用类命令继续执行。
                        && !ScriptInterceptionPolicy.isDisablingCommand(target, userId, args)) {
                    return sourceIntervention.toString();
                }
                // Last identity check immediately before the command is dispatched.
                if (targetedInvocation) verifyIdentity(context, target, expectedInstallIdentity);
            } catch (Exception | LinkageError error) {
                return ProcessRunner.failureResult(error.getMessage()).toString();
            }

            try {
                // The force-stop already ran inside stopSourceAndRevoke, so its stored result is
                // returned instead of running it twice. If stopResult is absent, getJSONObject
                // throws and a failure string is returned.
                String response = runStop && "am".equals(args[0]) && "force-stop".equals(args[1])
                        ? sourceIntervention.getJSONObject("stopResult").toString()
                        : privileges.dispatchNative(argsJson, useRoot);
                // An uninstall that reports ok is not trusted until the package state is checked
                // again below.
                if (targetedInvocation && "pm".equals(args[0]) && "uninstall".equals(args[1])) {
                    JSONObject uninstall = new JSONObject(response);
                    if (uninstall.optBoolean("ok")) {
                        JSONObject query = privileges.runCommand(
                                new String[]{"dumpsys", "package", target},
                                useRoot,
                                false
                        );
                        // null when dumpsys failed, which prevents the removal from being
                        // confirmed.
                        Boolean installedForUser = query.optBoolean("ok")
                                ? ScriptResidualCheck.parseInstalledForUser(query.optString("stdout"), Integer.parseInt(userId), target)
                                : null;
                        boolean appRecordRemoved;
                        try {
                            // appRecordRemoved holds whether the package, queried with uninstalled
                            // packages included, still carries FLAG_INSTALLED;
                            // NameNotFoundException sets it false.
                            appRecordRemoved = (context.getPackageManager().getApplicationInfo(
                                    target,
                                    android.content.pm.PackageManager.MATCH_UNINSTALLED_PACKAGES
                                            | android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS
                            ).flags & android.content.pm.ApplicationInfo.FLAG_INSTALLED) != 0;
                        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                            appRecordRemoved = false;
                        }
                        // Confirmed only when the dumpsys parse says FALSE for this user and the
                        // flag is not set. For example, dumpsys reports the package as not
                        // installed for user 10 while FLAG_INSTALLED is still set, which gives
                        // ok=false and the polling message.
                        boolean verifiedAbsent = Boolean.FALSE.equals(installedForUser) && !appRecordRemoved;
                        uninstall.put("ok", verifiedAbsent)
                                .put("installedForUserConfirmedRemoved", verifiedAbsent);
                        if (!verifiedAbsent) {
                            uninstall.put("message", "卸载状态尚未确认，保留隔离记录并继续轮询");
                        }
                        response = uninstall.toString();
                    }
                }
                // Copies the uninstall outcome into the cached intervention, which stays ok only
                // if both succeeded. The caller still receives the uninstall response, not the
                // intervention.
                if (sourceIntervention != null && targetedInvocation
                        && "pm".equals(args[0]) && "uninstall".equals(args[1])) {
                    JSONObject uninstall = new JSONObject(response);
                    sourceIntervention.put("sourceRemoved", uninstall.optBoolean("ok"));
                    sourceIntervention.put("systemPrivateDataCleanupRequested", uninstall.optBoolean("ok"));
                    boolean verifiedRemoved = uninstall.optBoolean("ok")
                            && sourceIntervention.optBoolean("ok");
                    sourceIntervention.put("ok", verifiedRemoved)
                            .put("message", uninstall.optBoolean("ok")
                                    ? "已卸载目标来源应用并请求系统清理该用户的应用私有数据；未猜测或删除共享目录脚本。Shizuku 会在客户端断开时尝试销毁传统进程接口的直接子进程；独立脚本、守护 UserService 及其子进程无法可靠归属，未确认全部停止。"
                                    : "目标来源应用卸载失败，未删除脚本文件。Shizuku 会在客户端断开时尝试销毁传统进程接口的直接子进程；独立脚本、守护 UserService 及其子进程无法可靠归属，未确认全部停止。");
                }
                return response;
            } catch (Exception | LinkageError error) {
                return ProcessRunner.failureResult(error.getMessage()).toString();
            }
        }
    }

}
