/*
 * Runs a fixed set of Android shell commands as child processes and decides which argument arrays
 * may be run at all. Every entry point first normalises the head with bare, checks it against
 * CommandPolicy or the client whitelist, then adds /system/bin/ back with prefix. exec starts the
 * child with an empty environment, drains stdout and stderr on two daemon threads, kills the child
 * on timeout and always closes all three pipes. Output carries the exit code, both texts and a
 * timeout flag, which firstLine reduces to a single line.
 */
package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** 服务端受控命令执行：固定路径、白名单参数、超时强杀和截断排空输出。 */
final class SystemCommand {
    /**
     * Working directory for every child started by start.
     */
    private static final File ROOT = new File("/");
    /**
     * Stripped from the head by bare and added back by prefix, so policy checks only ever see bare
     * names.
     */
    private static final String BIN = "/system/bin/";

    private SystemCommand() {
    }

    /** 首个元素已统一为纯命令名的参数是否属于服务端允许的客户端只读/对象级命令。 */
    public static boolean allowed(String... args) {
        // Null or empty input gives false here instead of the exception that bare would throw.
        if (args == null || args.length == 0) {
            return false;
        }
        final String[] bare;
        try {
            // Any rejection by bare, such as a null head or a head with its own path, becomes a
            // plain refusal.
            bare = bare(args);
        } catch (IllegalArgumentException | SecurityException ignored) {
            return false;
        }
        // dpm is refused on this path even when CommandPolicy permits it; allowedManager reaches
        // dpm through its own policy check before it calls this method.
        if ("dpm".equals(bare[0])) {
            return false;
        }
        // Passes if the array is either a protocol command or one of the read-only or per-package
        // forms in allowedClient.
        return CommandPolicy.isPermittedCommand(bare) || allowedClient(bare);
    }

    /** 管理端判断：受控协议命令（不排除 dpm）或客户端允许的命令。 */
    public static boolean allowedManager(String... args) {
        try {
            final String[] bare = bare(args);
            // allowed runs bare again on the original args, so both branches judge the same
            // normalised array.
            return CommandPolicy.isPermittedCommand(bare) || allowed(args);
        } catch (IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    /** 校验首参并返回去路径后的副本；带路径或空命令可能绕过/误判白名单。 */
    public static String[] bare(String... args) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("命令为空");
        }
        // Cloning leaves the caller's array untouched; only element 0 is replaced.
        final String[] copy = args.clone();
        String head = copy[0];
        if (head == null) {
            throw new IllegalArgumentException("命令名为空");
        }
        // "/system/bin/pm" becomes "pm", while "/system/bin/a/b" becomes "a/b" and is still
        // rejected below.
        if (head.startsWith(BIN)) {
            head = head.substring(BIN.length());
        }
        // Any other path, such as "/data/local/tmp/x" or "../pm", throws, so a full path cannot
        // pass under a whitelisted name.
        if (head.contains("/")) {
            throw new SecurityException("命令不接受自带路径：" + head);
        }
        copy[0] = head;
        return copy;
    }

    private static boolean allowedClient(final String[] a) {
        // CommandInterceptor must accept the array before the character scan and the per-command
        // rules run.
        if (!CommandInterceptor.validArguments(a)) {
            return false;
        }
        for (final String value : a) {
            for (int index = 0; index < value.length(); index++) {
                final char ch = value.charAt(index);
                // Rejects every element, the head included, if it holds a control character or any
                // of ; | & ` < > \ $.
                if (Character.isISOControl(ch) || ";|&`<>\\$".indexOf(ch) >= 0) {
                    return false;
                }
            }
        }
        final String head = a[0];
        // Each branch fixes an exact arity; any head or shape not matched below ends in false.
        if ("id".equals(head)) return a.length == 1 || (a.length == 2
                && java.util.Arrays.asList("-u", "-g", "-G").contains(a[1]));
        if ("getprop".equals(head)) return a.length == 1 || (a.length == 2
                && a[1].matches("[A-Za-z0-9_.-]+"));
        if ("ps".equals(head)) return a.length == 1 || (a.length == 2
                && java.util.Arrays.asList("-A", "-ef").contains(a[1]));
        // Exactly one process name of 1 to 255 characters; the colon is allowed here but not in
        // the getprop key pattern.
        if ("pidof".equals(head)) return a.length == 2 && a[1].matches("[A-Za-z0-9_.:-]{1,255}");
        if ("dumpsys".equals(head)) return a.length == 2 && a[1].matches("[A-Za-z0-9_.-]{1,128}");
        if ("settings".equals(head)) {
            // "settings --user 10 get secure k" gives offset 3 and needs length 6, and "settings
            // get global k" gives offset 1 and needs length 4. With only "settings --user",
            // a.length > 2 fails, so offset stays 1 and "--user" fails the "get" test.
            int offset = a.length > 2 && "--user".equals(a[1]) ? 3 : 1;
            if (offset == 3 && !CommandPolicy.isValidUserId(a[2])) {
                return false;
            }
            return a.length == offset + 3 && "get".equals(a[offset])
                    && java.util.Arrays.asList("secure", "global", "system").contains(a[offset + 1])
                    && a[offset + 2].matches("[A-Za-z0-9_.-]{1,256}");
        }
        if ("pm".equals(head)) {
            // Example: "pm list packages -3 --user 0 com.foo" is accepted, with each token after
            // "packages" being a known flag, a "--user" pair or a filter word.
            if (a.length >= 3 && "list".equals(a[1]) && "packages".equals(a[2])) {
                for (int index = 3; index < a.length; index++) {
                    if (java.util.Arrays.asList("-3", "-s", "-u", "-f", "-U", "-d", "-e", "-i").contains(a[index])) {
                        continue;
                    }
                    if ("--user".equals(a[index])) {
                        // Consumes the user id, so a trailing "--user" with no id is refused.
                        index++;
                        if (index >= a.length || !CommandPolicy.isValidUserId(a[index])) {
                            return false;
                        }
                        continue;
                    }
                    if (!a[index].matches("[A-Za-z0-9_.]{1,255}")) {
                        return false;
                    }
                }
                return true;
            }
            // path and dump take exactly one package name and no user option.
            if (a.length == 3 && java.util.Arrays.asList("path", "dump").contains(a[1])) {
                return CommandPolicy.isValidPackageName(a[2]);
            }
            // Package state changes are accepted only with a package target at index 2; an unknown
            // pm subcommand falls through to false.
            if (a.length >= 3 && java.util.Arrays.asList("enable", "disable", "disable-user",
                    "default-state", "suspend", "unsuspend", "hide", "unhide", "uninstall",
                    "clear").contains(a[1])) {
                return packageTarget(a, 2);
            }
        }
        if ("am".equals(head) && a.length >= 3 && "force-stop".equals(a[1])) {
            return packageTarget(a, 2);
        }
        return false;
    }

    private static boolean packageTarget(final String[] a, final int index) {
        // Accepts "pkg" or "--user id pkg" starting at index; "am force-stop --user 0 com.x" has
        // index 2 and length 5.
        if (a.length == index + 1) {
            return CommandPolicy.isValidPackageName(a[index]);
        }
        return a.length == index + 3 && "--user".equals(a[index])
                && CommandPolicy.isValidUserId(a[index + 1])
                && CommandPolicy.isValidPackageName(a[index + 2]);
    }

    /** 给已校验的纯命令名补固定路径。 */
    public static String[] prefix(final String[] args) {
        // Does no validation and expects an array that has already been through bare.
        final String[] copy = args.clone();
        copy[0] = BIN + copy[0];
        return copy;
    }

    /** 协议命令使用的短时执行，超时 10 秒。 */
    public static Output run(final String... args) throws IOException, InterruptedException {
        // Only protocol commands pass here; the client whitelist is not consulted.
        final String[] command = bare(args);
        if (!CommandPolicy.isPermittedCommand(command)) {
            throw new SecurityException("命令不在受控协议内：" + java.util.Arrays.toString(command));
        }
        // Fixed 10 second timeout for protocol commands.
        return exec(prefix(command), 10_000);
    }

    public static Output exec(final String[] cmd, final long timeoutMs)
            throws IOException, InterruptedException {
        final Process process = start(cmd);
        // stdout takes its cap from outputLimit, while stderr always uses the 64 KiB default.
        final StreamDrain out = new StreamDrain(process.getInputStream(), outputLimit(cmd));
        final StreamDrain err = new StreamDrain(process.getErrorStream());
        final Thread outThread = new Thread(out, "moonshot-cmd-out");
        final Thread errThread = new Thread(err, "moonshot-cmd-err");
        // Daemon threads keep a drain that outlives the bounded joins below from holding the JVM
        // open.
        outThread.setDaemon(true);
        errThread.setDaemon(true);
        try {
            outThread.start();
            errThread.start();
            final boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!finished) {
                // Kill first so the pipes reach EOF and the drain threads can finish.
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
            }
            // 等待但有上限——子进程已被杀，它握有的管道随之 EOF。这里不可无限阻塞：
            // 子进程可 detach 持有管道，会让调用方线程永久卡死，超时机制也就废了。
            outThread.join(1000L);
            errThread.join(1000L);
            // exitValue would throw on a live process, so it is read only when finished; a
            // timed-out run reports -1 with timedOut set.
            return new Output(finished ? process.exitValue() : -1,
                    out.text(), err.text(), !finished);
        } finally {
            // 用 interrupted() 清除再恢复中断位，避免在清理阶段抛出的
            // InterruptedException 吞掉调用方的中断标志。
            boolean wasInterrupted = Thread.interrupted();
            try {
                // Also reached when waitFor or join throws InterruptedException, so the child is
                // killed even on that path.
                if (process.isAlive()) {
                    process.destroyForcibly();
                    process.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (final InterruptedException ignored) {
                // 清理被打断；流关闭要无条件执行，否则 FD 泄漏。
                wasInterrupted = true;
            } finally {
                // Closing the streams is what actually releases the drain threads; interrupt
                // alone cannot unblock a thread stuck inside a native stream read().
                try {
                    process.getInputStream().close();
                } catch (final IOException ignored) {
                    // 收尾关闭失败无可操作。
                }
                try {
                    process.getErrorStream().close();
                } catch (final IOException ignored) {
                    // 收尾关闭失败无可操作。
                }
                try {
                    process.getOutputStream().close();
                } catch (final IOException ignored) {
                    // 收尾关闭失败无可操作。
                }
                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Starts a command in "/" with no inherited environment; also used for client processes. */
    public static Process start(final String[] cmd) throws IOException {
        // The child gets no inherited variables, only the fixed PATH.
        final ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.directory(ROOT);
        builder.environment().clear();
        builder.environment().put("PATH", "/system/bin:/system/xbin");
        // stderr stays a separate pipe so it is drained and capped apart from stdout.
        builder.redirectErrorStream(false);
        return builder.start();
    }

    public static int outputLimit(final String[] command) {
        // Compares against prefixed arrays, so run("dumpsys", "window", "windows") becomes
        // "/system/bin/dumpsys window windows" and gets 256 KiB; any other command gets 64 KiB.
        final boolean large = java.util.Arrays.equals(command, new String[]{"/system/bin/dumpsys",
                "window", "windows"})
                || java.util.Arrays.equals(command, new String[]{"/system/bin/ps", "-A", "-o",
                "UID,PID,PPID,ARGS"});
        return large ? 256 * 1024 : 64 * 1024;
    }

    /** 最多保留 limit 字节，但排空到 EOF，避免子进程因管道写满而反压。 */
    public static final class StreamDrain implements Runnable {
        private final InputStream source;
        private final int limit;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * Defaults to a 64 KiB cap.
         */
        public StreamDrain(final InputStream stream) { this(stream, 64 * 1024); }

        public StreamDrain(final InputStream stream, final int byteLimit) {
            source = stream;
            limit = byteLimit;
        }

        @Override
        public void run() {
            final byte[] chunk = new byte[4096];
            int written = 0;
            try {
                int read;
                while ((read = source.read(chunk)) != -1) {
                    // With written at 63000 of 65536, a 4096-byte read copies 2536 bytes; once the
                    // cap is reached, later chunks are read and discarded so the child never
                    // blocks on a full pipe.
                    if (written < limit) {
                        final int copy = Math.min(read, limit - written);
                        buffer.write(chunk, 0, copy);
                        written += copy;
                    }
                }
            } catch (final IOException ignored) {
            } finally {
                try {
                    source.close();
                } catch (final IOException ignored) {
                }
            }
        }

        public String text() {
            // Decodes the kept bytes as UTF-8; a cut through a multi-byte character at the cap
            // turns into a replacement character.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** 结构化执行结果；timedOut 与正常退出不可混淆。 */
    public static final class Output {
        /**
         * Package-private fields; firstLine reads stdout directly.
         */
        final int code;
        final String stdout;
        final String stderr;
        final boolean timedOut;

        public Output(final int code, final String stdout, final String stderr,
                      final boolean timedOut) {
            this.code = code;
            this.stdout = stdout;
            this.stderr = stderr;
            this.timedOut = timedOut;
        }

        public String combined() {
            final StringBuilder result = new StringBuilder();
            // Each stream is trimmed, blank streams are dropped, and a newline is added only when
            // both have text.
            if (stdout != null && !stdout.trim().isEmpty()) {
                result.append(stdout.trim());
            }
            if (stderr != null && !stderr.trim().isEmpty()) {
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(stderr.trim());
            }
            return result.toString();
        }

        /**
         * A timeout counts as failure even though its code is -1 and not 0.
         */
        public boolean ok() { return !timedOut && code == 0; }

        @Override
        public String toString() {
            return "exit=" + code + (timedOut ? "(timeout)" : "") + " out=" + combined();
        }
    }

    /** 只关心第一行的探测；失败、超时或非零退出时返回空串。 */
    public static String firstLine(final String... args) {
        // Throwable also catches the SecurityException from run, so a command outside the policy
        // yields "" like any other failure.
        try {
            final Output output = run(args);
            if (!output.ok()) return "";
            final String text = output.stdout == null ? "" : output.stdout.trim();
            final int newline = text.indexOf('\n');
            // "a\nb" gives "a"; text without a newline is returned whole after trimming.
            return newline < 0 ? text : text.substring(0, newline);
        } catch (final Throwable ignored) {
            return "";
        }
    }
}
