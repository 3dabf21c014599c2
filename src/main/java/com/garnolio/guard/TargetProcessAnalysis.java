package com.garnolio.guard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程快照与目标识别分析.
 * Process snapshot parsing and target identification analysis.
 */
abstract class TargetProcessAnalysis {

    public static final class Entry {
        public final int uid;
        public final int pid;
        public final int ppid;
        public final String args;

        public Entry(int uid, int pid, int ppid, String args) {
            this.uid = uid;
            this.pid = pid;
            this.ppid = ppid;
            this.args = args;
        }
    }

    public static final class Stat {
        public final int pid;
        public final int ppid;
        public final long startTime;

        public Stat(int pid, int ppid, long startTime) {
            this.pid = pid;
            this.ppid = ppid;
            this.startTime = startTime;
        }
    }

    public static Map<Integer, Entry> parseSnapshot(String output) {
        if (output == null
                || output.getBytes(StandardCharsets.UTF_8).length >= 256 * 1024
                || !output.endsWith("\n")) {
            throw new IllegalArgumentException("进程快照为空或不完整");
        }
        String[] lines = output.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim()
                .matches("UID\\s+PID\\s+PPID\\s+(?:ARGS|CMDLINE|COMMAND|CMD)")) {
            throw new IllegalArgumentException("进程快照列名无效");
        }
        Map<Integer, Entry> result = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            String[] f = lines[i].trim().split("\\s+", 4);
            if (f.length != 4 || f[3].isEmpty() || f[3].indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException("进程快照字段无效");
            }
            int uid = parsePid(Integer.MAX_VALUE, f[0], false);
            int pid = parsePid(9_999_999, f[1], true);
            int ppid = parsePid(9_999_999, f[2], false);
            if (pid == ppid || result.put(pid, new Entry(uid, pid, ppid, f[3])) != null) {
                throw new IllegalArgumentException("进程快照 PID 冲突");
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static Stat parseStat(int pid, String text) {
        if (text == null || text.length() > 8192) {
            throw new IllegalArgumentException("进程状态无效");
        }
        String trimmed = text.trim();
        int open = trimmed.indexOf('(');
        int close = trimmed.lastIndexOf(')');
        if (open < 2 || close <= open
                || close + 2 >= trimmed.length()
                || trimmed.charAt(close + 1) != ' '
                || trimmed.indexOf('\n') >= 0
                || trimmed.indexOf('\r') >= 0
                || trimmed.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("进程状态格式无效");
        }
        int statPid = parsePid(9_999_999, trimmed.substring(0, open).trim(), true);
        if (statPid != pid) {
            throw new IllegalArgumentException("进程状态 PID 不匹配");
        }
        String[] fields = trimmed.substring(close + 2).trim().split("\\s+");
        if (fields.length < 20 || !fields[0].matches("[RSDZTWtXxKPI]")) {
            throw new IllegalArgumentException("进程状态字段缺失");
        }
        for (int i = 1; i < fields.length; i++) {
            if (!fields[i].matches("-?[0-9]+")) {
                throw new IllegalArgumentException("进程状态数字字段无效");
            }
        }
        int ppid = parsePid(9_999_999, fields[1], false);
        if (ppid == statPid || !fields[19].matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException("进程启动时间无效");
        }
        long startTime = Long.parseLong(fields[19]);
        if (startTime <= 0) {
            throw new IllegalArgumentException("进程启动时间无效");
        }
        return new Stat(statPid, ppid, startTime);
    }

    public static boolean isSameProcess(Entry first, Entry second, Stat firstStat, Stat secondStat) {
        return first != null && firstStat != null
                && first.pid == second.pid
                && first.uid == second.uid
                && first.ppid == second.ppid
                && firstStat.pid == first.pid
                && secondStat.pid == second.pid
                && firstStat.ppid == first.ppid
                && secondStat.ppid == second.ppid
                && firstStat.startTime == secondStat.startTime;
    }

    public static int parsePid(int max, String value, boolean rejectZero) {
        if (value == null || !value.matches("[0-9]{1,10}")) {
            throw new IllegalArgumentException("进程数字字段无效");
        }
        long parsed = Long.parseLong(value);
        if (parsed > max || (rejectZero && parsed == 0)) {
            throw new IllegalArgumentException("进程数字字段越界");
        }
        return (int) parsed;
    }

    public static boolean hasMatchingProcess(Map<Integer, Entry> snapshot, String expected,
            int targetUid, boolean anyProcess) {
        for (Entry e : snapshot.values()) {
            if (e.uid == targetUid && (anyProcess
                    || e.args.equals(expected) || e.args.startsWith(expected + ":"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInOwnAppRange(int targetUid, int selfUid) {
        int app = targetUid % 100_000;
        return targetUid >= 10_000
                && app >= 10_000 && app <= 19_999
                && targetUid != selfUid
                && targetUid / 100_000 == selfUid / 100_000;
    }

    public static List<Entry> findTargets(Map<Integer, Entry> snapshot, int targetUid, int selfUid,
            int selfPid, HashSet<Integer> visiblePids) {
        if (!isInOwnAppRange(targetUid, selfUid)) {
            throw new IllegalArgumentException("目标 UID 不属于当前用户的独占应用范围");
        }
        HashSet<Integer> excluded = new HashSet<>(visiblePids);
        excluded.add(1);
        excluded.add(selfPid);
        for (Entry e : snapshot.values()) {
            if (e.uid == selfUid) excluded.add(e.pid);
        }
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry e : snapshot.values()) {
            if (!findAncestorChain(snapshot, e.pid, targetUid, excluded).isEmpty()) {
                result.add(e);
            }
        }
        if (result.size() > 32) {
            throw new IllegalArgumentException("目标进程数超过安全上限");
        }
        result.sort(new EntryComparator(snapshot, targetUid, excluded));
        return Collections.unmodifiableList(result);
    }

    // 从 pid 沿父进程向上查找，直到遇到 targetUid 的进程；途经排除的 PID 则返回空列表
    public static List<Entry> findAncestorChain(Map<Integer, Entry> snapshot, int pid, int targetUid,
            HashSet<Integer> excludedPids) {
        ArrayList<Entry> result = new ArrayList<>();
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        Entry cursor = snapshot.get(pid);
        while (cursor != null) {
            if (cursor.pid <= 1 || !seen.add(cursor.pid)) {
                break;
            }
            if (excludedPids.contains(cursor.pid)) {
                return Collections.emptyList();
            }
            result.add(cursor);
            if (cursor.uid == targetUid) {
                return result;
            }
            cursor = snapshot.get(cursor.ppid);
        }
        return Collections.emptyList();
    }

}
