/*
 * Holds user approvals for client permission grants and risky commands, each under a random id in
 * an insertion-ordered map until one resolution removes it. submitPermission queues a request,
 * hands delivery to the single worker thread and returns at once. awaitCommand delivers on the
 * caller's thread and then blocks on a latch until a resolution or the expiry task releases it.
 * Every outcome (user answer, timeout, session cancel, shutdown, failed delivery) funnels into the
 * private resolveMode, which downgrades modes, persists decisions through the Notifier, updates
 * session state and counters, and dismisses the prompt.
 */
package com.garnolio.guard.privileged;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks and resolves user-mediated authorization and high-risk command approvals. */
final class ApprovalGateway {
    /**
     * Callbacks to the managing side: notify methods report whether the prompt got through,
     * remember methods whether a decision was stored. The defaults return false, so an
     * implementation that skips them reports failure. The gateway calls them outside its lock and
     * catches their exceptions.
     */
    public interface Notifier {
        void dismiss(String id, String reason);

        default boolean rememberCommandDenial(ClientSession session) {
            return false;
        }

        default boolean rememberCommandExemption(ClientSession session) {
            return false;
        }

        boolean notifyCommand(String id, JSONObject payload);

        boolean notifyPermission(String id, JSONObject payload);

        boolean rememberPermission(ClientSession session, boolean granted);
    }

    /** A request awaiting the user's decision. */
    public static final class Pending {
        /**
         * Random prefixed hex id from newId; it is also the key in the pending map.
         */
        final String id;
        final ClientSession session;
        /**
         * Is -1 for commands; resolveBySession matches it for permission requests.
         */
        final int requestCode;
        /**
         * Is null for permission requests; a non-null array makes this a command and creates the
         * latch.
         */
        final String[] args;
        final CommandVerdict.Verdict verdict;
        final String commandLine;
        /**
         * Exists only for commands; resolveMode counts it down once to release awaitCommand.
         */
        final CountDownLatch latch;
        /** Whether the decision may be remembered. */
        boolean rememberAvailable = true;
        /** Resolved decision mode; later writes happen under the owning gateway lock. */
        volatile int mode = MODE_DENY;
        final long createdAt;
        /**
         * A deadline on elapsedRealtime, so wall-clock changes do not move it.
         */
        final long expiresAt;
        /** Set once a command request has been allowed. */
        volatile boolean allowed;

        public Pending(String id, ClientSession session, int requestCode, String[] args,
                CommandVerdict.Verdict verdict, String commandLine, long expires) {
            this.id = id;
            this.session = session;
            this.requestCode = requestCode;
            this.args = args;
            this.verdict = verdict;
            this.commandLine = commandLine;
            expiresAt = expires;
            createdAt = SystemClock.elapsedRealtime();
            latch = args != null ? new CountDownLatch(1) : null;
        }

        /**
         * Is true only strictly before expiresAt; resolveMode refuses any grant once this is
         * false.
         */
        public boolean fresh() {
            return SystemClock.elapsedRealtime() < expiresAt;
        }

        public boolean isCommand() {
            return args != null;
        }
    }

    /** Decision modes. */
    static final int MODE_DENY = 0;
    /**
     * Order matters: resolveMode treats every mode at or above MODE_ONCE as a grant.
     */
    static final int MODE_ONCE = 1;
    static final int MODE_REMEMBER = 2;
    // For commands, also asks to exempt the session from future prompts; treated as MODE_ONCE for
    // permission requests.
    static final int MODE_APPLICATION = 3;
    /**
     * Never reaches the grant check, because the public resolveMode turns it into MODE_DENY first.
     */
    static final int MODE_UNAVAILABLE = 4;

    /**
     * With six attempts and one-second sleeps between them, a notifier that keeps failing costs
     * about five seconds of sleeping. The loop also stops early on close or expiry.
     */
    private static final int DELIVER_ATTEMPTS = 6;
    private static final long DELIVER_RETRY_MS = 1000L;
    /**
     * Drives the expiry task, expiresAt and the timeoutMs sent in payloads.
     */
    private static final long TTL_MILLIS = 30_000L;

    private final Notifier notifier;
    /** Runs expiry tasks and permission delivery. */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
        ApprovalGateway::newApprovalThread);
    /**
     * Puts and removes happen under the gateway lock. Insertion order makes snapshot and
     * resolveBySession see the oldest requests first.
     */
    private final Map<String, Pending> pending = Collections.synchronizedMap(new LinkedHashMap<>());
    private final SecureRandom random = new SecureRandom();
    /**
     * An expired request is counted in expiredCount and again in deniedCount by resolveMode.
     */
    private final AtomicInteger grantedCount = new AtomicInteger();
    private final AtomicInteger deniedCount = new AtomicInteger();
    private final AtomicInteger expiredCount = new AtomicInteger();
    /**
     * Holds the elapsedRealtime of the latest resolution and stays 0 until the first one.
     */
    private final AtomicLong lastDecisionAt = new AtomicLong();
    /**
     * Set under the lock in shutdown; fast-path checks also read it without the lock.
     */
    private volatile boolean closed;

    public ApprovalGateway(Notifier notifier) {
        this.notifier = notifier;
    }

    /** Queues a permission request and returns its id. */
    public String submitPermission(ClientSession session, int requestCode) {
        // Fails before an id or Pending is created.
        if (closed) throw new SecurityException("服务端正在关闭");
        String id = newId("perm");
        // Null args make this a permission request with no latch, a null verdict and an empty
        // command line.
        Pending request = new Pending(id, session, requestCode, null, null, "", expiry());
        synchronized (this) {
            // Re-check under the lock.
            if (closed || !session.alive()) throw new SecurityException("客户端会话已结束");
            // Each session owns at most one unresolved request.
            if (session.pendingApprovalId != null) {
                throw new SecurityException("该客户端已有授权请求正在等待确认");
            }
            pending.put(id, request);
            // Blocks further submissions from this session; resolveMode clears it only while it
            // still names this id.
            session.pendingApprovalId = id;
        }
        // Scheduled before delivery, so a request whose delivery never succeeds still times out.
        timer.schedule(() -> expire(id, "授权确认超时"),
            TTL_MILLIS, TimeUnit.MILLISECONDS);
        JSONObject payload = describe(request);
        put(payload, "kind", "permission");
        put(payload, "requestCode", requestCode);
        try {
            // Runs on the worker thread, so the caller is not held by retries; the result reaches
            // the client later through session.dispatchPermissionResult.
            timer.execute(() -> deliverPermission(request, payload));
        } catch (Throwable failure) {
            // Never leave a request behind if the executor is gone.
            ServerLog.warn("授权请求无法排队：" + SystemContexts.rootCause(failure));
            resolveTransient(id);
            throw new SecurityException("服务端正在关闭");
        }
        return id;
    }

    public int awaitCommand(ClientSession session, String[] argv, CommandVerdict.Verdict verdict) {
        return awaitCommand(session, argv, verdict, true);
    }

    public int awaitCommand(ClientSession session, String[] argv, CommandVerdict.Verdict verdict,
        boolean rememberAvailable) {
        // A closing gateway denies without prompting.
        if (closed) return MODE_DENY;
        String id = newId("cmd");
        String line = CommandVerdict.render(argv);
        Pending request = new Pending(id, session, -1, argv, verdict, line, expiry());
        request.rememberAvailable = rememberAvailable;
        synchronized (this) {
            if (closed || !session.alive()) return MODE_DENY;
            // A session may hold several command requests at once, and pendingApprovalId is left
            // untouched here.
            pending.put(id, request);
        }
        try {
            timer.schedule(() -> expire(id, "命令确认超时"), TTL_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closedExecutor) {
            resolveTransient(id);
            return MODE_DENY;
        }
        JSONObject payload = describe(request);
        put(payload, "kind", "command");
        put(payload, "risk", verdict.kind);
        put(payload, "riskLabel", CommandVerdict.kindLabel(verdict.kind));
        put(payload, "reason", verdict.reason);
        put(payload, "command", line);
        put(payload, "rememberAvailable", rememberAvailable);
        JSONArray commandArguments = new JSONArray();
        // Null arguments become empty strings so the array keeps each argument's position.
        for (String argument : argv) commandArguments.put(argument == null ? "" : argument);
        put(payload, "arguments", commandArguments);
        // Delivery runs on this thread with up to six attempts. On failure the entry stays in the
        // map, so the wait below still ends through the expiry task's denial.
        if (deliver(request, payload, true)) {
            ServerLog.info("等待用户确认命令：" + session.packageName() + " " + line);
        } else {
            ServerLog.warn("管理端不可达，命令审批直接拒绝：" + session.packageName() + " " + line);
        }
        try {
            // Wait slightly past the TTL so the expiry task resolves the request first.
            request.latch.await(TTL_MILLIS + 1_500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted wait must not leave the command pending.
            resolveTransient(id);
        }
        // resolveMode writes this volatile field before counting the latch down, so the value read
        // here is final.
        return request.mode;
    }

    public boolean resolve(String id, boolean allowed) {
        // Returns true only if this call removed the request and so decided it.
        return resolveMode(id, allowed ? MODE_ONCE : MODE_DENY) >= 0;
    }

    /** Resolves the permission request matching uid, pid and request code. */
    public boolean resolveBySession(int uid, int pid, int requestCode, boolean allowed) {
        // Finds the first pending permission request with this uid, pid and request code; command
        // requests are skipped.
        String id = null;
        synchronized (this) {
            for (Pending request : pending.values()) {
                if (!request.isCommand()
                    && request.session.uid == uid
                    && request.session.pid == pid
                    && request.requestCode == requestCode) {
                    id = request.id;
                    break;
                }
            }
        }
        // Lookup and resolution are separate lock sections; if another path resolves in between,
        // resolve returns false.
        return id != null && resolve(id, allowed);
    }

    /** Returns the effective mode, or -1 if no such request is pending. */
    public int resolveMode(String id, int mode) {
        // An unavailable answer denies without counting as the user's explicit answer.
        if (mode == MODE_UNAVAILABLE) return resolveMode(id, MODE_DENY, false);
        return resolveMode(id, mode, true);
    }

    /**
     * Not an explicit user answer, so no permission decision is stored, and the denial policy is
     * told false.
     */
    private void resolveTransient(String id) {
        resolveMode(id, MODE_DENY, false);
    }

    /**
     * Matches sessions by reference and collects ids under the lock.
     */
    public void cancelFor(ClientSession session) {
        ArrayList<String> cancel = new ArrayList<>();
        synchronized (this) {
            for (Pending request : pending.values()) {
                if (request.session == session) cancel.add(request.id);
            }
        }
        // Resolve outside the lock.
        for (String id : cancel) resolveTransient(id);
    }

    /**
     * Setting closed inside the lock lets submissions see it at their re-check. Each resolution
     * then releases command waiters and dispatches denied permission results. Finally shutdownNow
     * drops pending expiry tasks and interrupts any running delivery.
     */
    public void shutdown() {
        ArrayList<String> cancel = new ArrayList<>();
        synchronized (this) {
            closed = true;
            cancel.addAll(pending.keySet());
        }
        // Resolve outside the lock so waiting threads are released.
        for (String id : cancel) resolveTransient(id);
        timer.shutdownNow();
    }

    /** Lists pending requests. */
    public JSONArray snapshot() {
        // Copies the entries under the lock and builds the JSON outside it.
        JSONArray result = new JSONArray();
        ArrayList<Pending> copy;
        synchronized (this) {
            copy = new ArrayList<>(pending.values());
        }
        for (Pending request : copy) {
            JSONObject item = describe(request);
            try {
                item.put("kind", request.isCommand() ? "command" : "permission");
                item.put("command", request.commandLine);
                // Clamps to 0 for a request past its deadline that the expiry task has not yet
                // removed.
                item.put("remainingMs",
                    Math.max(0L, request.expiresAt - SystemClock.elapsedRealtime()));
            } catch (Throwable ignored) {
            }
            result.put(item);
        }
        return result;
    }

    public JSONObject statistics() {
        JSONObject result = new JSONObject();
        try {
            result.put("granted", grantedCount.get());
            result.put("denied", deniedCount.get());
            result.put("expired", expiredCount.get());
            result.put("pending", pending.size());
            result.put("lastDecisionAt", lastDecisionAt.get());
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * expiresAt is on the device's elapsedRealtime clock, not wall time, so receivers should rely
     * on timeoutMs or remainingMs. A put failure leaves a partial payload.
     */
    private JSONObject describe(Pending request) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", request.id);
            payload.put("packageName", request.session.packageName());
            payload.put("name", request.session.identity.label);
            payload.put("manager", request.session.isManager());
            payload.put("uid", request.session.uid);
            payload.put("pid", request.session.pid);
            payload.put("applications", new JSONArray(request.session.identity.packages));
            payload.put("expiresAt", request.expiresAt);
            payload.put("timeoutMs", TTL_MILLIS);
        } catch (Throwable ignored) {
        }
        return payload;
    }

    /**
     * Does nothing if the request was already resolved, which turns an early-answered request's
     * timer into a no-op.
     */
    void expire(String id, String reason) {
        Pending request;
        synchronized (this) {
            request = pending.get(id);
        }
        if (request == null) return;
        expiredCount.incrementAndGet();
        ServerLog.warn("审批超时（" + reason + "）：" + request.session.packageName()
            + (request.commandLine.isEmpty() ? "" : " " + request.commandLine));
        resolveTransient(id);
    }

    /**
     * Returns true on the first successful notify. Example: a notifier that always returns false
     * gets attempts 1 to 6, with sleeps after attempts 1 to 5, then the method returns false. An
     * interrupt restores the flag and stops retrying.
     */
    private boolean deliver(Pending request, JSONObject payload, boolean command) {
        for (int attempt = 1; attempt <= DELIVER_ATTEMPTS && !closed && request.fresh(); attempt++) {
            boolean delivered;
            try {
                delivered = command ? notifier.notifyCommand(request.id, payload)
                    : notifier.notifyPermission(request.id, payload);
            } catch (Throwable failure) {
                ServerLog.warn("审批投递异常：" + SystemContexts.rootCause(failure));
                delivered = false;
            }
            if (delivered) return true;
            // No sleep after the final attempt.
            if (attempt < DELIVER_ATTEMPTS) {
                try {
                    Thread.sleep(DELIVER_RETRY_MS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the worker thread; a failed delivery is resolved as a denial at once, which
     * dispatches a denied result to the session.
     */
    void deliverPermission(Pending request, JSONObject payload) {
        if (deliver(request, payload, false)) {
            ServerLog.info("等待用户确认授权：" + request.session.packageName() + " id=" + request.id);
        } else {
            ServerLog.warn("管理端不可达，授权申请直接拒绝：" + request.session.packageName());
            resolveTransient(request.id);
        }
    }

    /**
     * Removing the entry under the lock claims it; any later caller gets null and -1, so the
     * latch, counters and dismissal fire once per request.
     */
    private int resolveMode(String id, int requestedMode, boolean explicitUserAnswer) {
        Pending request;
        synchronized (this) {
            request = pending.remove(id);
        }
        if (request == null) return -1;
        int mode = requestedMode;
        // Only commands support the application-wide exemption.
        if (!request.isCommand() && mode == MODE_APPLICATION) mode = MODE_ONCE;
        // Example: a command with rememberAvailable false answered MODE_REMEMBER proceeds as
        // MODE_ONCE.
        if (mode == MODE_REMEMBER && !request.rememberAvailable) mode = MODE_ONCE;
        boolean grantedByUser = mode >= MODE_ONCE;
        // Example: a user who allows at 31 s gets grantedByUser true but live false, the
        // expired-session summary, and a MODE_DENY result.
        boolean live = grantedByUser && !closed && request.fresh() && request.session.alive();
        // Asks the policy, given the mode, kind, explicitness, freshness and liveness, whether to
        // store a denial; a storage failure is only logged.
        if (!closed && CommandDenialPolicy.shouldRemember(
            mode, request.isCommand(), explicitUserAnswer, request.fresh(), request.session.alive())) {
            try {
                notifier.rememberCommandDenial(request.session);
            } catch (Throwable failure) {
                ServerLog.warn("应用指令拦截保存失败：" + SystemContexts.rootCause(failure));
            }
        }
        if (live && request.isCommand() && mode == MODE_APPLICATION) {
            try {
                // The exemption grant stands only if storing it succeeded.
                live = notifier.rememberCommandExemption(request.session);
            } catch (Throwable failure) {
                ServerLog.warn("指令免询问保存失败：" + SystemContexts.rootCause(failure));
                live = false;
            }
        }
        // Stores both grants and denials for explicit permission answers; a false result or an
        // exception turns a grant into a denial.
        if (!request.isCommand() && explicitUserAnswer && !closed && request.session.alive()) {
            try {
                if (!notifier.rememberPermission(request.session, live)) {
                    // Do not grant if the decision could not be persisted.
                    live = false;
                }
            } catch (Throwable failure) {
                ServerLog.warn("授权决定保存失败：" + SystemContexts.rootCause(failure));
                live = false;
            }
        }
        String summary;
        if (live) {
            summary = mode == MODE_REMEMBER && request.isCommand() ? "用户开放并记住该指令"
                : "用户允许";
        } else if (grantedByUser) {
            summary = "会话或时限已失效";
        } else {
            summary = "用户拒绝";
        }
        // Is MODE_DENY unless the grant survived every check above.
        int finalMode = live ? mode : MODE_DENY;
        synchronized (this) {
            // Clears the marker only when it names this request, so another request's marker is
            // kept.
            if (request.session.pendingApprovalId != null
                && request.session.pendingApprovalId.equals(id)) {
                request.session.pendingApprovalId = null;
            }
            // Record the effective mode before the latch is released.
            request.mode = finalMode;
            if (live) {
                if (request.isCommand()) request.allowed = true;
                else request.session.allowed = live;
            } else {
                if (!request.isCommand()) request.session.allowed = false;
            }
        }
        // Counters and timestamp are updated outside the lock.
        lastDecisionAt.set(SystemClock.elapsedRealtime());
        if (live) grantedCount.incrementAndGet();
        else deniedCount.incrementAndGet();
        // A command waiter is released; a permission result is sent to the session with the final
        // decision.
        if (request.isCommand()) {
            request.latch.countDown();
        } else if (!request.session.dispatchPermissionResult(request.requestCode, live, false)) {
            ServerLog.warn("授权结果投递失败，会话已失效：" + request.session.packageName());
        }
        ServerLog.info("审批裁决 " + id + " -> " + summary + "（" + request.session.packageName() + "）");
        try {
            // Dismissal failures are ignored so the mode is still returned.
            notifier.dismiss(id, summary);
        } catch (Throwable ignored) {
        }
        return finalMode;
    }

    /**
     * Produces the prefix, a dash and 32 lowercase hex digits from 16 random bytes. Masking with
     * 0xff avoids sign extension, so byte -1 prints as "ff", and Locale.ROOT keeps the digits
     * ASCII.
     */
    private String newId(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder value = new StringBuilder(prefix).append('-');
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }

    private static long expiry() {
        // Uses the same monotonic clock as fresh and snapshot.
        return SystemClock.elapsedRealtime() + TTL_MILLIS;
    }

    /**
     * Swallows any put failure so payload building never throws.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    static Thread newApprovalThread(Runnable task) {
        Thread worker = new Thread(task, "moonshot-approval");
        // A daemon worker does not keep the process alive.
        worker.setDaemon(true);
        return worker;
    }
}
