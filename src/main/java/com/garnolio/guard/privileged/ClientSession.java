/*
 * Tracks one client connection, identified by its uid and pid, and the child processes it starts
 * through the privileged server. A session is granted when the client is the manager or has been
 * allowed. It becomes unusable once dispose marks it dead or its binder dies; a binder death
 * passes the session to the onDied callback. Each RemoteProcess connects a started Process to the
 * client through three pipe pairs, copies data on pool threads, and caps both running time and
 * byte counts. Every binder call on a RemoteProcess is checked against the owning session's caller
 * identity, grant and disposal state.
 */
package com.garnolio.guard.privileged;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class ClientSession {
    private static final int SESSION_PROCESS_LIMIT = 2;
    /**
     * Count of running processes across every session, raised by reserveProcess and lowered by
     * releaseProcess.
     */
    private static final AtomicInteger ACTIVE_PROCESSES = new AtomicInteger();

    final int uid;
    final int pid;
    final int apiVersion;
    final ClientRegistry.Identity identity;
    final IBinder binder;
    final IBinder.DeathRecipient died;
    final IShizukuApplication application;
    /**
     * Processes this session owns; each RemoteProcess removes itself in close, which is also where
     * its global reservation is released.
     */
    final Set<RemoteProcess> processes = ConcurrentHashMap.newKeySet();
    volatile boolean allowed;
    /**
     * Set by dispose; alive() and validate() refuse a dead session even if the binder still
     * answers.
     */
    volatile boolean dead;
    volatile String pendingApprovalId;

    public ClientSession(int uid, int pid, int apiVersion, ClientRegistry.Identity identity, IShizukuApplication application, Consumer<ClientSession> onDied) {
        this.uid = uid; this.pid = pid; this.apiVersion = apiVersion; this.identity = identity;
        this.application = application;
        binder = application.asBinder();
        // On binder death the callback receives this session rather than the binder; dispose
        // unlinks this same recipient.
        died = new IBinder.DeathRecipient() { @Override public void binderDied() { onDied.accept(ClientSession.this); } };
    }

    public boolean alive() { return !dead && binder.isBinderAlive(); }
    public boolean isManager() { return identity.manager; }
    public boolean granted() { return isManager() || allowed; }
    /**
     * Key built from the caller identity, e.g. uid 10123 and pid 4567 give "10123:4567".
     */
    public String key() { return uid + ":" + pid; }
    public String packageName() { return identity.pkg; }
    public static int activeProcesses() { return ACTIVE_PROCESSES.get(); }
    /**
     * Only the global counter is raised here; the per-session check reads processes.size(), so it
     * counts processes already added to the set, not pending reservations.
     */
    public boolean reserveProcess() {
        // At most two processes per session and eight across all sessions.
        if (processes.size() >= SESSION_PROCESS_LIMIT || ACTIVE_PROCESSES.get() >= 8) return false;
        ACTIVE_PROCESSES.incrementAndGet();
        return true;
    }
    public void releaseProcess() { ACTIVE_PROCESSES.decrementAndGet(); }
    /**
     * Throws SecurityException when the caller's uid or pid differ from the session's, or when the
     * session has been disposed.
     */
    public void validate(int callingUid, int callingPid) {
        if (callingUid != uid || callingPid != pid || dead) throw new SecurityException("进程句柄不属于当前授权会话");
    }
    /**
     * The dead flag makes repeat calls return early; unlink failures are ignored, then every owned
     * process is closed and the set emptied.
     */
    public void dispose() {
        if (dead) return;
        dead = true;
        try { binder.unlinkToDeath(died, 0); } catch (Throwable ignored) {}
        stopProcesses(); processes.clear();
    }
    /**
     * Iterates a copy because each close removes that process from processes while the loop runs.
     */
    public void stopProcesses() { for (RemoteProcess process : new ArrayList<>(processes)) process.close(); }

    /**
     * Returns false when the binder call throws RemoteException, for example after the client
     * process has died.
     */
    public boolean dispatchPermissionResult(int requestCode, boolean allowedValue, boolean onceValue) {
        try {
            Bundle data = new Bundle();
            data.putBoolean("shizuku:request-permission-reply-allowed", allowedValue);
            data.putBoolean("shizuku:request-permission-reply-is-onetime", onceValue);
            application.dispatchRequestPermissionResult(requestCode, data);
            return true;
        } catch (RemoteException ignored) {
            return false;
        }
    }

    /**
     * Binder handed to the client for one started Process; the client receives duplicated far ends
     * of the stdin, stdout and stderr pipes.
     */
    public static final class RemoteProcess extends IRemoteProcess.Stub {
        /**
         * With no core threads and a SynchronousQueue, each task needs an idle or new thread; once
         * 24 are busy, AbortPolicy makes execute throw. Each process takes four threads.
         */
        private static final ThreadPoolExecutor PUMPS = new ThreadPoolExecutor(0, 24,
                30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                new ThreadPoolExecutor.AbortPolicy());
        private final ClientSession owner;
        private final Process process;
        private final AtomicBoolean disposed = new AtomicBoolean();
        /**
         * Bytes read from stdout and stderr together, so the 65536 limit applies to their sum.
         */
        private final AtomicInteger produced = new AtomicInteger();
        /**
         * Each array is a createPipe pair: index 0 is the read end, index 1 the write end.
         */
        private final ParcelFileDescriptor[] stdin;
        private final ParcelFileDescriptor[] stdout;
        private final ParcelFileDescriptor[] stderr;

        public RemoteProcess(ClientSession owner, Process process) throws IOException {
            this.owner = owner;
            this.process = process;
            ParcelFileDescriptor[] in = null, out = null, err = null;
            // If a later createPipe throws, the pairs already created are closed before the
            // IOException is rethrown.
            try {
                in = ParcelFileDescriptor.createPipe();
                out = ParcelFileDescriptor.createPipe();
                err = ParcelFileDescriptor.createPipe();
                stdin = in; stdout = out; stderr = err; in = out = err = null;
            } catch (IOException error) {
                closePair(in); closePair(out); closePair(err); throw error;
            }
        }

        @Override public ParcelFileDescriptor getOutputStream() { return duplicate(stdin[1]); }
        @Override public ParcelFileDescriptor getInputStream() { return duplicate(stdout[0]); }
        @Override public ParcelFileDescriptor getErrorStream() { return duplicate(stderr[0]); }

        /**
         * If the pool rejects any task, close sets disposed so tasks already started stop looping,
         * and the caller gets IllegalStateException.
         */
        public void startPumps() {
            try {
                PUMPS.execute(() -> feed());
                PUMPS.execute(this::stdoutPump);
                PUMPS.execute(this::stderrPump);
                PUMPS.execute(this::waitWatchdog);
            } catch (RuntimeException error) {
                close(); throw new IllegalStateException("远程进程通道繁忙，请稍后重试", error);
            }
        }

        /**
         * Copies the client's stdin into the process until end of stream or close; more than 65536
         * bytes in total kills the process.
         */
        void feed() {
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(stdin[0]);
                 OutputStream stream = process.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int total = 0, count;
                while (!disposed.get() && (count = input.read(buffer)) != -1) {
                    total += count;
                    // Sixteen full 4096-byte reads total exactly 65536 and are still written; a
                    // seventeenth read of any size exceeds the limit and is dropped.
                    if (total > 65536) { process.destroyForcibly(); return; }
                    stream.write(buffer, 0, count); stream.flush();
                }
            } catch (IOException ignored) {}
        }

        void stdoutPump() { pump(process.getInputStream(), stdout[1]); }
        void stderrPump() { pump(process.getErrorStream(), stderr[1]); }
        /**
         * Limits run time to ten seconds from when this task starts; on interrupt the flag is
         * restored and the process is left running.
         */
        void waitWatchdog() { try { if (!process.waitFor(10000L, TimeUnit.MILLISECONDS)) process.destroyForcibly(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } }

        private void pump(InputStream source, ParcelFileDescriptor target) {
            try (InputStream input = source; OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(target)) {
                byte[] buffer = new byte[4096];
                int count;
                while (!disposed.get() && (count = input.read(buffer)) != -1) {
                    // Example: 60000 bytes of stdout, then 6000 of stderr, give 66000 and kill the
                    // process; the chunk that crossed the limit is not written.
                    if (produced.addAndGet(count) > 65536) { process.destroyForcibly(); return; }
                    output.write(buffer, 0, count);
                }
            } catch (IOException ignored) {}
        }

        @Override public boolean alive() { validate(); return process.isAlive(); }
        @Override public void destroy() { validate(); close(); }
        @Override public int exitValue() { validate(); return process.exitValue(); }

        /**
         * Waits up to 11 s, one second past the watchdog's limit; a process still alive then is
         * killed, and the call throws instead of returning an exit code.
         */
        @Override public int waitFor() {
            validate();
            try {
                if (!process.waitFor(11000L, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly(); throw new IllegalStateException("远程进程等待超时");
                }
                return process.exitValue();
            } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IllegalStateException("远程进程等待被中断", error); }
        }

        @Override public boolean waitForTimeout(long timeout, String unit) {
            validate();
            if (timeout < 0L || unit == null) throw new IllegalArgumentException("等待时间无效");
            try {
                // Caps the wait at 10 s, e.g. timeout 30 with "SECONDS" gives 30000 ms, reduced to
                // 10000; an unknown unit name makes valueOf throw, reported as an invalid unit.
                long maximum = Math.min(10000L,
                        TimeUnit.valueOf(unit).toMillis(timeout));
                return process.waitFor(maximum, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return false;
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("等待时间单位无效");
            }
        }

        public void close() {
            // compareAndSet lets only the first caller tear down.
            if (!disposed.compareAndSet(false, true)) return;
            // Kills the process first, then closes the write ends so readers of stdout and stderr
            // see end of stream.
            process.destroyForcibly(); closeOne(stdout[1]); closeOne(stderr[1]);
            try { process.getInputStream().close(); } catch (IOException ignored) {}
            try { process.getErrorStream().close(); } catch (IOException ignored) {}
            try { process.getOutputStream().close(); } catch (IOException ignored) {}
            closePair(stdin); closePair(stdout); closePair(stderr);
            // The global reservation is released only if this process was still in the owner's
            // set, so the count cannot drop twice.
            if (owner.processes.remove(this)) owner.releaseProcess();
        }

        /**
         * Every client-facing call passes here: same uid and pid as the session, session still
         * granted, and this handle not closed.
         */
        private void validate() {
            owner.validate(Binder.getCallingUid(), Binder.getCallingPid());
            if (!owner.granted()) throw new SecurityException("客户端授权已失效");
            if (disposed.get()) throw new SecurityException("进程句柄已关闭");
        }
        /**
         * Gives the client its own descriptor copy, so closing it leaves the end kept here open;
         * throws IllegalStateException once that end is closed.
         */
        private ParcelFileDescriptor duplicate(ParcelFileDescriptor source) {
            validate(); try { return ParcelFileDescriptor.dup(source.getFileDescriptor()); }
            catch (IOException error) { throw new IllegalStateException("进程流已关闭", error); }
        }
        private static void closePair(ParcelFileDescriptor[] pair) { if (pair != null) for (ParcelFileDescriptor item : pair) closeOne(item); }
        private static void closeOne(ParcelFileDescriptor file) { if (file == null) return; try { file.close(); } catch (IOException ignored) {} }
    }
}
