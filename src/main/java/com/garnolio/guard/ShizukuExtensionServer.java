/*
 * Serves a restricted binder compatible with Shizuku API 13 to cooperating client apps in the
 * host's Android user, and lets them run commands under /system/bin. A client binds through
 * attachApplication, which creates a Session keyed by uid and pid. requestPermission then sends a
 * Pending request to the host Listener, and the host answers through approve, which sets the
 * session's approved flag. newProcess checks each command with CommandPolicy and then blocks it,
 * runs it, or first waits on a CommandPending latch for a one-time host approval. The child runs
 * inside a RemoteProcess whose pump threads copy its output into pipes under a byte cap and kill
 * timers. The session and request maps are guarded by this object's monitor, and host death or
 * close tears all of them down.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 受限扩展（API 13，非官方 Shizuku 服务）。只接受与宿主同一 Android 用户、独立于宿主 UID 的合作客户端，
 * 并拒绝 Binder 代码 1 的远程转发。
 *
 * <p>每次远端调用都会经 {@code caller()} 重新核对调用方包名、UID 与签名；待审批请求 30 秒后自动拒绝，
 * 宿主断开时清理全部会话。
 */
public final class ShizukuExtensionServer extends moe.shizuku.server.IShizukuService.Stub {
    /**
     * The host receives both kinds of approval request, and blocked-command notices, through this
     * interface. It is always invoked on a callbacks pool thread. A thrown exception denies a
     * pending permission or command request, but a failed blocked-command notice is only logged.
     */
    public interface Listener {
        // 把授权或指令审批请求转交宿主
        void onRequest(String requestId, String details) throws RemoteException;
    }
    /**
     * When passed as the only entry of the allowed array, this switches on the mode that accepts
     * any cooperative client. In that mode each package's signature is recorded the first time it
     * is verified, not at construction.
     */
    static final String GLOBAL_COOPERATIVE_SCOPE = "moonshot:all-cooperative-clients";

    /**
     * MAX_SELECTED caps the allowed array. MAX_SESSIONS caps live attachments. MAX_PROCESSES caps
     * live processes across all sessions and outstanding command approvals; each session may hold
     * MAX_PROCESSES / 4 = 2 processes. MAX_OUTPUT is the combined stdout plus stderr byte budget
     * of one process.
     */
    private static final int MAX_SELECTED = 32, MAX_SESSIONS = 16, MAX_PROCESSES = 8, MAX_OUTPUT = 64 * 1024;
    /**
     * APPROVAL_MS is the lifetime of both permission and command approval requests. PROCESS_MS is
     * the delay before a started process is first force-killed, and it also caps the waits a
     * client can ask for.
     */
    private static final long APPROVAL_MS = 30_000L, PROCESS_MS = 10_000L;
    private final Context context;
    private final IBinder hostLife;
    private final Listener listener;
    /**
     * Maps each allowed package to its joined signature digest, as built by signature(). It is
     * empty in global scope mode.
     */
    private final Map<String, String> selected;
    private final boolean globalCooperativeScope;
    /**
     * Trust-on-first-use signature digests for global scope mode. It is a concurrent map because
     * verifyIdentity writes it outside the monitor.
     */
    private final Map<String, String> globalIdentities = new ConcurrentHashMap<>();
    /**
     * Attached clients, keyed by "uid:pid". This map and the two request maps below are read and
     * changed only while holding this object's monitor.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pending> requests = new HashMap<>();
    private final Map<String, CommandPending> commandRequests = new HashMap<>();
    /**
     * Single thread that runs approval expiry tasks and process kill tasks. Because close() shuts
     * it down, pending expiries are dropped at that point.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Outgoing binder calls to the host and to clients run here, so they never run while the
     * monitor is held or on the incoming binder thread. There are at most 2 threads and 32 queued
     * tasks, and the AbortPolicy throws when full; each caller treats that throw as a denial or
     * removes the session.
     */
    private final ThreadPoolExecutor callbacks = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Pump pool with no queue: once all MAX_PROCESSES * 2 = 16 threads are busy, execute throws.
     * That throw reaches newProcess through startPumps, which closes the new process.
     */
    private final ThreadPoolExecutor pumps = new ThreadPoolExecutor(0, MAX_PROCESSES * 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Live processes across all sessions. newProcess reserves a slot under the monitor before
     * starting a child, and RemoteProcess.close or the failure path in newProcess gives it back.
     */
    private final AtomicInteger processCount = new AtomicInteger();
    /**
     * Counts commands refused by policy or by the host.
     */
    private final AtomicInteger blockedCommands = new AtomicInteger();
    /**
     * Elapsed-realtime instant before which no further blocked-command notice is sent to the host.
     */
    private final AtomicLong nextBlockedNotice = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /**
     * Snapshot taken once at construction. Packages installed later are not in it.
     */
    private final Set<String> protectedPackages;
    private final int hostUid;
    /**
     * Host death closes the whole server.
     */
    private final DeathRecipient hostDied = new DeathRecipient() {
        @Override public void binderDied() { close(); }
    };
    /**
     * Volatile so the checks in active() and in the notify paths, which run outside the monitor,
     * see a close at once.
     */
    private volatile boolean closed;

    /**
     * The constructor validates the configuration, records each allowed client's signature, builds
     * the protected set, and then ties its own lifetime to hostLife. NameNotFoundException
     * propagates for an allowed package that is not installed.
     */
    public ShizukuExtensionServer(Context context, IBinder hostLife, Listener listener, String[] allowed)
            throws PackageManager.NameNotFoundException, RemoteException {
        if (context == null || hostLife == null || listener == null || allowed == null || allowed.length > MAX_SELECTED) {
            throw new IllegalArgumentException("扩展服务配置无效");
        }
        this.context = context;
        this.hostLife = hostLife;
        this.listener = listener;
        // The host's own UID is the reference for the same-user and distinct-UID checks, and the
        // only caller accepted by approve().
        hostUid = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.MATCH_DISABLED_COMPONENTS).uid;
        // 唯一的特殊作用域值表示接受任意合作客户端，签名在首次见到时记录
        globalCooperativeScope = allowed.length == 1 && GLOBAL_COOPERATIVE_SCOPE.equals(allowed[0]);
        Map<String, String> values = new HashMap<>();
        for (String packageName : allowed) {
            // In global mode the single marker entry is not a package, so none of the per-package
            // checks run.
            if (globalCooperativeScope) break;
            if (!CommandPolicy.isValidPackageName(packageName) || packageName.equals(context.getPackageName())) {
                throw new SecurityException("合作客户端包名无效");
            }
            int uid = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS).uid;
            // uid / 100000 is the Android user id. For example, uid 1010123 is user 10, so it is
            // rejected while the host is uid 10123 in user 0.
            if (uid / 100000 != hostUid / 100000 || uid == hostUid) {
                throw new SecurityException("合作客户端必须属于当前用户且独立于宿主 UID");
            }
            // The digest recorded here is what verifyIdentity compares against on every later
            // call, so a reinstall with another key is refused.
            values.put(packageName, signature(packageName));
        }
        selected = Collections.unmodifiableMap(values);
        protectedPackages = buildProtectedPackages();
        try {
            // The link is made first and liveness checked second, so a host that died before the
            // link still fails construction. On any failure close() runs and the error is
            // rethrown.
            hostLife.linkToDeath(hostDied, 0);
            if (!hostLife.isBinderAlive()) throw new RemoteException("宿主已断开");
        } catch (Exception error) { close(); throw error; }
    }

    /**
     * Called at the start of most entry points. It fails once close() has run or the host binder
     * is gone, even before hostDied has fired.
     */
    private void active() { if (closed || !hostLife.isBinderAlive()) throw new SecurityException("扩展授权会话已关闭"); }
    /**
     * For example, uid 10123 and pid 4567 give "10123:4567".
     */
    private static String key(int uid, int pid) { return uid + ":" + pid; }
    private SecurityException unsupported() { return new SecurityException("受限扩展不提供此操作"); }
    /**
     * Idempotent through session.closed, and called with the monitor held. The session is marked
     * closed and unapproved first, so concurrent newProcess and validate checks fail. The
     * two-argument remove leaves a replacement session under the same key in place. Finishing its
     * command requests with false releases any thread waiting in awaitCommandApproval. Processes
     * are iterated over a copy because close() removes each one from the set.
     */
    private synchronized void removeSession(Session session) {
        if (session.closed) return;
        session.closed = true; session.approved = false; sessions.remove(key(session.uid, session.pid), session);
        Pending pending = session.pendingRequest;
        if (pending != null) { requests.remove(pending.requestId); session.pendingRequest = null; }
        for (CommandPending command : new ArrayList<>(commandRequests.values())) if (command.session == session) finishCommand(command, false);
        session.binder.unlinkToDeath(session.deathRecipient, 0);
        for (RemoteProcess process : new ArrayList<RemoteProcess>(session.processes)) process.close();
    }
    /**
     * Idempotent. It removes every session, which denies their requests and closes their
     * processes, and then stops all executors. Nothing restarts them, so an instance cannot be
     * reused after close().
     */
    public synchronized void close() {
        if (closed) return;
        closed = true; hostLife.unlinkToDeath(hostDied, 0);
        for (Session session : new ArrayList<>(sessions.values())) removeSession(session);
        // Command requests belong to sessions and were mostly finished above; this catches any
        // that remain.
        requests.clear(); for (CommandPending command : new ArrayList<>(commandRequests.values())) finishCommand(command, false);
        timer.shutdownNow(); pumps.shutdownNow(); callbacks.shutdownNow();
    }
    /**
     * Only the host UID may answer. The id is looked up in both request maps, and the command map
     * is checked first. An approval is granted only after the client's uid, package and signature
     * are verified again at this moment; if that check fails, the request is denied and false is
     * returned. Otherwise the result of finish or finishCommand is returned.
     */
    public boolean approve(String requestId, boolean allowed) {
        if (Binder.getCallingUid() != hostUid) throw new SecurityException("只有宿主可以确认客户端授权");
        Pending pending; CommandPending command;
        synchronized (this) { active(); pending = requests.get(requestId); command = commandRequests.get(requestId); }
        if (command != null) {
            if (allowed) {
                try { verifyIdentity(command.session.uid, command.session.packageName); }
                catch (SecurityException error) { finishCommand(command, false); return false; }
            }
            return finishCommand(command, allowed);
        }
        if (pending == null) return false;
        if (allowed) {
            try { verifyIdentity(pending.session.uid, pending.session.packageName); }
            catch (SecurityException error) { finish(pending, false); return false; }
        }
        return finish(pending, allowed);
    }
    /**
     * Builds an identity string from the lowercase hex SHA-256 of each signer certificate, sorted
     * and joined with ":". Sorting makes the result independent of the order the platform returns
     * signers in. For example, digests a1… and 0f… give "0f…:a1…". API 28 and later use
     * signingInfo's APK content signers. Checked exceptions such as NameNotFoundException leave
     * unchanged through sneakyThrow.
     */
    private String signature(String packageName) {
        try {
            PackageManager manager = context.getPackageManager(); Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) throw new SecurityException("无法确认客户端签名");
                signatures = info.signingInfo.getApkContentsSigners();
            } else { signatures = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures; }
            if (signatures == null || signatures.length == 0) throw new SecurityException("客户端缺少签名");
            List<String> values = new ArrayList<>();
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder builder = new StringBuilder();
                // Masking with 0xff keeps negative bytes two digits wide: byte -1 prints as "ff",
                // not a sign-extended value.
                for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                values.add(builder.toString());
            }
            Collections.sort(values); return String.join(":", values);
        } catch (Throwable error) { throw sneakyThrow(error); }
    }
    // 原样抛出受检异常，由调用方统一处理
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T { throw (T) error; }
    /**
     * The protected set holds every system or updated-system app, plus allowlist entries marked
     * permanent or verified. If loading fails, the error is logged and whatever was collected so
     * far is kept.
     */
    private Set<String> buildProtectedPackages() {
        Set<String> values = new HashSet<>();
        try {
            for (ApplicationInfo application : context.getPackageManager().getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)) {
                if ((application.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) values.add(application.packageName);
            }
            JSONArray rules = ScriptAllowlist.listEntries(context);
            for (int i = 0; i < rules.length(); i++) {
                JSONObject item = rules.optJSONObject(i);
                if (item != null && (item.optBoolean("permanent") || item.optBoolean("verified"))) values.add(item.optString("packageName", ""));
            }
        } catch (Exception error) { AppLog.log("WARN", "shizukuRules", "受保护包集合加载失败：" + error.getMessage()); }
        // Allowlist entries without a packageName add optString's default value; this drops it.
        values.remove("");
        return Collections.unmodifiableSet(values);
    }
    /**
     * Checks that uid is an app UID, since 10000 is the first application UID. The uid must also
     * be in the host's user, differ from the host, and belong to a valid, in-scope package that is
     * not a root manager. It must map to exactly that one package, so shared-UID apps are
     * rejected. The package must be non-system and its signature must match the recorded one. The
     * calling identity is cleared so PackageManager answers for this process. The returned list is
     * sorted and has one element.
     */
    private List<String> verifyIdentity(int uid, String packageName) {
        active();
        long identity = Binder.clearCallingIdentity();
        try {
            if (uid < 10000 || uid / 100000 != hostUid / 100000 || uid == hostUid
                    || !CommandPolicy.isValidPackageName(packageName) || BasePackages.isRootManager(packageName)
                    || !(globalCooperativeScope || selected.containsKey(packageName))) {
                throw new SecurityException("客户端未纳入扩展授权范围");
            }
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length != 1 || !packageName.equals(packages[0])) throw new SecurityException("客户端包名与调用者不一致");
            List<String> values = new ArrayList<>(Arrays.asList(packages)); Collections.sort(values);
            for (String item : values) {
                String expected = selected.get(item); ApplicationInfo application = context.getPackageManager().getApplicationInfo(item, PackageManager.MATCH_DISABLED_COMPONENTS);
                String actual = signature(item); if (globalCooperativeScope) {
                    // putIfAbsent returns the existing digest, or null when this call recorded the
                    // first one. In the null case, the digest just computed is compared with
                    // itself.
                    expected = globalIdentities.putIfAbsent(item, actual);
                    if (expected == null) expected = actual;
                }
                if (expected == null || application.uid != uid
                        || (application.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                        || !expected.equals(actual)) {
                    throw new SecurityException("客户端身份或签名发生变化");
                }
            }
            return values;
        } catch (SecurityException error) { throw error; }
        catch (Exception error) { throw new SecurityException("无法确认客户端身份", error); }
        finally { Binder.restoreCallingIdentity(identity); }
    }
    /**
     * Identifies the client by the binder calling uid and pid, not by anything it sends. The
     * session lookup runs under the monitor, while the PackageManager checks run outside it. Pass
     * approved = true for operations that need a granted permission.
     */
    private Session caller(boolean approved) {
        int uid = Binder.getCallingUid(), pid = Binder.getCallingPid(); Session session;
        synchronized (this) { active(); session = sessions.get(key(uid, pid)); }
        if (session == null || session.closed || !session.binder.isBinderAlive()) throw new SecurityException("客户端未绑定授权会话");
        verifyIdentity(uid, session.packageName); if (approved && !session.approved) throw new SecurityException("客户端授权尚未通过确认");
        return session;
    }
    /**
     * Reads this process's SELinux label from procfs and strips NUL bytes and whitespace. Any
     * error gives an empty string.
     */
    private static String securityContext() { try (FileInputStream input = new FileInputStream("/proc/self/attr/current")) { return new String(kotlin.io.ByteStreamsKt.readBytes(input), StandardCharsets.UTF_8).replace("\0", "").trim(); } catch (Exception error) { return ""; } }

    /**
     * exit and the other members that throw unsupported() are refused for every caller, with no
     * session check.
     */
    @Override public void exit() { throw unsupported(); }
    /**
     * Always reports -1, the PackageManager denied value, after checking that the caller has a
     * session.
     */
    @Override public int checkPermission(String permission) { caller(false); return -1; }
    /**
     * Allows one outstanding request per session. The request id is 64 hex characters drawn from
     * 32 random bytes, and a timer denies the request after APPROVAL_MS. The host is told through
     * the callbacks pool. A failure while building the JSON, or a rejected task, denies the
     * request at once.
     */
    @Override public void requestPermission(int requestCode) {
        Session session = caller(false); Pending pending; String requestId; long expiresAt;
        synchronized (this) {
            active(); if (session.pendingRequest != null) throw new SecurityException("已有授权请求正在等待确认");
            byte[] bytes = new byte[32]; random.nextBytes(bytes); StringBuilder builder = new StringBuilder(); for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            requestId = builder.toString(); expiresAt = SystemClock.elapsedRealtime() + APPROVAL_MS;
            pending = new Pending(requestId, session, requestCode, expiresAt); session.pendingRequest = pending; requests.put(requestId, pending);
            // If the host has already answered, finish sees the request missing from the map and
            // does nothing.
            timer.schedule(new Runnable() { @Override public void run() { finish(pending, false); } }, APPROVAL_MS, TimeUnit.MILLISECONDS);
        }
        try {
            JSONObject details = new JSONObject().put("requestId", requestId)
                    .put("packageName", session.packageName).put("name", applicationName(session.packageName))
                    .put("uid", session.uid).put("pid", session.pid)
                    .put("requestCode", requestCode).put("packages", new JSONArray(session.packages))
                    .put("expiresAt", expiresAt).put("scope", "command_gated_process");
            JSONArray applications = new JSONArray();
            // session.packages is a raw List, so a cast is needed to iterate it as String.
            for (String packageName : (List<String>) session.packages) {
                applications.put(new JSONObject().put("packageName", packageName)
                        .put("name", applicationName(packageName)));
            }
            details.put("applications", applications);
            callbacks.execute(new Runnable() { @Override public void run() { notifyPermissionRequest(pending, details); } });
        } catch (Exception error) { finish(pending, false); }
    }
    /**
     * Skips the host call if the request was already resolved or the server closed while the task
     * was queued. If the listener throws, the request is denied.
     */
    private void notifyPermissionRequest(Pending pending, JSONObject details) {
        try {
            synchronized (this) { if (requests.get(pending.requestId) != pending || closed) return; }
            listener.onRequest(pending.requestId, details.toString());
        } catch (Exception error) { finish(pending, false); }
    }
    /**
     * Removing the entry from requests is the once-only gate, so of the host, the timer and an
     * error path, only the first to arrive has an effect. A grant also needs both binders alive,
     * the same session still mapped, and the expiry not yet reached. session.approved is
     * overwritten either way, so a denial revokes an earlier approval. A rejected reply task
     * removes the session. It returns true whenever this call resolved the request.
     */
    private boolean finish(Pending pending, boolean allowed) {
        Session session = pending.session;
        boolean granted;
        synchronized (this) {
            if (requests.remove(pending.requestId) != pending) return false; if (session.pendingRequest == pending) session.pendingRequest = null;
            granted = allowed && !closed && !session.closed && hostLife.isBinderAlive() && session.binder.isBinderAlive()
                    && sessions.get(key(session.uid, session.pid)) == session && SystemClock.elapsedRealtime() < pending.expiresAt; session.approved = granted;
        }
        try { callbacks.execute(new Runnable() { @Override public void run() { sendPermissionReply(granted, session, pending); } }); return true; }
        catch (RuntimeException error) { synchronized (this) { removeSession(session); } return true; }
    }
    /**
     * Same pattern as notifyPermissionRequest, for one-time command approvals.
     */
    private void notifyCommandRequest(CommandPending pending, JSONObject details) {
        try {
            synchronized (this) { if (commandRequests.get(pending.requestId) != pending || closed) return; }
            listener.onRequest(pending.requestId, details.toString());
        } catch (Exception error) { finishCommand(pending, false); }
    }
    /**
     * Once-only through removal from commandRequests. The effective result is stored before the
     * latch is counted down, so the thread waiting in awaitCommandApproval sees it. It returns
     * false if another path got there first.
     */
    private boolean finishCommand(CommandPending pending, boolean allowed) {
        synchronized (this) {
            if (commandRequests.remove(pending.requestId) != pending) return false;
            allowed = allowed && !closed && !pending.session.closed && hostLife.isBinderAlive()
                    && sessions.get(key(pending.session.uid, pending.session.pid)) == pending.session
                    && SystemClock.elapsedRealtime() < pending.expiresAt;
            pending.approved = allowed; pending.latch.countDown();
        }
        return allowed;
    }
    /**
     * Blocks the client's newProcess binder thread until the host answers or the request expires.
     * At most MAX_PROCESSES command approvals may be outstanding. The request id is 32 hex
     * characters drawn from 16 random bytes. The command is copied, so the text the host sees
     * cannot change later.
     */
    private boolean awaitCommandApproval(Session session, String[] command, CommandPolicy.Result risk) {
        if (session.closed || closed || !hostLife.isBinderAlive()) return false;
        CommandPending pending;
        synchronized (this) {
            if (commandRequests.size() >= MAX_PROCESSES) return false;
            byte[] bytes = new byte[16]; random.nextBytes(bytes); StringBuilder builder = new StringBuilder(32);
            for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            pending = new CommandPending(builder.toString(), session, command.clone(),
                    SystemClock.elapsedRealtime() + APPROVAL_MS);
            commandRequests.put(pending.requestId, pending);
            timer.schedule(new Runnable() { @Override public void run() { finishCommand(pending, false); } },
                    APPROVAL_MS, TimeUnit.MILLISECONDS);
        }
        try {
            JSONObject details = new JSONObject().put("requestId", pending.requestId).put("kind", "command")
                    .put("scope", "command").put("packageName", session.packageName)
                    .put("name", applicationName(session.packageName)).put("uid", session.uid)
                    .put("pid", session.pid).put("riskKind", risk.category).put("reason", risk.message)
                    .put("command", new JSONArray(Arrays.asList(pending.command)))
                    .put("commandText", commandText(pending.command)).put("expiresAt", pending.expiresAt)
                    .put("oneTime", true);
            callbacks.execute(new Runnable() { @Override public void run() { notifyCommandRequest(pending, details); } });
        } catch (Exception error) { finishCommand(pending, false); }
        // The latch timeout is a second longer than the expiry timer, so the timer normally
        // resolves the request first. If the latch times out anyway, approved is still false.
        try { pending.latch.await(APPROVAL_MS + 1000L, TimeUnit.MILLISECONDS); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); finishCommand(pending, false); }
        return pending.approved;
    }
    /**
     * Every grant is marked one-time. If the client's callback fails, its session is dropped.
     */
    private void sendPermissionReply(boolean allowed, Session session, Pending pending) {
        try { Bundle reply = new Bundle(); reply.putBoolean("shizuku:request-permission-reply-allowed", allowed); reply.putBoolean("shizuku:request-permission-reply-is-onetime", true); session.callback.dispatchRequestPermissionResult(pending.requestCode, reply); }
        catch (Exception error) { synchronized (this) { removeSession(session); } }
    }
    /**
     * Reports the session's current approval, which finish sets and removeSession clears.
     */
    @Override public boolean checkSelfPermission() { return caller(false).approved; }
    @Override public boolean shouldShowRequestPermissionRationale() { caller(false); return false; }
    @Override public void dispatchPackageChanged(Intent intent) { throw unsupported(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw unsupported(); }
    @Override public void setSystemProperty(String name, String value) { throw unsupported(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw unsupported(); }
    @Override public boolean isHidden(int uid) { throw unsupported(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw unsupported(); }
    @Override public void attachUserService(IBinder binder, Bundle args) { throw unsupported(); }
    @Override public int addUserService(moe.shizuku.server.IShizukuServiceConnection connection, Bundle args) { throw unsupported(); }
    @Override public int removeUserService(moe.shizuku.server.IShizukuServiceConnection connection, Bundle args) { throw unsupported(); }
    @Override public void dispatchPermissionConfirmationResult(int requestCode, int uid, int code, Bundle result) { throw unsupported(); }

    /**
     * Every other transaction code goes to the generated stub, which dispatches to the methods of
     * this class.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // 代码 1 是远程 Binder 转发入口，受限扩展一律拒绝
        if (code == FIRST_CALL_TRANSACTION) throw new SecurityException("扩展服务拒绝远程 Binder 转发");
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Binds a session to the calling uid and pid. The caller must pass a package name and API
     * version 13, and its identity is verified before the monitor is taken. An earlier session for
     * the same uid:pid is replaced, and the MAX_SESSIONS limit is checked only after that
     * replacement. The attach reply is sent from the callbacks pool; if that pool rejects the
     * task, the session is removed and the call fails.
     */
    @Override
    public void attachApplication(moe.shizuku.server.IShizukuApplication callback, Bundle args) throws RemoteException {
        int uid = Binder.getCallingUid(), pid = Binder.getCallingPid();
        if (callback == null || args == null || pid <= 0) throw new SecurityException("客户端绑定参数无效");
        String packageName = args.getString("shizuku:attach-package-name"); int version = args.getInt("shizuku:attach-api-version", -1);
        if (version != 13) throw new SecurityException("受限扩展仅兼容 API 13 客户端");
        List<String> packages = verifyIdentity(uid, packageName); Session session = new Session(uid, pid, packageName, packages, callback);
        synchronized (this) {
            active(); Session replaced = sessions.get(key(uid, pid)); if (replaced != null) removeSession(replaced);
            if (sessions.size() >= MAX_SESSIONS) throw new SecurityException("扩展会话数量已达上限");
            // Liveness is checked after linking, so a client that died in between is refused
            // instead of leaving a session nobody will remove.
            session.binder.linkToDeath(session.deathRecipient, 0); if (!session.binder.isBinderAlive()) { session.binder.unlinkToDeath(session.deathRecipient, 0); throw new SecurityException("客户端已断开"); }
            sessions.put(key(uid, pid), session);
        }
        try { callbacks.execute(new Runnable() { @Override public void run() { sendAttachReply(session); } }); }
        catch (RuntimeException error) { synchronized (this) { removeSession(session); } throw new SecurityException("授权回调通道繁忙", error); }
    }
    /**
     * Always reports permission as not granted at attach. The client must call requestPermission
     * afterwards. If the session or the server closed while the task was queued, no reply is sent,
     * and a failed callback removes the session.
     */
    private void sendAttachReply(Session session) {
        try { Bundle reply = new Bundle(); reply.putInt("shizuku:attach-reply-version", 13); reply.putInt("shizuku:attach-reply-patch-version", 0); reply.putInt("shizuku:attach-reply-uid", android.os.Process.myUid()); reply.putString("shizuku:attach-reply-secontext", securityContext()); reply.putBoolean("shizuku:attach-reply-permission-granted", false); reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false); reply.putString("moonshot:service-kind", "cooperative-command-gated-extension"); reply.putBoolean("moonshot:official-service", false); synchronized (this) { if (session.closed || closed) return; } session.callback.bindApplication(reply); }
        catch (Exception error) { synchronized (this) { removeSession(session); } }
    }
    /**
     * These getters answer only callers that hold a session; approval is not required.
     */
    @Override public int getVersion() { caller(false); return 13; }
    @Override public int getUid() { caller(false); return android.os.Process.myUid(); }
    @Override public String getSELinuxContext() { caller(false); return securityContext(); }
    /**
     * The calling identity is cleared so the label lookup runs as this process.
     * NameNotFoundException propagates to the JSON builders, which treat it as a failed request.
     */
    private String applicationName(String packageName) throws PackageManager.NameNotFoundException {
        long identity = Binder.clearCallingIdentity();
        try { return String.valueOf(context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0))); }
        finally { Binder.restoreCallingIdentity(identity); }
    }
    /**
     * Used only for NEED_CONFIRM commands. Index 2 must be "--user" and index 3 the caller's user
     * id, with the target at or after index 4. For example,
     * ["pm","disable-user","--user","10","com.example.app"] passes for a user 10 caller. The
     * target must be unprotected, not the host, a single-package UID in that user and non-system.
     * The target's signature digest is returned so a change during approval can be detected.
     */
    private String validateTarget(Session session, String[] command) {
        long identity = Binder.clearCallingIdentity();
        try {
            if (command.length < 5 || !"--user".equals(command[2]) || !String.valueOf(session.uid / 100000).equals(command[3])) {
                throw new SecurityException("变更指令只能作用于当前 Android 用户");
            }
            String targetPackage = CommandPolicy.extractTargetPackage(command);
            if (targetPackage == null || protectedPackages.contains(targetPackage)
                    || BasePackages.isRootManager(targetPackage) || targetPackage.equals(context.getPackageName())) {
                throw new SecurityException("目标应用受到保护");
            }
            ApplicationInfo application = context.getPackageManager().getApplicationInfo(targetPackage, PackageManager.MATCH_DISABLED_COMPONENTS);
            String[] owners = context.getPackageManager().getPackagesForUid(application.uid);
            if (application.uid / 100000 != session.uid / 100000 || application.uid == hostUid || owners == null
                    || owners.length != 1 || (application.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                throw new SecurityException("无法核实单个非系统目标应用");
            }
            return signature(targetPackage);
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            throw new SecurityException("无法核实目标应用", error);
        } finally { Binder.restoreCallingIdentity(identity); }
    }
    /**
     * Rules are applied in order: an approved session, no custom environment or directory, the
     * policy decision, a target check and host approval where needed, then user-id checks, and
     * finally the process limits. The arguments are cloned once and only the clone is checked and
     * run, so the client's array cannot change between check and use.
     */
    @Override
    public moe.shizuku.server.IRemoteProcess newProcess(String[] command, String[] environment, String directory) {
        Session session = caller(true); if (command == null || environment != null || directory != null) throw new SecurityException("受限进程不接受自定义环境或目录");
        String[] arguments = command.clone();
        CommandPolicy.Result risk = CommandPolicy.evaluate(arguments, context.getPackageName(), protectedPackages);
        if (risk.decision == CommandPolicy.Decision.BLOCK) { blockedCommands.incrementAndGet(); AppLog.log("WARN", "shizukuCommand", "已拦截扩展指令（" + risk.category + "），来源 " + session.packageName); notifyBlockedCommand(session, arguments, risk); throw new SecurityException("已拦截扩展命令（" + risk.category + "）：" + risk.message); }
        String executable = arguments[0].startsWith("/system/bin/") ? arguments[0].substring("/system/bin/".length()) : arguments[0]; arguments[0] = executable;
        String approvedIdentity = risk.decision == CommandPolicy.Decision.NEED_CONFIRM
                ? validateTarget(session, arguments) : null;
        if (risk.decision == CommandPolicy.Decision.NEED_CONFIRM && !awaitCommandApproval(session, arguments, risk)) {
            blockedCommands.incrementAndGet(); AppLog.log("WARN", "shizukuCommand",
                    "未获宿主一次性批准，已拒绝扩展指令，来源 " + session.packageName);
            throw new SecurityException("宿主未批准本次扩展命令");
        }
        // Running validateTarget again after the wait means a target reinstalled or re-signed
        // while the host was deciding is refused.
        if (approvedIdentity != null && !approvedIdentity.equals(validateTarget(session, arguments))) {
            throw new SecurityException("审批期间目标身份已变化");
        }
        // For settings, the third argument must be the caller's user id string.
        if ("settings".equals(executable) && !String.valueOf(session.uid / 100000).equals(arguments[2])) throw new SecurityException("不允许查询其他 Android 用户");
        // Every "--user" must be followed by the caller's user id, so a trailing "--user" is
        // refused. For example, a user 10 caller with "--user 0" is rejected.
        for (int i = 1; i < arguments.length; i++) if ("--user".equals(arguments[i]) && (i + 1 >= arguments.length || !String.valueOf(session.uid / 100000).equals(arguments[i + 1]))) throw new SecurityException("指令只能作用于当前 Android 用户");
        arguments[0] = "/system/bin/" + executable;
        synchronized (this) {
            // A slot is reserved under the monitor before the child starts, so concurrent calls
            // cannot exceed 2 processes per session or 8 in total.
            active(); if (session.closed || !session.approved || session.processes.size() >= MAX_PROCESSES / 4 || processCount.get() >= MAX_PROCESSES) throw new SecurityException("进程会话不可用或数量已达上限");
            processCount.incrementAndGet();
        }
        long identity = Binder.clearCallingIdentity(); Process process = null; RemoteProcess remote = null;
        try {
            // The child runs as this process, with the calling identity cleared, the working
            // directory set to "/", and PATH=/system/bin as its only environment variable.
            ProcessBuilder builder = new ProcessBuilder(arguments); builder.directory(new File("/")); builder.environment().clear(); builder.environment().put("PATH", "/system/bin"); process = builder.start(); remote = new RemoteProcess(session, process);
            // Approval may be revoked while the child starts, so it is checked again before the
            // handle is handed out.
            synchronized (this) { active(); if (session.closed || !session.approved) throw new SecurityException("客户端授权已失效"); session.processes.add(remote); }
            remote.startPumps(); return remote;
        } catch (Exception error) { if (remote == null) { processCount.decrementAndGet(); if (process != null) process.destroyForcibly(); } else remote.close(); throw new SecurityException("无法创建受限进程", error); }
        finally { Binder.restoreCallingIdentity(identity); }
    }
    /**
     * Throttled through compare-and-set to one notice every 2 seconds; concurrent callers that
     * lose the race send nothing. For example, with now = 5000 and next = 0 the stored value
     * becomes 7000, and a block at 6000 returns early. The notice id is not stored in
     * commandRequests, so approve finds no entry for it.
     */
    private void notifyBlockedCommand(Session session, String[] command, CommandPolicy.Result risk) {
        long now = SystemClock.elapsedRealtime(), next = nextBlockedNotice.get();
        if (now < next || !nextBlockedNotice.compareAndSet(next, now + 2_000L)) return;
        try {
            byte[] bytes = new byte[16]; random.nextBytes(bytes); StringBuilder requestId = new StringBuilder(32); StringBuilder text = new StringBuilder();
            for (byte value : bytes) requestId.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // The command text is capped at 2048 characters. It stops once the cap is reached, and
            // each argument is cut to the space that remains.
            for (String item : command) { if (text.length() >= 2048) break; if (text.length() > 0) text.append(' '); if (item != null) text.append(item, 0, Math.min(item.length(), 2048 - text.length())); }
            JSONObject details = new JSONObject().put("requestId", requestId.toString()).put("kind", "command").put("scope", "command")
                    .put("packageName", session.packageName).put("name", applicationName(session.packageName))
                    .put("uid", session.uid).put("pid", session.pid).put("riskKind", risk.category).put("reason", risk.message)
                    .put("commandText", text.toString()).put("blocked", true)
                    .put("allowOnceAvailable", false).put("oneTime", true).put("expiresAt", now + APPROVAL_MS);
            callbacks.execute(new Runnable() { @Override public void run() { notifyBlockedCommandRequest(session, requestId, details); } });
        } catch (Exception error) { AppLog.log("WARN", "shizukuCommandNotice", String.valueOf(error.getMessage())); }
    }
    /**
     * Reads the volatile flags without the monitor. A failed host call is only logged, since there
     * is no request to deny.
     */
    private void notifyBlockedCommandRequest(Session session, StringBuilder requestId, JSONObject details) {
        try { if (!closed && !session.closed) listener.onRequest(requestId.toString(), details.toString()); }
        catch (Exception error) { AppLog.log("WARN", "shizukuCommandNotice", String.valueOf(error.getMessage())); }
    }
    /**
     * Builds a display form for the host. Arguments containing a space are wrapped in quotes, with
     * inner quotes escaped; for example, a b"c becomes "a b\"c".
     */
    private static String commandText(String[] command) {
        StringBuilder text = new StringBuilder();
        for (String argument : command) {
            if (text.length() > 0) text.append(' ');
            text.append(argument.indexOf(' ') >= 0 ? "\"" + argument.replace("\"", "\\\"") + "\"" : argument);
        }
        return text.toString();
    }
    /**
     * Errors while closing are ignored, so teardown can continue through the remaining
     * descriptors.
     */
    private static void closeOne(ParcelFileDescriptor value) { if (value != null) try { value.close(); } catch (IOException error) {} }
    private static void closePair(ParcelFileDescriptor[] value) { if (value != null) for (ParcelFileDescriptor item : value) closeOne(item); }
    /**
     * One attached client, identified by uid and pid. Its death recipient removes it. approved and
     * closed are volatile because they are read outside the monitor. pendingRequest is changed
     * only under the monitor. processes is a concurrent set because RemoteProcess.close removes
     * from it without the monitor.
     */
    public final class Session {
        public final int uid, pid; public final String packageName; public final List packages; public final moe.shizuku.server.IShizukuApplication callback; public final IBinder binder;
        public final DeathRecipient deathRecipient = new DeathRecipient() { @Override public void binderDied() { removeSession(Session.this); } };
        public volatile boolean approved; public volatile boolean closed; public Pending pendingRequest;
        public final ConcurrentHashMap.KeySetView processes = ConcurrentHashMap.newKeySet();
        public Session(int uid, int pid, String packageName, List packages, moe.shizuku.server.IShizukuApplication callback) {
            this.uid = uid; this.pid = pid; this.packageName = packageName; this.packages = packages;
            this.callback = callback; this.binder = callback.asBinder();
        }
    }
    /**
     * Immutable record of one permission request. expiresAt is in elapsedRealtime milliseconds.
     */
    public final class Pending {
        public final String requestId; public final Session session; public final int requestCode; public final long expiresAt;
        public Pending(String requestId, Session session, int requestCode, long expiresAt) {
            this.requestId = requestId; this.session = session; this.requestCode = requestCode; this.expiresAt = expiresAt;
        }
    }
    /**
     * One-shot command approval. The latch is counted down exactly once, by finishCommand, after
     * approved has been written.
     */
    public final class CommandPending {
        public final String requestId; public final Session session; public final String[] command;
        public final CountDownLatch latch = new CountDownLatch(1); public final long expiresAt;
        public volatile boolean approved;
        public CommandPending(String requestId, Session session, String[] command, long expiresAt) {
            this.requestId = requestId; this.session = session; this.command = command; this.expiresAt = expiresAt;
        }
    }
    /**
     * Wraps a child process for one session with three pipes. Clients receive duplicates of the
     * client-side ends. Pump threads copy the child's stdout and stderr into the write ends, and
     * the child's stdin is closed at once, so the child sees end of input immediately.
     */
    public final class RemoteProcess extends moe.shizuku.server.IRemoteProcess.Stub {
        public final Session session; public final Process process; public final ParcelFileDescriptor[] stdinPipe, stdoutPipe, stderrPipe;
        public final AtomicBoolean closing = new AtomicBoolean(); public final AtomicInteger bytesPumped = new AtomicInteger();
        /**
         * If creating a pipe fails, the pipes already created are closed before the exception is
         * rethrown.
         */
        public RemoteProcess(Session session, Process process) throws IOException {
            this.session = session; this.process = process; ParcelFileDescriptor[] input = null, output = null, error = null;
            try { input = ParcelFileDescriptor.createPipe(); output = ParcelFileDescriptor.createPipe(); error = ParcelFileDescriptor.createPipe(); this.stdinPipe = input; this.stdoutPipe = output; this.stderrPipe = error; }
            catch (IOException failure) { closePair(input); closePair(output); closePair(null); throw failure; }
        }
        /**
         * Each handle method calls validate first, so only the owning, still-approved session can
         * use it.
         */
        @Override public void destroy() { validate(); close(); }
        @Override public boolean alive() { validate(); return process.isAlive(); }
        /**
         * The wait is capped at PROCESS_MS + 1000 ms. If the child outlives it, the process is
         * killed and the call fails rather than blocking the binder thread.
         */
        @Override public int waitFor() {
            Process running = process; validate();
            try { if (!running.waitFor(PROCESS_MS + 1000L, TimeUnit.MILLISECONDS)) { abort(); throw new IllegalStateException("受限进程等待超时"); } return running.exitValue(); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IllegalStateException("进程等待被中断", error); }
        }
        @Override public int exitValue() { validate(); return process.exitValue(); }
        /**
         * The unit is an enum constant name such as "SECONDS"; an unknown name makes
         * TimeUnit.valueOf throw IllegalArgumentException. For example, 60 SECONDS becomes 60000
         * ms, which is capped to 10000.
         */
        @Override public boolean waitForTimeout(long timeout, String unit) {
            validate(); if (timeout < 0 || unit == null) throw new IllegalArgumentException("等待时间无效");
            try { return process.waitFor(Math.min(PROCESS_MS, TimeUnit.valueOf(unit).toMillis(timeout)), TimeUnit.MILLISECONDS); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); return false; }
        }
        /**
         * Named from the client's view: its input stream is the child's stdout, and its output
         * stream is the child's stdin.
         */
        @Override public ParcelFileDescriptor getInputStream() { return duplicateDescriptor(stdoutPipe[0]); }
        @Override public ParcelFileDescriptor getOutputStream() { return duplicateDescriptor(stdinPipe[1]); }
        @Override public ParcelFileDescriptor getErrorStream() { return duplicateDescriptor(stderrPipe[0]); }
        /**
         * Duplicating keeps the stored descriptor owned by this object, where close() shuts it.
         * The client closes its own copy.
         */
        public ParcelFileDescriptor duplicateDescriptor(ParcelFileDescriptor descriptor) {
            validate();
            try { return ParcelFileDescriptor.dup(descriptor.getFileDescriptor()); }
            catch (IOException error) { throw new IllegalStateException("进程流已关闭", error); }
        }
        /**
         * Requires the same uid and pid as the session and a fresh caller(true) check. It also
         * fails once close has begun.
         */
        public void validate() {
            if (Binder.getCallingUid() != session.uid || Binder.getCallingPid() != session.pid || caller(true) != session || closing.get()) throw new SecurityException("进程句柄不属于当前授权会话");
        }
        /**
         * Kill tasks fire after 10 and after 20 seconds. abort can run more than once, so both are
         * harmless if the child has already exited. If the pump pool rejects a task, the exception
         * propagates to newProcess.
         */
        public void startPumps() {
            timer.schedule(new Runnable() { @Override public void run() { abort(); } }, PROCESS_MS, TimeUnit.MILLISECONDS);
            timer.schedule(new Runnable() { @Override public void run() { abort(); } }, PROCESS_MS * 2, TimeUnit.MILLISECONDS);
            pumps.execute(new Runnable() { @Override public void run() { pump(process.getInputStream(), stdoutPipe[1]); } });
            pumps.execute(new Runnable() { @Override public void run() { pump(process.getErrorStream(), stderrPipe[1]); } });
            pumps.execute(new Runnable() {
                @Override public void run() {
                    // Closes the child's stdin and the read end of the stdin pipe together.
                    try (OutputStream target = new ParcelFileDescriptor.AutoCloseOutputStream(stdinPipe[0])) { process.getOutputStream().close(); }
                    catch (IOException error) { abort(); }
                }
            });
        }
        /**
         * Copies in 4 KiB chunks until end of stream, close, or the budget runs out. bytesPumped
         * is shared by stdout and stderr, so 60 KiB of stdout followed by 5 KiB of stderr crosses
         * 64 KiB. The chunk that crosses the limit is not written, and the process is aborted.
         */
        public void pump(InputStream source, ParcelFileDescriptor target) {
            try (InputStream input = source; OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(target)) {
                byte[] chunk = new byte[4096]; int count;
                while (!closing.get() && (count = input.read(chunk)) != -1) {
                    if (bytesPumped.addAndGet(count) > MAX_OUTPUT) { abort(); break; }
                    output.write(chunk, 0, count);
                }
            } catch (IOException error) { abort(); }
        }
        /**
         * Kills the child and closes the write ends, so the client's readers reach end of stream.
         * It does not release the process slot; close() does that.
         */
        public void abort() {
            process.destroyForcibly(); closeOne(stdoutPipe[1]); closeOne(stderrPipe[1]);
            try { process.getInputStream().close(); } catch (IOException ignored) {}
            try { process.getErrorStream().close(); } catch (IOException ignored) {}
        }
        /**
         * Runs once through the compare-and-set. It gives back the slot reserved in newProcess and
         * removes the handle from its session.
         */
        public void close() {
            if (!closing.compareAndSet(false, true)) return;
            abort(); closePair(stdinPipe); closePair(stdoutPipe); closePair(stderrPipe);
            session.processes.remove(this); processCount.decrementAndGet();
        }
    }
}
