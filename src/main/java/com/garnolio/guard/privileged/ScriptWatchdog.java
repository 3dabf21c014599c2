/*
 * Walks the numeric entries under /proc, builds a ProcessInfo snapshot from each process's
 * cmdline, the first value of its status Uid line and the starttime field of its stat, and passes
 * it to judge, which returns a kill reason or null. judge first excludes the manager, this app,
 * allowlisted, non-client, system and shared-uid processes, then matches the lower-cased command
 * against stop, wipe and package-listing markers and CommandInterceptor rules, and finally checks
 * the stop-scripts setting and suppression targets. scan re-reads every hit in terminate before
 * sending kill -9, then stores it in the handled PID set and the bounded recent list. suspects
 * applies the same judgement without killing, and sweepHandled drops handled PIDs whose /proc
 * entry is gone.
 */
package com.garnolio.guard.privileged;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 脚本进程巡检器：扫描 /proc 中各进程的 cmdline，按文本特征识别疑似停用/擦除脚本并终止。
 * 管理端进程与用户信任名单由 judge 排除。
 */
final class ScriptWatchdog {

    /**
     * record trims the history to this many entries, so recent(limit) never returns more than 64
     * kills.
     */
    private static final int RECENT_LIMIT = 64;

    /**
     * isInterpreter compares the lower-cased basename of the command's first word against this
     * set, e.g. "/system/bin/sh -c x" yields "sh".
     */
    private static final Set<String> INTERPRETERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "sh", "bash", "zsh", "ash", "mksh", "dash", "toybox", "busybox", "su", "run-as")));

    // 批量枚举标记：只在同时出现停止动作时作为判定依据。
    private static final String[] BULK_STOP_MARKERS = {"pm list packages", "pm list package",
        "cmd package list packages"};
    // 停止/禁用/挂起/隐藏/卸载应用的动作
    private static final String[] STOP_VERBS = {"am force-stop", "pm disable-user", "pm disable ",
        "pm suspend", "pm hide", "pm uninstall"};
    // 破坏动作的痕迹：删除、格式化、擦写、清除应用数据
    private static final String[] WIPE_MARKERS = {"rm -rf", "mkfs", "dd if=", "dd of=", "pm clear",
        "wipe", "shred"};

    private final ServerEnvironment environment;
    private final ClientRegistry registry;
    private final SystemSuppressor suppressor;

    /**
     * Own PID, skipped by scan and suspects so the server never judges or kills itself.
     */
    private final int ownPid = android.os.Process.myPid();
    /**
     * Total successful kills over all scans; atomic so killedTotal() can be read from another
     * thread.
     */
    private final AtomicInteger killedTotal = new AtomicInteger();
    /**
     * Wall-clock milliseconds at the start of the latest scan, zero before the first one.
     */
    private final AtomicLong lastScanAt = new AtomicLong();
    /**
     * Oldest kill at index 0; synchronized because record and recent(limit) may run on different
     * threads.
     */
    private final List<Kill> recent = Collections.synchronizedList(new ArrayList<>());
    // 已终止的 PID，避免重复处理
    private final Set<Integer> handled = Collections.synchronizedSet(new HashSet<>());

    public ScriptWatchdog(ServerEnvironment environment, ClientRegistry registry, SystemSuppressor suppressor) {
        this.environment = environment;
        this.registry = registry;
        this.suppressor = suppressor;
    }

    public static Set getInterpreters() {
        return INTERPRETERS;
    }

    /**
     * Plain case-sensitive substring test; the markers are lower case, so callers pass lower-cased
     * text.
     */
    private static boolean containsAny(String text, String[] markers) {
        for (String m : markers) {
            if (text.contains(m)) {
                return true;
            }
        }
        return false;
    }

    private static boolean destructive(String text) {
        return containsAny(text, STOP_VERBS) || containsAny(text, WIPE_MARKERS);
    }

    /** 返回终止该进程的理由；不应终止时返回 null。 */
    private String judge(ProcessInfo process) {
        String command = process.commandLine;
        // An empty command line gives nothing to match, so such a process is never judged.
        if (command.isEmpty()) {
            return null;
        }
        // 管理端自身及本应用的进程不处理。
        if (process.uid == environment.managerUid()) {
            return null;
        }
        if (registry.isManagerUid(process.uid)) {
            return null;
        }
        if (registry.isOwnPackage(process.packageName)) {
            return null;
        }
        // 用户信任名单中的应用不处理。
        if (environment.isAllowed(process.packageName)) {
            return null;
        }
        // 只处理可接受为客户端且不是系统应用的进程。
        if (!environment.acceptsClient(process.packageName) || registry.isSystem(process.packageName)) {
            return null;
        }
        try {
            // identify lists every package sharing the uid; any one that is manager, system,
            // trusted or this app's spares the whole process.
            ClientRegistry.Identity identity = registry.identify(process.uid, process.packageName);
            if (identity.manager || identity.system) {
                return null;
            }
            // 同一 uid 下任何包受信任、属于本应用或为系统应用时放过。
            for (String p : identity.packages) {
                if (environment.isAllowed(p) || registry.isOwnPackage(p) || registry.isSystem(p)) {
                    return null;
                }
            }
            // 共享 uid 下有多个包时不判定。
            if (identity.packages.size() != 1) {
                return null;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // 身份解析失败时保守放过。
            return null;
        }

        // Lower-casing makes matching case-insensitive, e.g. "AM FORCE-STOP" still hits "am
        // force-stop".
        String lower = command.toLowerCase(Locale.ROOT);
        boolean interpreter = process.isInterpreter();

        // 破坏动作涉及受保护应用：不分进程类型。
        if (mentionsProtected(lower) && destructive(lower)) {
            return "命令涉及受保护应用";
        }
        // 复用官方命令解析检查解释器进程的命令行。
        String[] candidate = new String[]{command};
        if (interpreter && CommandInterceptor.validArguments(candidate)
                && CommandInterceptor.inspect(candidate, environment.packageName(), false).kind
                == CommandInterceptor.Kind.BLOCK) {
            return "脚本命中管理端硬保护规则";
        }
        // 擦除痕迹只对解释器进程判定。
        if (interpreter && containsAny(lower, WIPE_MARKERS)) {
            return "疑似数据擦除脚本";
        }
        // 枚举后批量停止：不分进程类型。
        if (containsAny(lower, BULK_STOP_MARKERS) && containsAny(lower, STOP_VERBS)) {
            return "枚举后批量停止应用";
        }
        // A non-interpreter process that passed every text rule above is never killed.
        if (!interpreter) {
            return null;
        }

        // 其余情况只在开启脚本终止时处理，且只处置抑制目标内的应用。
        if (!environment.stopScripts()) {
            return null;
        }
        String pkg = process.packageName;
        if (pkg == null) {
            return null;
        }
        if (environment.isAllowed(pkg)) {
            return null;
        }
        if (registry.isOwnPackage(process.packageName)) {
            return null;
        }
        if (registry.isSystem(process.packageName)) {
            return null;
        }
        if (!environment.isSuppressionTarget(process.packageName)) {
            return null;
        }

        return "剥夺档位内应用的解释器进程";
    }

    /** 命令行是否提及本应用或信任名单内的任何包。 */
    private boolean mentionsProtected(String lower) {
        // Package names are lower-cased too, so the comparison ignores case on both sides.
        if (lower.contains(environment.packageName().toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (String pkg : environment.allowlist()) {
            // Empty entries are skipped because an empty string is contained in every text and
            // would mark everything protected.
            if (pkg == null || pkg.isEmpty()) {
                continue;
            }
            if (lower.contains(pkg.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when any of cmdline, uid, package or stat cannot be read or parsed, so a
     * half-read process is never judged.
     */
    private ProcessInfo read(int pid) {
        String cmdline = readFile("/proc/" + pid + "/cmdline");
        if (cmdline == null) {
            return null; // 快照式竞态，正常现象
        }
        // Arguments in cmdline are NUL-separated; "sh\0-c\0rm" becomes "sh -c rm".
        String command = cmdline.replace('\0', ' ').trim();

        // readUid returns -1 on any failure, which is rejected here.
        int uid = readUid(pid);
        if (uid < 0) {
            return null;
        }
        String pkg;
        try {
            // A uid with no package, or a failing lookup, drops the process.
            pkg = registry.packageOf(uid);
            if (pkg == null) {
                return null;
            }
        } catch (RuntimeException | LinkageError e) {
            return null;
        }

        String stat = readFile("/proc/" + pid + "/stat");
        if (stat == null) {
            return null;
        }
        // The comm field in stat is parenthesised and may contain spaces or ')', so parsing starts
        // after the last ')'.
        int paren = stat.lastIndexOf(')');
        if (paren < 0) {
            return null;
        }
        String[] fields = stat.substring(paren + 1).trim().split("\\s+");
        // comm (括号内) 后：0=state 1=ppid … 19=starttime(绝对值恒定，作防复用指纹)
        if (fields.length <= 19 || !fields[19].matches("[0-9]+")) {
            return null;
        }
        String startTime = fields[19];
        return new ProcessInfo(pid, uid, pkg, command, startTime);
    }

    private static String readFile(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // 进程在快照与读取之间退出，属于正常竞态。
            return null;
        }
    }

    private static int readUid(int pid) {
        String status = readFile("/proc/" + pid + "/status");
        if (status == null) {
            return -1;
        }
        // The first number on the Uid line is the real uid, e.g.
        // "Uid:\t10123\t10123\t10123\t10123" yields 10123; a missing line gives -1.
        for (String line : status.split("\n")) {
            if (line.startsWith("Uid:")) {
                String[] fields = line.substring(4).trim().split("\\s+");
                if (fields.length == 0) {
                    return -1;
                }
                try {
                    return Integer.parseInt(fields[0]);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private void record(Kill kill) {
        recent.add(kill);
        // The oldest entries are removed from the front until at most RECENT_LIMIT remain.
        while (recent.size() > RECENT_LIMIT) {
            recent.remove(0);
        }
    }

    /**
     * 终止进程，但先二次确认 PID 仍是当初记录的那个进程。read 与 kill 之间有窗口，
     * PID 可能被系统回收给别的进程；启动时间用于分辨 PID 复用。失败时直接放过。
     */
    private boolean terminate(ProcessInfo target) {
        try {
            // Re-reading from /proc gives the current state of the PID; null means the process has
            // already exited.
            ProcessInfo current = read(target.pid);
            if (current == null) {
                return false;
            }
            // All four must match; a reused PID will normally differ in starttime even when uid
            // and command coincide.
            boolean same = current.uid == target.uid
                && current.startTime.equals(target.startTime)
                && current.packageName.equals(target.packageName)
                && current.commandLine.equals(target.commandLine);
            // Judging again lets a settings or allowlist change made since the scan spare the
            // process.
            if (!same || judge(current) == null) {
                return false; // 进程已变或不再命中规则，放过
            }
            // 信任名单最终检查：名单内的应用不会被 kill -9。
            if (environment.isAllowed(current.packageName)) {
                return false;
            }
            // Success is whatever ok() reports for the kill command's result.
            return SystemCommand.run("kill", "-9", String.valueOf(target.pid)).ok();
        } catch (Throwable e) {
            ServerLog.warn("终止进程失败 pid=" + target.pid + "："
                + SystemContexts.rootCause(e));
            return false;
        }
    }

    public int killedTotal() {
        return killedTotal.get();
    }

    public long lastScanAt() {
        return lastScanAt.get();
    }

    public List<Kill> recent(int limit) {
        synchronized (recent) {
            int size = recent.size();
            // Example: size 10 and limit 3 copy indices 7 to 9, then reverse them so the newest
            // comes first; the synchronized block keeps the subList view stable while it is
            // copied.
            List<Kill> copy = new ArrayList<>(recent.subList(Math.max(0, size - limit), size));
            Collections.reverse(copy);
            return copy;
        }
    }

    /** 扫描一轮，返回本轮终止数。 */
    public int scan() {
        // Stamped before /proc is listed, so it also advances when the listing fails.
        lastScanAt.set(System.currentTimeMillis());
        // 只处理当前用户下 uid 大于 2000 的进程（uid / 100000 为用户 ID）。
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            ServerLog.warn("无法读取 /proc，脚本巡检不可用");
            return 0;
        }
        int killed = 0;
        for (File entry : entries) {
            String name = entry.getName();
            // Only digit-led names are processes; entries such as "self" or "net" are skipped.
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) {
                continue;
            }
            int pid;
            try {
                pid = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                continue;
            }
            // PID 1 and already-handled PIDs are never read.
            if (pid <= 1 || pid == ownPid || handled.contains(pid)) {
                continue;
            }
            ProcessInfo info = read(pid);
            // The Android user is uid / 100000, e.g. uid 1010123 belongs to user 10; uids up to
            // 2000 are never considered.
            if (info == null || info.uid <= 2000 || info.uid / 100000 != environment.userId()) {
                continue;
            }
            String reason = judge(info);
            if (reason == null) {
                continue;
            }
            if (!terminate(info)) {
                continue;
            }
            // A PID is marked handled only after a successful kill, so a failed attempt is retried
            // on the next scan.
            handled.add(pid);
            killed++;
            killedTotal.incrementAndGet();
            record(new Kill(pid, info.uid, info.packageName, info.commandLine, reason));
            ServerLog.warn("已终止脚本进程 pid=" + pid + " pkg=" + info.packageName
                + " 理由=" + reason + " 命令=" + info.commandLine);
        }
        // Once the set passes 4096 PIDs it is emptied entirely.
        if (handled.size() > 4096) {
            handled.clear(); // 集合过大时清空
        }
        return killed;
    }

    /** 当前枚举到的疑似脚本进程数（仅探测，不终止）。 */
    public int suspects() {
        // Counts distinct PIDs only; unlike scan it skips neither handled PIDs nor other users'
        // processes, and kills nothing.
        Map<Integer, String> found = new HashMap<>();
        File proc = new File("/proc");
        File[] entries = proc.listFiles();
        if (entries == null) {
            return 0;
        }
        for (File entry : entries) {
            String name = entry.getName();
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) {
                continue;
            }
            int pid;
            try {
                pid = Integer.parseInt(name);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (pid == ownPid) {
                continue;
            }
            ProcessInfo info = read(pid);
            if (info == null || info.uid <= 2000) {
                continue;
            }
            if (judge(info) != null) {
                found.put(pid, info.commandLine);
            }
        }
        return found.size();
    }

    /** 清理对已消失进程的 PID 记录，避免内存集合无限增长。 */
    public void sweepHandled() {
        List<Integer> alive = new ArrayList<>();
        // Iterates over a copy so the synchronized set is not walked while other threads change
        // it.
        for (int pid : new ArrayList<>(handled)) {
            if (new File("/proc/" + pid).exists()) {
                alive.add(pid);
            }
        }
        // Keeps only PIDs whose /proc directory still exists.
        handled.retainAll(new HashSet<>(alive));
    }

    /**
     * Immutable snapshot of one process; the starttime string lets terminate detect PID reuse.
     */
    public static final class ProcessInfo {
        final int pid;
        final int uid;
        final String packageName;
        final String commandLine;
        final String startTime;

        public ProcessInfo(int pid, int uid, String packageName, String commandLine, String startTime) {
            this.pid = pid;
            this.uid = uid;
            this.packageName = packageName;
            this.commandLine = commandLine;
            this.startTime = startTime;
        }

        public boolean isInterpreter() {
            if (commandLine.isEmpty()) {
                return false;
            }
            // The first space-separated word is the program; an argument-less command yields the
            // whole string.
            String program = commandLine.split(" ", 2)[0];
            int slash = program.lastIndexOf('/');
            if (slash >= 0) {
                program = program.substring(slash + 1);
            }
            return ScriptWatchdog.getInterpreters().contains(program.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Entry of the recent history; at holds the wall-clock milliseconds when the kill was
     * recorded.
     */
    public static final class Kill {
        final int pid;
        final int uid;
        final String packageName;
        final String commandLine;
        final String reason;
        final long at;

        public Kill(int pid, int uid, String packageName, String commandLine, String reason) {
            this.pid = pid;
            this.uid = uid;
            this.packageName = packageName;
            this.commandLine = commandLine;
            this.reason = reason;
            this.at = System.currentTimeMillis();
        }
    }
}
