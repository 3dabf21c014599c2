/*
 * Stand-in for libsu's com.topjohnwu.superuser.Shell (topjohnwu/libsu, not served by Maven
 * Central). Only the members the app calls. Commands run through this machine's shell
 * (/system/bin/sh, else sh on the PATH) via ProcessBuilder, one process per job; isRoot() asks
 * that shell for its uid.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Shell implements Closeable {
    public static final int FLAG_REDIRECT_STDERR = 8;
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static Builder defaultBuilder = new Builder();
    private static Shell mainShell;

    private final int flags;
    private Boolean root;
    private volatile boolean closed;

    private Shell(int flags) {
        this.flags = flags;
    }

    /** Fails once the main shell exists, as libsu does. */
    public static synchronized void setDefaultBuilder(Builder builder) {
        if (mainShell != null) throw new IllegalStateException("The main shell was already created");
        defaultBuilder = builder;
    }

    public static synchronized Shell getCachedShell() {
        return mainShell == null || mainShell.closed ? null : mainShell;
    }

    public static synchronized Shell getShell() {
        if (mainShell == null || mainShell.closed) mainShell = new Shell(defaultBuilder.flags);
        return mainShell;
    }

    public static Job cmd(String... commands) {
        return getShell().newJob(commands);
    }

    public synchronized boolean isRoot() {
        // Runs id -u on the first call and caches the answer, whereas libsu settles root status
        // when it builds the shell.
        if (root == null) {
            Result result = newJob("id -u").exec();
            root = result.getCode() == 0 && !result.getOut().isEmpty() && "0".equals(result.getOut().get(0).trim());
        }
        return root;
    }

    @Override
    public void close() {
        // Only sets the flag, so later jobs on this instance return code -1 and getShell makes a
        // new shell, whereas libsu's close ends its shell process.
        closed = true;
    }

    private Job newJob(String... commands) {
        return new Job(this, String.join("\n", commands));
    }

    private static String shellPath() {
        return new File("/system/bin/sh").canExecute() ? "/system/bin/sh" : "sh";
    }

    public static final class Builder {
        private int flags;

        public static Builder create() {
            return new Builder();
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    public static final class Result {
        private final int code;
        private final List<String> out;
        private final List<String> err;

        Result(int code, List<String> out, List<String> err) {
            this.code = code;
            this.out = out;
            this.err = err;
        }

        public int getCode() { return code; }
        public List<String> getOut() { return out; }
        public List<String> getErr() { return err; }
        public boolean isSuccess() { return code == 0; }
    }

    public static final class Job {
        private final Shell shell;
        private final String script;
        private List<String> out;
        private List<String> err;

        Job(Shell shell, String script) {
            this.shell = shell;
            this.script = script;
        }

        /** Output lines go to stdout; with FLAG_REDIRECT_STDERR so do error lines. */
        public Job to(List<String> stdout) {
            this.out = stdout;
            return this;
        }

        public Job to(List<String> stdout, List<String> stderr) {
            this.out = stdout;
            this.err = stderr;
            return this;
        }

        public Result exec() {
            List<String> stdout = out != null ? out : new ArrayList<>();
            List<String> stderr = err != null ? err : new ArrayList<>();
            boolean redirect = (shell.flags & FLAG_REDIRECT_STDERR) != 0;
            if (shell.closed) return new Result(-1, stdout, stderr);
            try {
                Process process = new ProcessBuilder(shellPath(), "-c", script).redirectErrorStream(redirect).start();
                process.getOutputStream().close();
                Thread errReader = null;
                if (!redirect) {
                    errReader = new Thread(() -> readLines(process.getErrorStream(), stderr), "shell-stderr");
                    errReader.start();
                }
                readLines(process.getInputStream(), stdout);
                int code = process.waitFor();
                if (errReader != null) errReader.join();
                return new Result(code, stdout, stderr);
            } catch (IOException error) {
                stderr.add(String.valueOf(error.getMessage()));
                return new Result(-1, stdout, stderr);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return new Result(-1, stdout, stderr);
            }
        }

        /** Runs the job off the caller's thread and delivers the result on executor. */
        public void submit(Executor executor, ResultCallback callback) {
            EXECUTOR.execute(() -> {
                Result result = exec();
                if (callback != null) executor.execute(() -> callback.onResult(result));
            });
        }

        private static void readLines(InputStream stream, List<String> sink) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    synchronized (sink) {
                        sink.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }
}
