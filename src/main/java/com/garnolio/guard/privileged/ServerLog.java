/*
 * Keeps a process-wide log. Each record call formats a timestamped one-line row and adds it to an
 * in-memory buffer of the newest 400 rows; once open has set a target file, the row is also
 * appended to that file. All state is static and guarded by LOCK, so rows from different threads
 * do not interleave. Rows recorded before open stay in memory only. recent reads the buffer newest
 * first, and trim cuts the file down to its tail.
 */
package com.garnolio.guard.privileged;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

final class ServerLog {
    private static final int MEMORY_ROWS = 400;
    private static final ArrayDeque<String> ROWS = new ArrayDeque<>();
    private static final SimpleDateFormat FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT);
    private static final Object LOCK = new Object();
    /**
     * Null until open runs; while it is null, record skips the file write.
     */
    private static File file;

    private ServerLog() { }

    public static void error(String message) { record("ERROR", "server", message); }

    public static void info(String message) { record("INFO", "server", message); }

    /**
     * Creates missing parent directories and deletes an existing file larger than 512 KiB, so file
     * logging starts empty; the next record recreates the file by appending.
     */
    public static void open(File target) {
        synchronized (LOCK) {
            file = target;
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            if (target.length() > 512L * 1024L) target.delete();
        }
    }

    /**
     * Returns up to maximum rows, newest first and separated by newlines; a zero or negative
     * maximum gives "".
     */
    public static String recent(int maximum) {
        StringBuilder result = new StringBuilder();
        synchronized (LOCK) {
            Iterator<String> iterator = ROWS.descendingIterator();
            int count = 0;
            while (iterator.hasNext() && count < maximum) {
                if (result.length() > 0) result.append('\n');
                result.append(iterator.next());
                count++;
            }
        }
        return result.toString();
    }

    public static void record(String level, String module, String message) {
        synchronized (LOCK) {
            // SimpleDateFormat is not thread-safe, so format under the lock
            String row = FORMAT.format(new Date()) + " " + level
                    + " [" + module + "] " + sanitize(message);
            ROWS.addLast(row);
            while (ROWS.size() > MEMORY_ROWS) ROWS.removeFirst();
            File target = file;
            if (target == null) return;
            // Opens and closes the file for each row. Write failures are swallowed, so record
            // never throws to its caller, and the row still stays in memory.
            try (FileOutputStream output = new FileOutputStream(target, true)) {
                output.write((row + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Caps messages at 1200 characters and turns newlines, carriage returns and tabs into spaces,
     * so each entry stays on one line both in the file and in recent. Null becomes "".
     */
    private static String sanitize(String message) {
        if (message == null) return "";
        String value = message.length() > 1200
                ? message.substring(0, 1200) : message;
        return value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    // Keeps only the newest 256 KiB once the file grows past 512 KiB
    public static void trim() {
        synchronized (LOCK) {
            File target = file;
            if (target == null || target.length() <= 512L * 1024L) return;
            try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
                // The file is over 512 KiB here, so keepStart is positive and the buffer is
                // exactly 256 KiB; for example, a 600 KiB file keeps the bytes from offset 344 KiB
                // to the end.
                long keepStart = raf.length() - 256L * 1024L;
                byte[] keep = new byte[(int) (raf.length() - keepStart)];
                raf.seek(keepStart);
                raf.readFully(keep);
                // Truncates before rewriting, so the file ends exactly at the last kept byte.
                raf.setLength(0L);
                raf.seek(0L);
                raf.write(keep);
            } catch (Exception ignored) {
            }
        }
    }

    public static void warn(String message) { record("WARN", "server", message); }

    public static void error(String module, String message) {
        record("ERROR", module, message);
    }

    public static void info(String module, String message) {
        record("INFO", module, message);
    }

    public static void warn(String module, String message) {
        record("WARN", module, message);
    }
}
