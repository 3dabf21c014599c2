/*
 * Stops a target app's processes with kill -9, one pid at a time, only after repeated identity
 * checks. stopTargetProcesses validates the app, takes a ps snapshot, leaves out trusted pids and
 * picks targets through TargetProcessAnalysis.findTargets, then records each target's /proc stat.
 * Before each signal it validates the app again, takes a fresh snapshot, rebuilds the ancestor
 * chain and compares every chain member with its first sighting. Privileged commands go through
 * Privileges.runCommand, and a reply without "ok" becomes a SecurityException. The first failure
 * ends the run, and the outcome is reported as a JSON object.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 发送信号前完成唯一身份和合法来源的双次复核。 */
abstract class TargetProcessStop {
	/**
	 * Builds the set of pids that must never be signalled: init (1), this process, and every
	 * process whose uid is this app's or whose command line contains this package, "shizuku",
	 * "evmefen" or "com.garnolio.guard". Matching is a case-insensitive substring test.
	 */
	public static HashSet<Integer> collectTrustedPids(int ownUid, String ownPackage,
		Map<Integer, TargetProcessAnalysis.Entry> processes) {
		HashSet<Integer> trusted = new HashSet<>();
		// Pid 1 and this process are trusted even if the snapshot does not list them.
		trusted.add(1);
		trusted.add(android.os.Process.myPid());
		for (TargetProcessAnalysis.Entry entry : processes.values()) {
			String args = entry.args.toLowerCase(Locale.ROOT);
			int uid = entry.uid;
			if (uid != ownUid && uid != android.os.Process.myUid()
				&& !args.contains(ownPackage.toLowerCase(Locale.ROOT))
				&& !args.contains("shizuku") && !args.contains("evmefen") && !args.contains("com.garnolio.guard")) {
				continue;
			}
			trusted.add(entry.pid);
		}
		return trusted;
	}

	/**
	 * Reads the raw /proc stat line through the privileged channel, so callers get the parent pid
	 * and start ticks used as process identity. A failed read throws instead of returning a
	 * partial Stat, so a pid whose stat cannot be read is never signalled.
	 */
	public static TargetProcessAnalysis.Stat readProcessStat(Privileges privileges, int pid, boolean enhanced) {
		JSONObject result = privileges.runCommand(new String[] {"cat", "/proc/" + pid + "/stat"}, enhanced, false);
		if (!result.optBoolean("ok")) {
			throw new SecurityException("无法读取进程启动身份");
		}
		return TargetProcessAnalysis.parseStat(pid, result.optString("stdout"));
	}

	/**
	 * Lists every process with uid, pid, parent pid and command line; stopTargetProcesses looks
	 * the returned map up by pid.
	 */
	public static Map<Integer, TargetProcessAnalysis.Entry> snapshotProcesses(Privileges privileges, boolean enhanced) {
		JSONObject result = privileges.runCommand(new String[] {"ps", "-A", "-o", "UID,PID,PPID,ARGS"}, enhanced, false);
		if (!result.optBoolean("ok")) {
			throw new SecurityException("无法读取可信进程快照");
		}
		return TargetProcessAnalysis.parseProcessList(result.optString("stdout"));
	}

	public static JSONObject stopTargetProcesses(Context context, Privileges privileges, String packageName,
		int expectedUid, boolean enhanced) {
		JSONArray stopped = new JSONArray();
		JSONArray failed = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			// The result starts as failed and incomplete, so an exception at any later step leaves
			// a pessimistic report; only the success paths below set ok to true.
			result.put("ok", false).put("incomplete", true).put("completeCoverage", false)
				.put("stoppedPids", stopped).put("failed", failed).put("observedTargets", 0);
			if (context == null || privileges == null) throw new SecurityException("执行上下文不可用");
			// This app's own uid, used both to mark its processes as trusted and to refuse them as
			// targets.
			int ownUid = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.MATCH_DISABLED_COMPONENTS).uid;
			verifyTargetApp(context, expectedUid, ownUid, packageName);
			Map<Integer, TargetProcessAnalysis.Entry> first = snapshotProcesses(privileges, enhanced);
			HashSet<Integer> trusted = collectTrustedPids(ownUid, context.getPackageName(), first);
			List<TargetProcessAnalysis.Entry> targets = TargetProcessAnalysis.findTargets(first, expectedUid,
				ownUid, android.os.Process.myPid(), trusted);
			result.put("observedTargets", targets.size());
			// An empty target list counts as success, since nothing attributable needs stopping.
			if (targets.isEmpty())
				return result.put("ok", true).put("incomplete", false)
					.put("identityVerified", true)
					.put("message", "可信快照中未发现可归属目标进程");
			// Each target's stat is read after the snapshot, and its startTime becomes the
			// identity later used to detect pid reuse.
			Map<Integer, TargetProcessAnalysis.Stat> secondStats = new HashMap<>();
			for (TargetProcessAnalysis.Entry target : targets) {
				verifyTargetOwnership(target, expectedUid, ownUid);
				int pid = target.pid;
				TargetProcessAnalysis.Stat stat = readProcessStat(privileges, pid, enhanced);
				// If the parent changed between ps and the stat read, the whole run is aborted
				// before any signal is sent.
				if (stat.ppid != target.ppid)
					throw new SecurityException("进程父链在采样期间发生变化");
				secondStats.put(pid, stat);
			}
			// The verified identities are reported before any kill, so the caller sees them even
			// if a later step fails.
			JSONArray tracked = new JSONArray();
			for (TargetProcessAnalysis.Entry target : targets) {
				tracked.put(new JSONObject().put("pid", target.pid).put("uid", target.uid)
					.put("ppid", target.ppid)
					.put("startTicks", secondStats.get(target.pid).startTime));
			}
			result.put("identityVerified", true).put("trackedProcesses", tracked);
			for (int i = 0; i < targets.size(); i++) {
				TargetProcessAnalysis.Entry target = targets.get(i);
				try {
					// Every check is repeated per target, because time passes between kills and
					// the app, the tree or a pid may have changed.
					verifyTargetApp(context, expectedUid, ownUid, packageName);
					Map<Integer, TargetProcessAnalysis.Entry> now = snapshotProcesses(privileges, enhanced);
					HashSet<Integer> nowTrusted = collectTrustedPids(ownUid, context.getPackageName(), now);
					List<TargetProcessAnalysis.Entry> chain = TargetProcessAnalysis.findAncestorChain(
						now, target.pid, expectedUid, nowTrusted);
					// An empty chain means ownership cannot be re-proved from the current
					// snapshot, so this target gets no signal.
					if (chain.isEmpty())
						throw new SecurityException("信号前无法重新证明进程归属");
					// 发送信号前逐级复核父链中每个进程的身份。
					for (int depth = chain.size() - 1; depth >= 0; depth--) {
						TargetProcessAnalysis.Entry descendant = chain.get(depth);
						verifyTargetOwnership(descendant, expectedUid, ownUid);
						int descendantPid = descendant.pid;
						TargetProcessAnalysis.Stat descendantNow =
							readProcessStat(privileges, descendantPid, enhanced);
						if (!TargetProcessAnalysis.isSameProcess(
							first.get(descendantPid), descendant,
							secondStats.get(descendantPid), descendantNow))
							throw new SecurityException("PID 已复用或父链身份发生变化");
					}
					JSONObject command = privileges.runCommand(
						new String[] {"kill", "-9", String.valueOf(target.pid)}, enhanced, false);
					if (!command.optBoolean("ok")) {
						throw new SecurityException("执行通道未确认单 PID 终止成功");
					}
					Map<Integer, TargetProcessAnalysis.Entry> afterKill =
						snapshotProcesses(privileges, enhanced);
					// A pid that is still listed with the same start ticks is still the same
					// process. A listed pid with different start ticks is taken as reused and
					// counted as stopped. If the stat read throws, the target is recorded as
					// failed.
					if (afterKill.containsKey(target.pid) && readProcessStat(
						privileges, target.pid, enhanced).startTime
						== secondStats.get(target.pid).startTime) {
						throw new SecurityException("目标 PID 仍存在，无法确认已停止");
					}
					stopped.put(target.pid);
				} catch (Exception | LinkageError e) {
					failed.put(new JSONObject().put("pid", target.pid)
						.put("reason", e.getMessage() == null ? "进程归属核验失败" : e.getMessage()));
					for (int j = i + 1; j < targets.size(); j++) {
						failed.put(new JSONObject().put("pid", targets.get(j).pid)
							.put("reason", "前置核验失败，本次未继续执行"));
					}
					break;
				}
			}
			// Example: with three targets where the second fails, stopped holds one pid and failed
			// holds two entries, so ok is false.
			boolean ok = failed.length() == 0 && stopped.length() == targets.size();
			result.put("ok", ok).put("incomplete", !ok)
				.put("message", ok ? "已确认停止可归属的目标进程；独立 Shell、Root 或已脱离父链的脚本不在覆盖范围内"
					: "目标进程处置未完成，未对无法核验归属的进程发送信号");
		} catch (Exception | LinkageError e) {
			try {
				failed.put(new JSONObject().put("reason",
					e.getMessage() == null ? "进程归属核验失败" : e.getMessage()));
				result.put("message", e.getMessage() == null ? "进程归属核验失败" : e.getMessage());
			} catch (Exception ignored) {}
		}
		return result;
	}

	/**
	 * Rejects pid 1 or lower, this process and this app's uid, and accepts only the expected uid,
	 * root (0) or shell (2000). Example: pid 4321 with uid 2000 passes, while the same pid with
	 * uid 1000 throws.
	 */
	public static void verifyTargetOwnership(TargetProcessAnalysis.Entry entry, int expectedUid, int ownUid) {
		int pid = entry.pid;
		if (pid > 1 && pid != android.os.Process.myPid()) {
			int uid = entry.uid;
			if (uid != ownUid) {
				// 允许目标应用本身、root（0）与 shell（2000）作为来源
				if (uid != expectedUid && uid != 0 && uid != 2000) {
					throw new SecurityException("后代进程 UID 不在已确认的来源范围内");
				}
				return;
			}
		}
		throw new SecurityException("目标进程是本应用或基础进程");
	}

	/**
	 * Policy exclusions come first: invalid names, ineligible uids, exempt, own, root-manager,
	 * protected or script-allowlisted packages. Then the package manager must confirm the uid. A
	 * package that is gone throws NameNotFoundException, so an uninstall during the run also stops
	 * it.
	 */
	public static void verifyTargetApp(Context context, int expectedUid, int ownUid, String packageName)
		throws PackageManager.NameNotFoundException {
		if (!CommandPolicy.isValidPackageName(packageName) || !TargetProcessAnalysis.isEligibleUid(expectedUid, ownUid)
			|| GuardApp.engineFrom(context).exemptPackages.contains(packageName)
			|| packageName.equals(context.getPackageName()) || BasePackages.isRootManager(packageName)
			|| CommandPolicy.isProtectedPackage(packageName)
			|| GuardApp.engineFrom(context).protectedPackages.contains(packageName)
			|| ScriptAllowlist.isAllowed(context, packageName)
			|| context.getSharedPreferences("script_allowlist", Context.MODE_PRIVATE).contains(packageName)) {
			throw new SecurityException("目标应用无效或受到保护");
		}
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
		String[] packagesForUid = packageManager.getPackagesForUid(expectedUid);
		// The uid must map to exactly this one package; a shared uid listing two packages, or a
		// system or updated system app, is rejected.
		if (applicationInfo.uid != expectedUid || packagesForUid == null || packagesForUid.length != 1
			|| !packageName.equals(packagesForUid[0])
			|| (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
			throw new SecurityException("目标 UID 无法确认为当前用户的独占应用身份");
		}
	}
}
