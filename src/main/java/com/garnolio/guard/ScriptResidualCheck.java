/*
 * Finds processes a target app has left running after it was stopped or uninstalled, kills the
 * ones it can prove belong to it, and returns a JSON report. verifyResidualRemoval drives the
 * flow: it refuses protected or system targets and checks the install state for the current user
 * through PackageManager and parsed dumpsys output. It then confirms who owns the UID with
 * verifyUidIdentity and walks the process records saved earlier. Each recorded PID is matched
 * against a ps snapshot and its /proc stat start time, matched again just before kill -9, and
 * checked once more afterwards. Every shell read goes through the Privileges command runner, and
 * each identity mismatch surfaces as a SecurityException that the report records.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 核验目标应用的残留进程：只终止已记录、且再次以 UID、父进程与启动时间确认归属的
 * PID；不删除任何数据目录。
 */
abstract class ScriptResidualCheck {
    /**
     * Upper bound on accepted process records; a longer list is rejected as a whole rather than
     * truncated.
     */
    private static final int MAX_TRACKED = 32;

    /**
     * The report starts out pessimistic, with ok false and incomplete true, and is raised only at
     * the very end. Any exception before that keeps those defaults and adds its reason to
     * failures. With uninstalled true, ok is never set here even when every process is gone,
     * because data and scripts stay unverified.
     */
    public static JSONObject verifyResidualRemoval(Context ctx, Privileges pv, String pkg,
            int target, JSONObject targetRecord, boolean useShell, boolean uninstalled) {
        JSONObject result = new JSONObject();
        JSONArray remaining = new JSONArray();
        JSONArray stopped = new JSONArray();
        JSONArray failures = new JSONArray();
        try {
            result.put("ok", false)
                    .put("incomplete", true)
                    .put("completeCoverage", false)
                    .put("remainingOwnedProcesses", remaining)
                    .put("stoppedResidualPids", stopped)
                    .put("failures", failures)
                    // 现有受控执行通道不提供精确私有数据目录的核验能力，这里显式保持未知态。
                    .put("residualDataVerified", false)
                    .put("residualDataStatus", "unverified")
                    .put("residualDataReason", "现有受控执行通道不支持精确私有数据目录核验；未删除任何共享目录")
                    .put("independentScriptsVerified", false);
            // Preset to false so that an early exception still reports the uninstall as
            // unconfirmed.
            if (uninstalled) result.put("installedForUserConfirmedRemoved", false);
            if (ctx == null || pv == null || !CommandPolicy.isValidPackageName(pkg)) {
                throw new SecurityException("残留核验上下文或包名无效");
            }
            int currentUid = android.os.Process.myUid();
            // Android gives each user a block of 100000 UIDs, so a UID of 1010123 gives user 10;
            // this number selects the "User N:" line in the dumpsys output.
            int userId = currentUid / 100000;
            if (!TargetProcessAnalysis.isInOwnAppRange(target, currentUid)
                    || isAllowlistedPackage(ctx, pkg)) {
                throw new SecurityException("目标身份无效或受到保护");
            }
            PackageManager pm = ctx.getPackageManager();
            boolean uidSystem;
            boolean installed;
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 512);
                uidSystem = (info.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                installed = (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
                if (uidSystem) throw new SecurityException("系统应用不能进行残留处置");
                // The UID match is enforced only while the installed flag is set.
                if (installed && info.uid != target) {
                    throw new SecurityException("包名已对应其他应用身份");
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // 包名不存在时按未安装处理
                installed = false;
            }
            if (uninstalled) {
                JSONObject list = pv.runCommand(new String[]{"dumpsys", "package", pkg},
                        useShell, false);
                // hasUser has three states: null when dumpsys fails or its output is ambiguous, so
                // that neither removal nor presence can be inferred from it.
                Boolean hasUser = list.optBoolean("ok")
                        ? parseInstalledForUser(list.optString("stdout"), userId, pkg)
                        : null;
                // Removal counts as proven only when PackageManager reports the package not
                // installed and dumpsys explicitly says false; a null hasUser fails this check.
                boolean cleanUserProof = !installed && Boolean.FALSE.equals(hasUser);
                boolean presentForUser = installed || Boolean.TRUE.equals(hasUser);
                result.put("installedForUser", presentForUser)
                        .put("installedForUserConfirmedRemoved", cleanUserProof);
                if (!cleanUserProof) {
                    throw new SecurityException(installed || Boolean.TRUE.equals(hasUser)
                            ? "目标应用仍安装在当前用户，尚不能确认卸载完成"
                            : "未取得当前用户卸载状态的完整证据");
                }
            } else if (!installed) {
                throw new SecurityException("目标应用已不在当前用户安装，需改用卸载后核验");
            }
            // In uninstall mode any package that now holds the old UID stops the whole run, so a
            // process under a reused UID is never signalled.
            verifyUidIdentity(pm, pkg, target, uninstalled);
            JSONArray ownedRecord = targetRecord == null ? null
                    : targetRecord.optJSONArray("trackedProcesses");
            // 没有可信的进程身份记录时无法证明残留进程的归属，直接返回未核验。
            if (ownedRecord == null || ownedRecord.length() > MAX_TRACKED) {
                throw new SecurityException("缺少有效的卸载前进程身份记录");
            }
            Map<Integer, TargetProcessAnalysis.Entry> current = takeProcessSnapshot(pv, useShell);
            HashSet<Integer> seen = new HashSet<>();
            int verified = 0;
            for (int i = 0; i < ownedRecord.length(); i++) {
                JSONObject record = ownedRecord.optJSONObject(i);
                if (record == null) throw new SecurityException("已记录进程身份无效");
                int pid = record.optInt("pid", -1);
                int recordedUid = record.optInt("uid", -1);
                int recordedPpid = record.optInt("ppid", -1);
                long recordedStart = record.optLong("startTicks", -1L);
                // A recorded PID must lie in 2..9,999,999 and appear only once. Its ppid must be
                // non-negative and differ from the PID, its start ticks must be positive, and its
                // UID must be the target, 0 or 2000. One bad record aborts the whole loop, because
                // the saved list can no longer prove ownership.
                if (pid <= 1 || pid > 9_999_999 || !seen.add(pid)
                        || recordedPpid < 0 || recordedPpid == pid || recordedStart <= 0
                        || (recordedUid != target && recordedUid != 0 && recordedUid != 2000)) {
                    throw new SecurityException("已记录进程身份越界");
                }
                // 记录中的 PID 已不在快照里，视为已退出。
                TargetProcessAnalysis.Entry entry = current.get(pid);
                if (entry == null) continue;
                // 单个 PID 的核验失败只记入 failures，继续处理其余记录。
                try {
                    if (isExemptProcess(entry, ctx.getPackageName(), currentUid)) {
                        throw new SecurityException("残留 PID 受到保护");
                    }
                    TargetProcessAnalysis.Stat earlier = readProcessStat(pv, pid, useShell);
                    // A UID or PID mismatch is skipped rather than reported: whatever now holds
                    // that PID is not treated as the recorded process.
                    if (entry.uid != recordedUid || entry.pid != earlier.pid
                            || entry.ppid != earlier.ppid) {
                        continue;
                    }
                    // A parent of 1 is also accepted, since an orphaned Linux process is
                    // reparented to init.
                    if (entry.ppid != recordedPpid && entry.ppid != 1) continue;
                    // Start ticks tell a reused PID apart: the same PID with a different start
                    // time is a different process.
                    if (earlier.startTime != recordedStart) continue;
                    // Counts processes matched to a record, whether or not the later kill
                    // succeeds.
                    verified++;
                    // A fresh snapshot and stat just before the signal keep the window between
                    // check and kill short; a process that exits in between is skipped.
                    Map<Integer, TargetProcessAnalysis.Entry> recheck = takeProcessSnapshot(pv, useShell);
                    TargetProcessAnalysis.Entry refreshed = recheck.get(pid);
                    if (refreshed == null) continue;
                    TargetProcessAnalysis.Stat afterStat = readProcessStat(pv, pid, useShell);
                    if (isExemptProcess(refreshed, ctx.getPackageName(), currentUid)
                            || refreshed.pid != pid || refreshed.uid != recordedUid
                            || afterStat.pid != pid || afterStat.startTime != recordedStart
                            || (refreshed.ppid != entry.ppid && refreshed.ppid != 1)
                            || afterStat.ppid != refreshed.ppid) {
                        throw new SecurityException("残留进程身份在信号前发生变化");
                    }
                    // Protection status and UID ownership are checked again right before the
                    // signal, since either can change while the loop runs.
                    if (isAllowlistedPackage(ctx, pkg)) {
                        throw new SecurityException("目标应用已受到保护");
                    }
                    verifyUidIdentity(pm, pkg, target, uninstalled);
                    JSONObject kill = pv.runCommand(new String[]{"kill", "-9", String.valueOf(pid)},
                            useShell, false);
                    if (!kill.optBoolean("ok")) {
                        throw new SecurityException("执行通道未确认残留单 PID 终止成功");
                    }
                    // After the kill the process counts as remaining only if the same PID still
                    // carries the recorded UID and start time; a new process that took the PID
                    // counts as stopped.
                    TargetProcessAnalysis.Entry stillThere = takeProcessSnapshot(pv, useShell).get(pid);
                    if (stillThere != null && stillThere.uid == recordedUid
                            && readProcessStat(pv, pid, useShell).startTime == recordedStart) {
                        remaining.put(record);
                        throw new SecurityException("已核实来源的残留进程仍存在");
                    }
                    stopped.put(pid);
                } catch (Exception | LinkageError pidError) {
                    failures.put(new JSONObject().put("pid", pid).put("reason",
                            pidError.getMessage() == null ? "残留核验未完成" : pidError.getMessage()));
                }
            }
            // The final sweep lists every process with the target UID, recorded or not, so
            // untracked ones block completeness without being killed.
            Map<Integer, TargetProcessAnalysis.Entry> finalSnapshot = takeProcessSnapshot(pv, useShell);
            JSONArray currentRemaining = new JSONArray();
            for (TargetProcessAnalysis.Entry entry : finalSnapshot.values()) {
                if (entry.uid == target) currentRemaining.put(entry.pid);
            }
            boolean processComplete = failures.length() == 0 && remaining.length() == 0
                    && currentRemaining.length() == 0;
            result.put("remainingTargetUidPids", currentRemaining)
                    .put("ownedProcessVerificationComplete", processComplete)
                    .put("observedTargets", verified)
                    .put("message", uninstalled
                            ? "已核验当前用户卸载状态和记录过的进程；独立脚本与私有数据残留尚无法完整核验"
                            : "已核验之前记录的进程；未处置无法证明归属的独立脚本");
            // Only the still-installed path can end with ok true.
            if (!uninstalled) {
                result.put("ok", processComplete).put("incomplete", !processComplete);
            }
        } catch (Exception | LinkageError e) {
            // Reached from any early SecurityException; the reason goes both into failures and
            // into message.
            try {
                failures.put(new JSONObject().put("reason",
                        e.getMessage() == null ? "残留核验未完成" : e.getMessage()));
                result.put("message", e.getMessage() == null ? "残留核验未完成" : e.getMessage());
            } catch (Exception ignored) {}
        }
        return result;
    }

    public static Map<Integer, TargetProcessAnalysis.Entry> takeProcessSnapshot(
            Privileges pv, boolean useShell) {
        // The UID,PID,PPID,ARGS columns are what TargetProcessAnalysis.parseSnapshot turns into
        // entries keyed by PID.
        JSONObject ps = pv.runCommand(new String[]{"ps", "-A", "-o", "UID,PID,PPID,ARGS"},
                useShell, false);
        if (!ps.optBoolean("ok")) throw new SecurityException("无法读取残留进程快照");
        return TargetProcessAnalysis.parseSnapshot(ps.optString("stdout"));
    }

    public static TargetProcessAnalysis.Stat readProcessStat(Privileges pv, int pid, boolean useShell) {
        // /proc/<pid>/stat supplies the parent PID and start time; a failed read, for example
        // after the process has exited, throws.
        JSONObject stat = pv.runCommand(new String[]{"cat", "/proc/" + pid + "/stat"}, useShell, false);
        if (!stat.optBoolean("ok")) throw new SecurityException("无法核验残留进程启动身份");
        return TargetProcessAnalysis.parseStat(pid, stat.optString("stdout"));
    }

    /**
     * Returns true, meaning "do not touch", in several cases: PID 0 or 1, this process or this
     * app's UID, or a UID that is neither 0, 2000 nor in the app range. It is also true when the
     * command line names the given package, this app, or any listed tool, matched
     * case-insensitively under Locale.ROOT.
     */
    public static boolean isExemptProcess(TargetProcessAnalysis.Entry entry, String appPackage, int currentUid) {
        String args = entry.args.toLowerCase(Locale.ROOT);
        return entry.pid <= 1 || entry.pid == android.os.Process.myPid()
                || entry.uid == currentUid
                || !(entry.uid == 0 || entry.uid == 2000
                || TargetProcessAnalysis.isInOwnAppRange(entry.uid, currentUid))
                || args.contains(appPackage.toLowerCase(Locale.ROOT))
                || args.contains("com.garnolio.guard")
                || args.contains("shizuku") || args.contains("evmefen")
                || args.contains("magisk") || args.contains("kernelsu")
                || args.contains("apatch");
    }

    public static void verifyUidIdentity(PackageManager pm, String pkg, int target,
            boolean uninstalled) throws PackageManager.NameNotFoundException {
        String[] ownerPackages = pm.getPackagesForUid(target);
        // After an uninstall the old UID must belong to no package at all.
        if (uninstalled) {
            if (ownerPackages != null && ownerPackages.length > 0) {
                throw new SecurityException("卸载前 UID 已被安装记录占用，保留进程");
            }
            return;
        }
        // While installed, the UID must map to exactly this one package, which must be installed
        // and not a system app; a shared UID fails.
        ApplicationInfo after = pm.getApplicationInfo(pkg, 512);
        if (after.uid != target || (after.flags & ApplicationInfo.FLAG_INSTALLED) == 0
                || ownerPackages == null || ownerPackages.length != 1
                || !pkg.equals(ownerPackages[0])
                || (after.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            throw new SecurityException("应用 UID 无法重新确认为目标的独占身份");
        }
    }

    /**
     * Returns false for the "Unable to find package" message and null for input of 16384
     * characters or more, for output without the package header, or for an ambiguous match.
     * Otherwise it returns the installed= value from the single matching "User N:" line. With
     * userId 1, a line "User 10: ..." does not match, because the colon must follow the number.
     * For "  User 0: ... installed=true hidden=false" and userId 0 the result is TRUE; two
     * matching lines, or one without installed=, give null.
     */
    public static Boolean parseInstalledForUser(String dumpsys, int userId, String pkg) {
        if (dumpsys == null || dumpsys.length() >= 16 * 1024
                || !CommandPolicy.isValidPackageName(pkg) || userId < 0) return null;
        String trimmed = dumpsys.trim();
        if (trimmed.equals("Unable to find package: " + pkg)
                || trimmed.equals("Unable to find package: " + pkg + ".")) return false;
        if (!dumpsys.contains("Package [" + pkg + "]")) return null;
        Matcher blocks = Pattern.compile("(?m)^\\s*User " + userId + ":([^\\r\\n]*)$")
                .matcher(dumpsys);
        Boolean installed = null;
        while (blocks.find()) {
            Matcher state = Pattern.compile("(?:^|\\s)installed=(true|false)(?:\\s|$)")
                    .matcher(blocks.group(1));
            if (!state.find() || installed != null) return null;
            installed = Boolean.valueOf(state.group(1));
        }
        return installed;
    }

    /**
     * Covers this app, root managers, system packages, engine-protected packages, verified scripts
     * and any key stored in the script_allowlist preferences. The cast assumes the application
     * context is a GuardApp.
     */
    public static boolean isAllowlistedPackage(Context ctx, String pkg) {
        if (pkg.equals(ctx.getPackageName()) || BasePackages.isRootManager(pkg)
                || CommandPolicy.isSystemPackage(pkg)) return true;
        GuardApp app = (GuardApp) ctx.getApplicationContext();
        return app.engine.protectedPackages.contains(pkg) || app.engine.isPackageProtected(pkg)
                || ScriptAllowlist.isVerified(ctx, pkg)
                || ctx.getSharedPreferences("script_allowlist", Context.MODE_PRIVATE).contains(pkg);
    }
}
