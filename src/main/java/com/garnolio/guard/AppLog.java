/*
 * Callers add entries with log, read them newest first with snapshot, and save them with flush
 * once logFile is set. writeCount and flushedCount let flush skip the write when nothing changed
 * since the last successful save. Every message goes through redact before it is stored.
 */
package com.garnolio.guard;

import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps the most recent log entries in memory and writes them to an atomic file. */
abstract class AppLog {
    /**
     * When the cap is passed, the oldest entries are dropped first.
     */
    private static final int MAX_ENTRIES = 1000;
    public static final ArrayDeque<JSONObject> entries = new ArrayDeque<>();
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public static final Object lock = new Object();
    public static AtomicFile logFile;
    public static long writeCount;
    public static long flushedCount;

    /**
     * Holds the class monitor, which snapshot and flush share; "ok" is false only for ERROR and
     * WARN.
     */
    public static synchronized void log(String level, String source, String message) {
        try {
            entries.addLast(new JSONObject().put("time", System.currentTimeMillis())
                    .put("level", level).put("source", source).put("action", source)
                    .put("packageName", "").put("ok", !"ERROR".equals(level) && !"WARN".equals(level))
                    .put("message", redact(message)));
            while (entries.size() > MAX_ENTRIES) entries.removeFirst();
            writeCount++;
        } catch (Exception ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * Walks the deque backwards, so the newest entry comes first, while flush writes oldest first.
     */
    public static synchronized JSONArray snapshot() {
        JSONArray result = new JSONArray();
        entries.descendingIterator().forEachRemaining(result::put);
        return result;
    }

    /**
     * lock keeps whole flushes apart, so two writes to the AtomicFile never overlap. The class
     * monitor is held only while entries are copied, so log is not blocked by disk I/O.
     * flushedCount takes the snapshot value, so entries logged during the write keep the counts
     * unequal and the next flush writes them.
     */
    public static void flush() {
        synchronized (lock) {
            byte[] bytes;
            long flushedSnapshot;
            AtomicFile target;
            synchronized (AppLog.class) {
                if (writeCount == flushedCount || logFile == null) return;
                bytes = new JSONArray(entries).toString().getBytes(StandardCharsets.UTF_8);
                flushedSnapshot = writeCount;
                target = logFile;
            }
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                output.write(bytes);
                target.finishWrite(output);
                synchronized (AppLog.class) { flushedCount = flushedSnapshot; }
            } catch (Exception ignored) {
                // A failed write leaves the previous file in place.
                if (output != null) target.failWrite(output);
            }
        }
    }

    public static String redact(String value) {
        if (value == null) return "";
        String result = value.length() > 1_500 ? value.substring(0, 1_500) : value;
        // Masks credentials, tokens and URL secrets, and strips control characters.
        return result.replaceAll(
                        "(?im)(authorization|cookie|set-cookie)\\s*[:=]\\s*[^\\r\\n]*", "$1: [已隐藏]")
                .replaceAll("(?i)([\"']?(?:password|passwd|pin|token|secret|密钥|密码)[\"']?\\s*[:=：]\\s*)(?:\"[^\"]*\"|'[^']*'|[^\\s,;，；}]+)",
                        "$1[已隐藏]")
                .replaceAll("(?i)bearer\\s+[a-z0-9._~+/-]+=*", "Bearer [已隐藏]")
                .replaceAll("(?i)(https?://)[^/@\\s]+:[^/@\\s]+@", "$1[已隐藏]@")
                .replaceAll("(?i)(https?://[^\\s?]+)\\?[^\\s]+", "$1?[已隐藏]")
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
    }
}
