/*
 * Hands a binder to each eligible client package through that package's content provider, then
 * reads it back through the same provider to confirm the client accepted it. push walks every
 * candidate, drops bookkeeping for packages that are no longer eligible, takes one snapshot of
 * running processes, and queues per-authority deliveries on a small thread pool. pushForUid does
 * the same for one uid, but only once process events have recorded pids for it. Authority-keyed
 * state is guarded by the delivered map's monitor, and process events update observedProcesses
 * under its own lock. A sequence number tags each queued delivery so that a superseded or
 * invalidated worker cannot record an outcome.
 */
package com.garnolio.guard.privileged;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.garnolio.guard.CommandPolicy;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import moe.shizuku.api.BinderContainer;

/** 为已接管的包向内置 Provider 投递 Binder，并用同一 Provider 回读确认。 */
final class BinderDistributor {
    /**
     * A confirmed delivery with the same identity and process string is not repeated within this
     * many milliseconds unless the caller forces it.
     */
    private static final long DELIVERY_THROTTLE_MS = 3_000L;
    /**
     * After a failure with an unchanged identity, a retry is allowed only when a process string is
     * known and it either differs from the failed one or at least this many milliseconds have
     * passed; with no process string there is no retry.
     */
    private static final long FAILURE_THROTTLE_MS = 1_000L;
    /**
     * failures() reports an in-flight delivery older than this as failed, although it stays
     * reserved in inFlight.
     */
    private static final long FAILURE_AGE_MS = 15_000L;
    /**
     * Reports strip exactly this many trailing characters to turn an authority back into a package
     * name.
     */
    private static final String PROVIDER_SUFFIX = ".shizuku";

    private final ClientRegistry registry;
    private final ServerEnvironment environment;
    /**
     * Confirmation time per authority, from elapsedRealtime. This map's monitor guards every
     * authority-keyed map and deliverySequence.
     */
    private final Map<String, Long> delivered = new HashMap<>();
    /**
     * Installation stamp and process string captured at confirmation, which requiresDelivery
     * compares against the current values.
     */
    private final Map<String, String> deliveredIdentity = new HashMap<>();
    private final Map<String, String> deliveredProcesses = new HashMap<>();
    /**
     * Failure time, identity and process string per authority, used by queueDelivery to throttle
     * retries.
     */
    private final Map<String, Long> failedAt = new HashMap<>();
    private final Map<String, String> failedIdentity = new HashMap<>();
    private final Map<String, String> failedProcess = new HashMap<>();
    /**
     * Sequence of the single pending delivery per authority; inFlightStarted holds its queue time
     * for the age check in failures().
     */
    private final Map<String, Long> inFlight = new HashMap<>();
    private final Map<String, Long> inFlightStarted = new HashMap<>();
    /**
     * Pids per uid from process events; the sorted set keeps the text form stable, for example
     * "[12, 40]".
     */
    private final Map<Integer, TreeSet<Integer>> observedProcesses = new HashMap<>();
    // 最多 4 个并发投递线程；队列满时直接拒绝。
    private final ThreadPoolExecutor deliveries = new ThreadPoolExecutor(
            0, 4, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
            BinderDistributor::newDeliveryThread, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Incremented under the delivered lock, so each reservation gets a distinct value.
     */
    private long deliverySequence;
    /**
     * Volatile because workers read it outside any lock.
     */
    private volatile boolean closed;

    public BinderDistributor(ClientRegistry registry, ServerEnvironment environment) {
        this.registry = registry;
        this.environment = environment;
    }

    /**
     * The counts describe all bookkeeping at the moment of return, not only deliveries started by
     * the call that built this report.
     */
    public static final class Report {
        final int delivered;
        final int skipped;
        final int failed;
        final List<String> deliveredPackages;
        final List<String> failures;

        public Report(int delivered, int skipped, int failed,
                      List<String> deliveredPackages, List<String> failures) {
            this.delivered = delivered;
            this.skipped = skipped;
            this.failed = failed;
            this.deliveredPackages = Collections.unmodifiableList(deliveredPackages);
            this.failures = Collections.unmodifiableList(failures);
        }

        public String summarize() {
            return "投递 " + delivered + " / 跳过 " + skipped + " / 失败 " + failed;
        }
    }

    /**
     * Deliveries run asynchronously, so the delivered and failed parts of the report reflect
     * earlier completions, and ones queued now appear in later reports. skipped counts candidates
     * for which no task was handed to the pool.
     */
    public synchronized Report push(IBinder binder, boolean force) {
        List<String> candidates = new ArrayList<>(registry.candidates());
        Set<String> active = new HashSet<>();
        for (String packageName : candidates) {
            if (shouldDeliver(packageName)) active.add(packageName + PROVIDER_SUFFIX);
        }
        // Pruning ineligible authorities means a package that becomes eligible again starts fresh,
        // with no throttle history. In-flight reservations are left alone.
        synchronized (delivered) {
            delivered.keySet().retainAll(active);
            deliveredIdentity.keySet().retainAll(active);
            deliveredProcesses.keySet().retainAll(active);
            failedAt.keySet().retainAll(active);
            failedIdentity.keySet().retainAll(active);
            failedProcess.keySet().retainAll(active);
        }
        // The process snapshot and the clock are read once, so every candidate is judged against
        // the same view.
        Map<String, String> processes = runningProcesses();
        long now = SystemClock.elapsedRealtime();
        int skipped = 0;
        for (String packageName : candidates) {
            if (!shouldDeliver(packageName)
                    || !queueDelivery(packageName, binder, processes.get(packageName), force, now)) {
                skipped++;
            }
        }
        List<String> deliveredPackages = new ArrayList<>();
        // For example, "com.example.app.shizuku" minus the eight-character suffix gives
        // "com.example.app".
        for (String authority : deliveredAuthorities()) {
            deliveredPackages.add(authority.substring(0, authority.length() - PROVIDER_SUFFIX.length()));
        }
        Collections.sort(deliveredPackages);
        List<String> failures = failures();
        return new Report(deliveredPackages.size(), skipped, failures.size(), deliveredPackages, failures);
    }

    /**
     * Runs only when events have recorded pids for the uid. force is true, so the confirmation
     * throttle is bypassed, but the in-flight and failure guards in queueDelivery still apply.
     */
    public synchronized void pushForUid(IBinder binder, int uid) {
        String process = observedProcess(uid);
        if (closed || process == null) return;
        for (String packageName : registry.packagesForUid(uid)) {
            queueDelivery(packageName, binder, process, true, SystemClock.elapsedRealtime());
        }
    }

    public void processActive(int pid, int uid) {
        // Ignores uids below 10000 and uids of other users. The user id is uid / 100000, for
        // example 1010123 / 100000 = 10.
        if (uid < 10_000 || uid / 100_000 != environment.userId()) return;
        synchronized (observedProcesses) {
            observedProcesses.computeIfAbsent(uid, ignored -> newUidProcessSet()).add(pid);
        }
    }

    public void processGone(int pid, int uid) {
        synchronized (observedProcesses) {
            // A pid of 0 drops every recorded pid for the uid at once.
            if (pid == 0) {
                observedProcesses.remove(uid);
                return;
            }
            TreeSet<Integer> pids = observedProcesses.get(uid);
            if (pids == null) return;
            pids.remove(pid);
            // Empty sets are removed so that observedProcess returns null instead of "event:[]".
            if (pids.isEmpty()) observedProcesses.remove(uid);
        }
    }

    public void shutdown() {
        // The flag is set before the pool is interrupted, so a worker that resumes sees it and
        // records nothing.
        closed = true;
        deliveries.shutdownNow();
    }

    /** 返回该 UID 已观察到的进程 ID 集合（"event:[a, b]"），未观察到时为 null。 */
    private String observedProcess(int uid) {
        synchronized (observedProcesses) {
            TreeSet<Integer> pids = observedProcesses.get(uid);
            return pids == null ? null : "event:" + pids;
        }
    }

    /**
     * Returns true only if a task reached the pool. The slot is reserved with a fresh sequence
     * under the lock before execute, so a concurrent caller sees the authority as busy.
     */
    private boolean queueDelivery(String packageName, IBinder binder, String process,
                                  boolean force, long now) {
        if (!shouldDeliver(packageName)) return false;
        String authority = registry.providerAuthority(packageName);
        if (authority == null) return false;
        String identity = registry.installationStamp(packageName);
        if (identity == null) return false;
        long sequence;
        synchronized (delivered) {
            if (closed || inFlight.containsKey(authority)) return false;
            Long failure = failedAt.get(authority);
            // This is the failure throttle described at FAILURE_THROTTLE_MS. A changed
            // installation stamp always bypasses it.
            if (failure != null && identity.equals(failedIdentity.get(authority))
                    && (process == null || (process.equals(failedProcess.get(authority))
                            && now - failure < FAILURE_THROTTLE_MS))) return false;
            if (!requiresDelivery(delivered.get(authority), identity,
                    deliveredIdentity.get(authority), process,
                    deliveredProcesses.get(authority), force, now)) return false;
            sequence = ++deliverySequence;
            inFlight.put(authority, sequence);
            inFlightStarted.put(authority, now);
        }
        // With a SynchronousQueue and at most four threads, execute throws when all four are busy.
        // The reservation is then released only if it is still this call's, and the candidate
        // counts as skipped.
        try {
            deliveries.execute(() -> completeDelivery(packageName, authority, binder,
                    identity, process, sequence));
        } catch (RejectedExecutionException busy) {
            synchronized (delivered) {
                if (inFlight.remove(authority, sequence)) inFlightStarted.remove(authority);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on a pool thread. The provider calls happen without any lock, so the sequence,
     * eligibility and installation stamp are checked both before and after them. A concurrent
     * invalidate, reinstall or newer reservation therefore discards this outcome.
     */
    private void completeDelivery(String packageName, String authority, IBinder binder,
                                  String identity, String process, long sequence) {
        try {
            synchronized (delivered) {
                if (!Objects.equals(inFlight.get(authority), sequence)) return;
            }
            if (closed || !shouldDeliver(packageName)) return;
            if (!Objects.equals(identity, registry.installationStamp(packageName))) return;
            deliver(packageName, authority, binder);
            if (!shouldDeliver(packageName)) return;
            synchronized (delivered) {
                if (closed || !Objects.equals(inFlight.get(authority), sequence)
                        || !Objects.equals(identity, registry.installationStamp(packageName))) return;
                // Only the first confirmation for an authority is logged, so repeated redeliveries
                // stay quiet.
                boolean first = !delivered.containsKey(authority);
                delivered.put(authority, SystemClock.elapsedRealtime());
                deliveredIdentity.put(authority, identity);
                deliveredProcesses.put(authority, process);
                failedAt.remove(authority);
                failedIdentity.remove(authority);
                failedProcess.remove(authority);
                if (first) ServerLog.info("已核验客户端接管：" + packageName);
            }
        } catch (Throwable error) {
            synchronized (delivered) {
                // 投递已被取代或身份已变时，不记录失败也不告警。
                if (closed || !Objects.equals(inFlight.get(authority), sequence)
                        || !Objects.equals(identity, registry.installationStamp(packageName))) return;
                // Clearing the success state makes the next push treat the authority as never
                // delivered. The failure record then drives the retry throttle.
                delivered.remove(authority);
                deliveredIdentity.remove(authority);
                deliveredProcesses.remove(authority);
                failedAt.put(authority, SystemClock.elapsedRealtime());
                failedIdentity.put(authority, identity);
                failedProcess.put(authority, process);
            }
            ServerLog.warn("客户端接管未确认 " + packageName + "：" + SystemContexts.rootCause(error));
        } finally {
            // remove(key, value) releases only this worker's own reservation and never a newer
            // one.
            synchronized (delivered) {
                if (inFlight.remove(authority, sequence)) inFlightStarted.remove(authority);
            }
        }
    }

    /**
     * Every condition must hold: a non-empty name accepted by the command policy and the
     * environment, not one of two fixed package names, not this package itself, and not a system
     * package.
     */
    private boolean shouldDeliver(String packageName) {
        return packageName != null && !packageName.isEmpty()
                && CommandPolicy.allowsPackage(packageName)
                && !"moe.shizuku.privileged.api".equals(packageName)
                && !"com.rosan.evmefen".equals(packageName)
                && !registry.isOwnPackage(packageName)
                && !registry.isSystem(packageName)
                && environment.acceptsClient(packageName);
    }

    /**
     * Acquires an external provider handle, sends the binder with sendBinder, and reads it back
     * with getBinder. A missing provider, an empty reply or a different binder becomes an
     * IllegalStateException, which completeDelivery records as a failure.
     */
    private void deliver(String packageName, String authority, IBinder binder) throws
            ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (registry.holdsManagerPermission(packageName)) {
            ServerLog.info("客户端持有官方权限，核验是否已切换内置服务：" + packageName);
        }
        Object holder = ProviderBridge.getContentProviderExternal(authority, environment.userId(), authority);
        try {
            Object provider = ProviderBridge.providerOf(holder);
            if (provider == null) throw new IllegalStateException("Provider 不可用：" + authority);
            Bundle sent = new Bundle();
            sent.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(binder));
            ProviderBridge.call(provider, authority, "sendBinder", null, sent);
            Bundle reply = ProviderBridge.call(provider, authority, "getBinder", null, new Bundle());
            if (reply == null) throw new IllegalStateException("Provider 没有返回已接收的 Binder");
            // Without this class loader the reply bundle could not unmarshal the BinderContainer.
            reply.setClassLoader(BinderContainer.class.getClassLoader());
            BinderContainer container = reply.getParcelable("moe.shizuku.privileged.api.intent.extra.BINDER");
            if (container == null || container.binder == null || !binder.equals(container.binder)) {
                throw new IllegalStateException("客户端仍绑定其他服务端，或拒绝了本次投递");
            }
        } finally {
            // The external provider handle is released even when the calls throw.
            ProviderBridge.removeContentProviderExternal(authority);
        }
    }

    /**
     * Maps each package to the text form of its sorted pids. It tries the bridge first and falls
     * back to ActivityManager. Event-observed pids then override as "event:[...]". That prefix
     * never equals a snapshot string, so switching between sources counts as a process change in
     * requiresDelivery.
     */
    private Map<String, String> runningProcesses() {
        Map<String, TreeSet<Integer>> gathered = new HashMap<>();
        Map<String, String> processes = new HashMap<>();
        try {
            List<ActivityManager.RunningAppProcessInfo> running;
            try {
                running = ProviderBridge.runningAppProcesses();
            } catch (Throwable bridged) {
                android.app.ActivityManager manager = (android.app.ActivityManager)
                        registry.context().getSystemService("activity");
                running = manager == null ? null : manager.getRunningAppProcesses();
            }
            if (running != null) {
                for (android.app.ActivityManager.RunningAppProcessInfo process : running) {
                    // Entries without a package list or with a non-positive pid are skipped.
                    if (process.pkgList == null || process.pid <= 0) continue;
                    for (String packageName : process.pkgList) {
                        gathered.computeIfAbsent(packageName, BinderDistributor::newPackageProcessSet)
                                .add(process.pid);
                    }
                }
            }
            for (Map.Entry<String, TreeSet<Integer>> process : gathered.entrySet()) {
                processes.put(process.getKey(), process.getValue().toString());
            }
        } catch (Throwable unavailable) {
            // 系统可能暂时拒绝进程快照；事件路径仍能提供 process。
        }
        for (String packageName : registry.candidates()) {
            String observed = observedProcess(registry.installedUid(packageName));
            if (observed != null) processes.put(packageName, observed);
        }
        return processes;
    }

    /**
     * Returns true if the authority was never confirmed or the identity changed. With an unknown
     * process it returns false. Otherwise it holds back only an unforced call with the same
     * process within the throttle: confirmed at 10000 with now 12000 gives 2000 < 3000, so false;
     * at now 13500 it returns true.
     */
    public static boolean requiresDelivery(Long confirmedAt, String identity, String deliveredIdentity,
                                           String process, String deliveredProcess,
                                           boolean force, long now) {
        if (confirmedAt == null || !Objects.equals(identity, deliveredIdentity)) return true;
        if (process == null) return false;
        return !(!force && process.equals(deliveredProcess) && now - confirmedAt < DELIVERY_THROTTLE_MS);
    }

    public Set<String> deliveredAuthorities() {
        synchronized (delivered) {
            // The caller gets a copy, so it can iterate without holding the lock.
            return new HashSet<>(delivered.keySet());
        }
    }

    /**
     * Combines recorded failures with in-flight deliveries older than FAILURE_AGE_MS, stripped to
     * package names and sorted.
     */
    public List<String> failures() {
        List<String> result;
        synchronized (delivered) {
            result = new ArrayList<>();
            for (String authority : failedAt.keySet()) {
                result.add(authority.substring(0, authority.length() - PROVIDER_SUFFIX.length()));
            }
            for (Map.Entry<String, Long> delivery : inFlightStarted.entrySet()) {
                // 超过 15 秒仍未完成的投递也计为失败。
                if (SystemClock.elapsedRealtime() - delivery.getValue() > FAILURE_AGE_MS) {
                    result.add(delivery.getKey().substring(0, delivery.getKey()
                            .length() - PROVIDER_SUFFIX.length()));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Drops all state for the package, including its in-flight reservation. A running worker's
     * sequence then no longer matches, its outcome is ignored, and the next push delivers anew.
     */
    public synchronized void invalidate(String packageName) {
        String authority = packageName + PROVIDER_SUFFIX;
        synchronized (delivered) {
            inFlight.remove(authority);
            inFlightStarted.remove(authority);
            delivered.remove(authority);
            deliveredIdentity.remove(authority);
            deliveredProcesses.remove(authority);
            failedAt.remove(authority);
            failedIdentity.remove(authority);
            failedProcess.remove(authority);
        }
    }

    static TreeSet<Integer> newUidProcessSet() {
        return new TreeSet<>();
    }

    static TreeSet<Integer> newPackageProcessSet(String ignored) {
        return new TreeSet<>();
    }

    static Thread newDeliveryThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "moonshot-client-delivery");
        // Daemon threads do not keep the process alive after shutdown.
        thread.setDaemon(true);
        return thread;
    }
}
