package com.garnolio.guard.privileged;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;

import com.garnolio.guard.TrustedRecoveryWatchdog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assembled privileged server that ServerBootstrap keeps. It serves clients through a
 * Shizuku-protocol binder (handed to them by BinderDistributor and to the manager app with the
 * control binder through the manager's "<pkg>.privileged" provider), runs their commands after
 * CommandVerdict and the approval gateway, answers the manager's control calls
 * (PrivilegedControl.Host), enforces suppression and the script watchdog, heartbeats its state
 * file and runs scheduled threat deletions.
 */
final class PrivilegedServer implements PrivilegedControl.Host, ApprovalGateway.Notifier {

    /** Told by the server when it wants to stop or has lost its manager. */
    interface Lifecycle {
        void onShutdownRequested(String reason);

        void onManagerLost(long missMs);
    }

    /** A scheduled deletion of one threat's target package data. */
    static final class ThreatDeletion {
        final String fileKey;
        final String packageName;
        final String targetDigest;
        final long dueAt;
        volatile ScheduledFuture<?> future;
        volatile String state = "scheduled";
        volatile String result = "";

        ThreatDeletion(String fileKey, String packageName, String targetDigest, long dueAt) {
            this.fileKey = fileKey;
            this.packageName = packageName;
            this.targetDigest = targetDigest;
            this.dueAt = dueAt;
        }
    }

    /** A client's user service: its process, connections and binder once attached. */
    static final class UserServiceRecord {
        final PrivilegedServer server;
        final int token;
        final String key;
        final ClientSession owner;
        final Set<IShizukuServiceConnection> connections = ConcurrentHashMap.newKeySet();
        volatile Process process;
        volatile IBinder binder;

        UserServiceRecord(PrivilegedServer server, int token, String key, ClientSession owner) {
            this.server = server;
            this.token = token;
            this.key = key;
            this.owner = owner;
        }

        /** Waits for the user-service process to end, then drops the record and tells the clients. */
        static void watchProcess(UserServiceRecord record, Process process) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (record.process != process) return;
            record.server.userServices.remove(record.key, record);
            for (IShizukuServiceConnection connection : record.connections) {
                try {
                    connection.died();
                } catch (Throwable ignored) {
                }
            }
            ServerLog.info("用户服务进程已退出：" + record.key + " exit=" + process.exitValue());
        }
    }

    private static final long BLOCKED_NOTICE_INTERVAL_MS = 2_000L;

    final Context context;
    final ServerEnvironment environment;
    final ClientRegistry registry;
    final BinderDistributor distribution;
    final SystemSuppressor suppressor;
    final ScriptWatchdog watchdog;
    private final Lifecycle lifecycle;
    final ApprovalGateway approvals;
    final PermissionDecisionStore permissions;
    final PermissionDecisionStore exemptions;
    final PermissionDecisionStore denials;
    final CommandGrantStore grants;
    final Service service = new Service();
    final PrivilegedControl control;
    /** Sessions by "uid:pid". */
    final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
    final Map<String, UserServiceRecord> userServices = new ConcurrentHashMap<>();
    final Map<String, ThreatDeletion> deletions = new ConcurrentHashMap<>();
    /** Next time a blocked-command notice may go out, by "package|" key. */
    final Map<String, AtomicLong> blockedBursts = new ConcurrentHashMap<>();
    /** One lock per client package, so its command approvals are asked one at a time. */
    final Map<String, Object> approvalGates = new ConcurrentHashMap<>();
    private final Map<String, String> apkDigests = new ConcurrentHashMap<>();
    private final AtomicInteger userServiceTokens = new AtomicInteger();
    private final AtomicInteger executedCommands = new AtomicInteger();
    private final AtomicInteger blockedCommands = new AtomicInteger();

    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new RoutedThreadFactory(2));
    private final ExecutorService heartbeat = Executors.newSingleThreadExecutor(new RoutedThreadFactory(3));
    final ExecutorService controlDelivery = Executors.newSingleThreadExecutor(new RoutedThreadFactory(4));
    private final ExecutorService enforcement = Executors.newFixedThreadPool(2, new RoutedThreadFactory(5));
    final ScheduledExecutorService threatDeadlines = Executors.newSingleThreadScheduledExecutor(new RoutedThreadFactory(6));

    private final List<Runnable> observers = new java.util.concurrent.CopyOnWriteArrayList<>();
    volatile boolean running;
    volatile boolean clientAccess = true;
    volatile long managerSeenAt;
    volatile long startedAt;
    volatile String lastDelivery = "";
    private TrustedRecoveryWatchdog recovery;

    PrivilegedServer(Context context, ServerEnvironment environment, ClientRegistry registry,
                     BinderDistributor distribution, SystemSuppressor suppressor, ScriptWatchdog watchdog,
                     Lifecycle lifecycle) {
        this.context = context;
        this.environment = environment;
        this.registry = registry;
        this.distribution = distribution;
        this.suppressor = suppressor;
        this.watchdog = watchdog;
        this.lifecycle = lifecycle;
        this.approvals = new ApprovalGateway(this);
        this.permissions = new PermissionDecisionStore(environment);
        this.exemptions = new PermissionDecisionStore(environment, "command-exemptions");
        this.denials = new PermissionDecisionStore(environment, "command-denials", managerInstallTime(context, environment));
        this.grants = new CommandGrantStore(environment);
        this.control = new PrivilegedControl(this, environment.managerUid(), environment.packageName());
    }

    private static long managerInstallTime(Context context, ServerEnvironment environment) {
        try {
            long time = context.getPackageManager().getPackageInfo(environment.packageName(), 0).firstInstallTime;
            return time > 0 ? time : 1L;
        } catch (Throwable e) {
            return 1L;
        }
    }

    // ---------------------------------------------------------------- life cycle

    void start() {
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        managerSeenAt = startedAt;
        heartbeat.execute(new ServerTask(this, 4));
        enforcement.execute(new ServerTask(this, 0));
        enforcement.execute(new ServerTask(this, 1));
        timer.execute(new ServerTask(this, 5));
        timer.scheduleWithFixedDelay(new ServerTask(this, 3), 0L, ServerConstants.PUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        ServerLog.info("服务端组件已启动：" + environment.describe());
    }

    void shutdown() {
        if (!running) return;
        running = false;
        approvals.shutdown();
        distribution.shutdown();
        for (Runnable observer : observers) {
            try {
                observer.run();
            } catch (Throwable ignored) {
            }
        }
        for (ClientSession session : new ArrayList<>(sessions.values())) session.dispose();
        sessions.clear();
        for (UserServiceRecord record : userServices.values()) {
            Process process = record.process;
            if (process != null) process.destroyForcibly();
        }
        for (ThreatDeletion deletion : deletions.values()) {
            ScheduledFuture<?> future = deletion.future;
            if (future != null) future.cancel(false);
        }
        synchronized (this) {
            if (recovery != null) recovery.close();
        }
        timer.shutdownNow();
        heartbeat.shutdownNow();
        controlDelivery.shutdownNow();
        enforcement.shutdownNow();
        threatDeadlines.shutdownNow();
        ServerLog.info("服务端已关闭");
    }

    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Kind 0: strips suppression targets and runs the script watchdog while running. */
    static void enforcementLoop(PrivilegedServer server) {
        while (server.running && pause(ServerConstants.WATCHDOG_INTERVAL_MS)) {
            executeWorker(server);
        }
    }

    /** Kind 1: offers the service binder to eligible clients and drops changed installations. */
    static void processDiscoveryLoop(PrivilegedServer server) {
        while (server.running) {
            try {
                for (String changed : server.registry.drainChanges()) {
                    server.distribution.invalidate(changed);
                    server.blockedBursts.keySet().removeIf(new StringMatchPredicate(changed, 1, "|"));
                }
                if (server.clientAccess) {
                    server.lastDelivery = server.distribution.push(server.service, false).summarize();
                }
            } catch (Throwable e) {
                ServerLog.warn("客户端投递异常：" + SystemContexts.rootCause(e));
            }
            if (!pause(ServerConstants.CLIENT_DISCOVERY_INTERVAL_MS)) return;
        }
    }

    /** Kind 2: hands the control and service binders to the manager app's provider. */
    static void loginWorker(PrivilegedServer server) {
        Bundle extras = server.managerExtras();
        extras.putBinder(ServerConstants.EXTRA_CONTROL, server.control);
        extras.putBinder(ServerConstants.EXTRA_SERVICE, server.service);
        extras.putString(ServerConstants.EXTRA_STATE, "running");
        if (!server.environment.requestedChannel().isEmpty()) {
            extras.putString("channel", server.environment.requestedChannel());
        }
        Bundle reply = server.callManager(ServerConstants.METHOD_PUSH_CONTROL, extras);
        if (reply != null && reply.getBoolean(ServerConstants.EXTRA_ACCEPTED)) {
            server.managerSeenAt = SystemClock.elapsedRealtime();
        } else if (reply != null && !reply.getBoolean(ServerConstants.EXTRA_RUNTIME_ENABLED, true)) {
            // The manager answered that the privileged runtime is switched off.
            server.lifecycle.onShutdownRequested("管理端未启用特权服务端（" + reply.getString(ServerConstants.EXTRA_STATE, "") + "）");
        }
    }

    /**
     * Kind 3: every push interval, queues one control hand-over; a restarted manager app has lost
     * the binder and the provider's ping can't tell, so the hand-over repeats.
     */
    static void loginCallback(PrivilegedServer server) {
        if (!server.running) return;
        try {
            server.controlDelivery.execute(new ServerTask(server, 2));
        } catch (Throwable ignored) {
        }
    }

    /** Kind 4: rewrites the state file and watches the manager's presence. */
    static void heartbeatLoop(PrivilegedServer server) {
        while (server.running) {
            ServerBootstrap.heartbeat(server.environment);
            Bundle reply = server.callManager(ServerConstants.METHOD_PING, server.managerExtras());
            long now = SystemClock.elapsedRealtime();
            if (reply != null && reply.getBoolean(ServerConstants.EXTRA_ACCEPTED)) {
                server.managerSeenAt = now;
            }
            if (now - server.managerSeenAt > ServerConstants.MANAGER_GRACE_MS) {
                server.lifecycle.onManagerLost(now - server.managerSeenAt);
                server.managerSeenAt = now;
            }
            if (!pause(ServerConstants.PUSH_INTERVAL_MS)) return;
        }
    }

    /** Kind 5: registers the process and uid observers that let deliveries follow client starts. */
    static void startWorker(PrivilegedServer server) {
        ProviderBridge.ProcessListener listener = new ProviderBridge.ProcessListener() {
            @Override
            public void onActive(int pid, int uid) {
                server.distribution.processActive(pid, uid);
                if (server.running && server.clientAccess) server.distribution.pushForUid(server.service, uid);
            }

            @Override
            public void onGone(int pid, int uid) {
                server.distribution.processGone(pid, uid);
            }
        };
        try {
            server.observers.add(ProviderBridge.observeProcesses(listener));
        } catch (Throwable e) {
            ServerLog.warn("进程观察不可用：" + SystemContexts.rootCause(e));
        }
        try {
            server.observers.add(ProviderBridge.observeUids(listener));
        } catch (Throwable e) {
            ServerLog.warn("UID 观察不可用：" + SystemContexts.rootCause(e));
        }
        server.timer.execute(new ServerTask(server, 6));
    }

    /** Kind 6: first hand-over to the manager right after start. */
    static void startCallback(PrivilegedServer server) {
        ServerLog.info("服务端观察者 " + server.observers.size() + " 个，开始向管理端交付控制通道");
        loginCallback(server);
    }

    /** Kind 7: one enforcement round: suppression of targets, then the script watchdog. */
    static void executeWorker(PrivilegedServer server) {
        try {
            if (server.environment.isSuppressionEnabled()) {
                for (String target : server.suppressor.suppressionTargets()) {
                    if (!server.running) return;
                    if (!server.environment.isAllowed(target) && server.environment.isSuppressionTarget(target)) {
                        server.suppressor.suppress(target);
                    }
                }
            }
            if (server.environment.stopScripts()) server.watchdog.scan();
        } catch (Throwable e) {
            ServerLog.warn("强制执行异常：" + SystemContexts.rootCause(e));
        }
    }

    /** Session kind 0: restores a stored decision and binds the client. */
    static void attachClientWorker(PrivilegedServer server, ClientSession session) {
        Boolean stored = server.permissions.lookup(session.packageName(), session.uid,
                session.identity.authorizationKey);
        if (!session.isManager() && stored != null) session.allowed = stored && server.clientAccess;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", android.os.Process.myUid());
        reply.putInt("shizuku:attach-reply-version", ServerConstants.SERVER_VERSION);
        reply.putInt("shizuku:attach-reply-patch-version", ServerConstants.SERVER_PATCH_VERSION);
        reply.putString("shizuku:attach-reply-secontext", selinuxContext());
        reply.putBoolean("shizuku:attach-reply-permission-granted", session.granted());
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale",
                Boolean.FALSE.equals(stored));
        try {
            session.application.bindApplication(reply);
        } catch (Throwable e) {
            ServerLog.warn("客户端绑定失败 " + session.identity + "：" + SystemContexts.rootCause(e));
        }
        server.timer.execute(new SessionTask(server, session, 1));
    }

    /** Session kind 1: logs the bound client, or drops it if it already went away. */
    static void attachClientCallback(PrivilegedServer server, ClientSession session) {
        if (!session.alive()) {
            server.dropSession(session);
            return;
        }
        ServerLog.info("客户端已连接：" + session.identity + " 授权=" + session.granted());
    }

    /** Threat kind 0: at the deadline, checks the exact target and clears its data. */
    static void performDeletion(PrivilegedServer server, ThreatDeletion deletion) {
        if (!server.running || server.deletions.get(deletion.fileKey) != deletion) return;
        deletion.state = "running";
        try {
            String identity = server.registry.deletionIdentity(deletion.packageName);
            if (identity.isEmpty()) {
                deletion.result = "目标应用已不存在";
                deletion.state = "gone";
            } else if (!deletion.targetDigest.isEmpty()
                    && !deletion.targetDigest.equals(server.apkDigest(deletion.packageName))
                    && !deletion.targetDigest.equals(sha256(identity))) {
                deletion.result = "目标安装已变化，未删除";
                deletion.state = "mismatch";
            } else {
                SystemCommand.Output output = SystemCommand.run("pm", "clear", "--user",
                        String.valueOf(server.environment.userId()), deletion.packageName);
                deletion.result = output.combined();
                deletion.state = output.ok() ? "deleted" : "failed";
            }
        } catch (Throwable e) {
            deletion.result = SystemContexts.rootCause(e);
            deletion.state = "failed";
        }
        server.controlDelivery.execute(new ThreatDeletionTask(server, deletion, 1));
    }

    /** Threat kind 1: logs the outcome and reports it to the manager. */
    static void completeDeletion(PrivilegedServer server, ThreatDeletion deletion) {
        ServerLog.info("威胁删除 " + deletion.fileKey + "（" + deletion.packageName + "）：" + deletion.state
                + " " + deletion.result);
        try {
            JSONObject payload = new JSONObject().put("kind", "threatDeletion").put("requestId", deletion.fileKey)
                    .put("packageName", deletion.packageName).put("state", deletion.state)
                    .put("result", deletion.result);
            Bundle extras = server.managerExtras();
            extras.putString(ServerConstants.EXTRA_APPROVAL, payload.toString());
            server.callManager(ServerConstants.METHOD_PUSH_APPROVAL, extras);
        } catch (Throwable ignored) {
        }
    }

    /** Sends one blocked-command notice per package at most every two seconds. */
    static void notifyBlockedCommandFor(PrivilegedServer server, String packageName, JSONObject payload) {
        AtomicLong next = server.blockedBursts.computeIfAbsent(packageName + "|", ignored -> new AtomicLong());
        long now = SystemClock.elapsedRealtime();
        long due = next.get();
        if (now < due || !next.compareAndSet(due, now + BLOCKED_NOTICE_INTERVAL_MS)) return;
        Bundle extras = server.managerExtras();
        extras.putString(ServerConstants.EXTRA_APPROVAL, payload.toString());
        server.callManager(ServerConstants.METHOD_PUSH_APPROVAL, extras);
    }

    static Object approvalGateMapper(String packageName) {
        return new Object();
    }

    static JSONObject clientDispatchMapper(ClientRegistry.Identity identity) {
        JSONObject item = new JSONObject();
        try {
            item.put("packageName", identity.pkg).put("uid", identity.uid).put("label", identity.label)
                    .put("manager", identity.manager).put("system", identity.system);
        } catch (Throwable ignored) {
        }
        return item;
    }

    /** Burst keys are "package|…": matches the package's own keys only. */
    static boolean purgeBurstStateFilter(String packageName, String separator, String key) {
        return key != null && key.startsWith(packageName + separator);
    }

    static Thread newTimerThread(Runnable runnable) {
        return daemon(runnable, "moonshot-timer");
    }

    static Thread newHeartbeatThread(Runnable runnable) {
        return daemon(runnable, "moonshot-heartbeat");
    }

    static Thread newControlDeliveryThread(Runnable runnable) {
        return daemon(runnable, "moonshot-control-delivery");
    }

    static Thread newEnforcementThread(Runnable runnable) {
        return daemon(runnable, "moonshot-enforcement");
    }

    static Thread newThreatDeadlineThread(Runnable runnable) {
        return daemon(runnable, "moonshot-threat-deadline");
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    // ---------------------------------------------------------------- manager provider

    Bundle managerExtras() {
        Bundle extras = new Bundle();
        extras.putString(ServerConstants.EXTRA_TOKEN, environment.token());
        return extras;
    }

    /** Calls the manager's "<pkg>.privileged" provider; null when it can't be reached. */
    Bundle callManager(String method, Bundle extras) {
        String authority = environment.packageName() + ServerConstants.CONTROL_PROVIDER_SUFFIX;
        Object holder = null;
        try {
            holder = ProviderBridge.getContentProviderExternal(authority, environment.userId(), authority);
            Object provider = ProviderBridge.providerOf(holder);
            if (provider == null) return null;
            return ProviderBridge.call(provider, authority, method, null, extras);
        } catch (Throwable e) {
            return null;
        } finally {
            if (holder != null) ProviderBridge.removeContentProviderExternal(authority);
        }
    }

    // ---------------------------------------------------------------- ApprovalGateway.Notifier

    @Override
    public void dismiss(String id, String reason) {
        Bundle extras = managerExtras();
        extras.putString(ServerConstants.EXTRA_REQUEST_ID, id);
        extras.putString(ServerConstants.EXTRA_REASON, reason);
        callManager(ServerConstants.METHOD_DISMISS_APPROVAL, extras);
    }

    @Override
    public boolean notifyCommand(String id, JSONObject payload) {
        return pushApproval(payload);
    }

    @Override
    public boolean notifyPermission(String id, JSONObject payload) {
        return pushApproval(payload);
    }

    private boolean pushApproval(JSONObject payload) {
        Bundle extras = managerExtras();
        extras.putString(ServerConstants.EXTRA_APPROVAL, payload.toString());
        Bundle reply = callManager(ServerConstants.METHOD_PUSH_APPROVAL, extras);
        return reply != null && reply.getBoolean(ServerConstants.EXTRA_ACCEPTED);
    }

    @Override
    public boolean rememberPermission(ClientSession session, boolean granted) {
        try {
            permissions.remember(session.packageName(), session.uid, session.identity.authorizationKey, granted);
            return true;
        } catch (IOException e) {
            ServerLog.warn("授权决定无法保存：" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean rememberCommandDenial(ClientSession session) {
        try {
            denials.remember(session.packageName(), session.uid, session.identity.authorizationKey, false);
            return true;
        } catch (IOException e) {
            ServerLog.warn("应用指令拦截无法保存：" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean rememberCommandExemption(ClientSession session) {
        try {
            exemptions.remember(session.packageName(), session.uid, session.identity.authorizationKey, true);
            return true;
        } catch (IOException e) {
            ServerLog.warn("指令免询问无法保存：" + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- PrivilegedControl.Host

    @Override
    public String statusJson() {
        JSONObject status = new JSONObject();
        try {
            status.put("running", running).put("pid", android.os.Process.myPid())
                    .put("uid", android.os.Process.myUid())
                    .put("serverVersion", ServerConstants.SERVER_VERSION)
                    .put("serverPatchVersion", ServerConstants.SERVER_PATCH_VERSION)
                    .put("secontext", selinuxContext())
                    .put("uptimeMs", SystemClock.elapsedRealtime() - startedAt)
                    .put("clientAccess", clientAccess)
                    .put("allClients", environment.allClients())
                    .put("suppression", environment.suppressionMode())
                    .put("delivery", lastDelivery)
                    .put("deliveryFailures", new JSONArray(distribution.failures()))
                    .put("approvals", approvals.statistics())
                    .put("pending", approvals.snapshot())
                    .put("grants", grants.snapshot())
                    .put("executed", executedCommands.get())
                    .put("blocked", blockedCommands.get())
                    .put("scriptsKilled", watchdog.killedTotal())
                    .put("lastScriptScanAt", watchdog.lastScanAt())
                    .put("pinned", registry.pinnedCount());
            JSONArray clients = new JSONArray();
            for (ClientSession session : sessions.values()) {
                clients.put(((JSONObject) new DispatchFunction(4).apply(session.identity))
                        .put("pid", session.pid).put("granted", session.granted()));
            }
            status.put("clients", clients);
            JSONArray threats = new JSONArray();
            for (ThreatDeletion deletion : deletions.values()) {
                threats.put(new JSONObject().put("fileKey", deletion.fileKey).put("packageName", deletion.packageName)
                        .put("state", deletion.state).put("result", deletion.result));
            }
            status.put("threatDeletions", threats);
        } catch (Throwable ignored) {
        }
        return status.toString();
    }

    /** The manager's maintenance commands: the protocol or client commands, never against itself. */
    @Override
    public String executeManager(String[] arguments) {
        JSONObject result = new JSONObject();
        try {
            CommandVerdict.Verdict verdict = CommandVerdict.evaluate(arguments, environment.packageName(),
                    protectedPackages(), true);
            if (verdict.blocked() || !SystemCommand.allowedManager(arguments)) {
                blockedCommands.incrementAndGet();
                return result.put("ok", false).put("message", verdict.blocked() ? verdict.reason
                        : "命令不在服务端允许范围内").toString();
            }
            String[] command = SystemCommand.prefix(SystemCommand.bare(arguments));
            SystemCommand.Output output = SystemCommand.exec(command, ServerConstants.PROCESS_TIMEOUT_MS);
            executedCommands.incrementAndGet();
            return result.put("ok", output.ok()).put("code", output.code).put("stdout", output.stdout)
                    .put("stderr", output.stderr).put("timedOut", output.timedOut).toString();
        } catch (Throwable e) {
            try {
                return result.put("ok", false).put("message", SystemContexts.rootCause(e)).toString();
            } catch (Throwable ignored) {
                return "{\"ok\":false}";
            }
        }
    }

    @Override
    public boolean approve(String requestId, boolean allowed) {
        return approvals.resolve(requestId, allowed);
    }

    @Override
    public boolean approveMode(String requestId, int decisionMode) {
        return approvals.resolveMode(requestId, decisionMode) >= 0;
    }

    @Override
    public void applyPackageChange(String packageName, boolean installed, boolean replacing) {
        registry.invalidate(packageName);
        distribution.invalidate(packageName);
        apkDigests.remove(packageName);
        blockedBursts.keySet().removeIf(new StringMatchPredicate(packageName, 1, "|"));
        if (!installed && !replacing) {
            grants.revokePackage(packageName);
            try {
                permissions.revoke(packageName);
                exemptions.revoke(packageName);
            } catch (IOException e) {
                ServerLog.warn("卸载后授权清理失败：" + e.getMessage());
            }
            for (ClientSession session : new ArrayList<>(sessions.values())) {
                if (packageName.equals(session.packageName())) dropSession(session);
            }
        }
    }

    @Override
    public void applyAllowlist(String[] packages) {
        environment.setAllowlist(packages);
    }

    @Override
    public void applyScope(String[] packages, boolean strict) {
        environment.setScope(packages, !strict);
    }

    @Override
    public void setClientAccessEnabled(boolean enabled) {
        clientAccess = enabled;
        if (!enabled) {
            for (ClientSession session : sessions.values()) {
                if (!session.isManager()) {
                    session.allowed = false;
                    session.stopProcesses();
                }
            }
        }
        ServerLog.info("客户端访问" + (enabled ? "已开启" : "已关闭"));
    }

    @Override
    public void applySuppression(String profile, boolean common, boolean christian, boolean autostart) {
        environment.setSuppression(profile, common, christian, autostart);
    }

    @Override
    public void setClientPermission(String packageName, boolean allowed) {
        ClientRegistry.Identity identity = registry.installedIdentity(packageName);
        if (identity == null) throw new SecurityException("应用未安装：" + packageName);
        try {
            permissions.remember(packageName, identity.uid, identity.authorizationKey, allowed);
        } catch (IOException e) {
            throw new SecurityException("授权决定无法保存：" + e.getMessage());
        }
        for (ClientSession session : sessions.values()) {
            if (packageName.equals(session.packageName()) && !session.isManager()) {
                session.allowed = allowed;
                if (!allowed) session.stopProcesses();
            }
        }
    }

    /** componentId is the target package (or a component of it); targetDigest pins the exact build. */
    @Override
    public boolean scheduleThreatDeletion(String fileKey, String componentId, String targetDigest, long delayMillis) {
        if (!running || fileKey == null || fileKey.isEmpty() || fileKey.length() > 256 || componentId == null
                || delayMillis < 0) return false;
        String packageName = componentId.indexOf('/') > 0 ? componentId.substring(0, componentId.indexOf('/')) : componentId;
        if (!com.garnolio.guard.CommandPolicy.isValidPackageName(packageName)
                || packageName.equals(environment.packageName())
                || environment.permanentProtectedPackages().contains(packageName)
                || registry.isSystem(packageName)) return false;
        ThreatDeletion deletion = new ThreatDeletion(fileKey, packageName, targetDigest == null ? "" : targetDigest,
                SystemClock.elapsedRealtime() + delayMillis);
        ThreatDeletion previous = deletions.put(fileKey, deletion);
        if (previous != null && previous.future != null) previous.future.cancel(false);
        deletion.future = threatDeadlines.schedule(new ThreatDeletionTask(this, deletion, 0), delayMillis,
                TimeUnit.MILLISECONDS);
        ServerLog.info("已安排威胁删除：" + fileKey + " -> " + packageName + " 延迟 " + delayMillis + "ms");
        return true;
    }

    @Override
    public void cancelThreatDeletion(String fileKey, boolean stopTracking) {
        ThreatDeletion deletion = stopTracking ? deletions.remove(fileKey) : deletions.get(fileKey);
        if (deletion == null) return;
        ScheduledFuture<?> future = deletion.future;
        if (future != null && future.cancel(false)) deletion.state = "cancelled";
    }

    @Override
    public void requestShutdown(String reason) {
        lifecycle.onShutdownRequested(reason);
    }

    @Override
    public synchronized String selfRecovery(String actionProfile, IBinder cancelToken, boolean arm) {
        try {
            if (recovery == null) {
                if (!arm) return new JSONObject().put("ok", true).toString();
                recovery = new TrustedRecoveryWatchdog(managerContext(), environment.managerUid());
            }
            return recovery.handleSession(actionProfile, cancelToken, arm);
        } catch (Throwable e) {
            return "{\"ok\":false,\"message\":" + JSONObject.quote(SystemContexts.rootCause(e)) + "}";
        }
    }

    private Context managerContext() {
        try {
            UserHandle user = (UserHandle) UserHandle.class.getMethod("of", int.class)
                    .invoke(null, environment.userId());
            return (Context) Context.class.getMethod("createPackageContextAsUser", String.class, int.class,
                    UserHandle.class).invoke(context, environment.packageName(), 0, user);
        } catch (Throwable e) {
            return context;
        }
    }

    // ---------------------------------------------------------------- clients

    Set<String> protectedPackages() {
        Set<String> result = new LinkedHashSet<>(environment.permanentProtectedPackages());
        result.add(environment.packageName());
        result.addAll(environment.allowlist());
        return result;
    }

    ClientSession session(boolean requireGranted) {
        ClientSession session = sessions.get(Binder.getCallingUid() + ":" + Binder.getCallingPid());
        if (session == null || !session.alive()) throw new SecurityException("客户端尚未连接服务端");
        if (requireGranted && (!session.granted() || (!clientAccess && !session.isManager()))) {
            throw new SecurityException("客户端未获授权");
        }
        return session;
    }

    void onClientDied(ClientSession session) {
        ServerLog.info("客户端已断开：" + session.identity);
        dropSession(session);
    }

    void dropSession(ClientSession session) {
        sessions.remove(session.key(), session);
        approvals.cancelFor(session);
        for (UserServiceRecord record : new ArrayList<>(userServices.values())) {
            if (record.owner == session) {
                userServices.remove(record.key, record);
                Process process = record.process;
                if (process != null) process.destroyForcibly();
            }
        }
        session.dispose();
    }

    private String apkDigest(String packageName) {
        String stamp = registry.deletionIdentity(packageName);
        String cached = apkDigests.get(packageName);
        if (cached != null && cached.startsWith(stamp + "#")) return cached.substring(stamp.length() + 1);
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(info.sourceDir)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            String value = hex(digest.digest());
            apkDigests.put(packageName, stamp + "#" + value);
            return value;
        } catch (Throwable e) {
            return null;
        }
    }

    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }

    static String selinuxContext() {
        try (FileInputStream input = new FileInputStream("/proc/self/attr/current")) {
            byte[] buffer = new byte[256];
            int count = input.read(buffer);
            return count <= 0 ? "unknown" : new String(buffer, 0, count, StandardCharsets.UTF_8).replace("\u0000", "").trim();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Decides whether a client may run a command: blocked verdicts are refused with their
     * message (and the manager told); commands needing confirmation run only when remembered,
     * exempted, or approved through the gateway.
     */
    void authorizeCommand(ClientSession session, String[] command, CommandVerdict.Verdict verdict) {
        boolean denied = Boolean.FALSE.equals(denials.lookup(session.packageName(), session.uid,
                session.identity.authorizationKey));
        if (!CommandDenialPolicy.executionAllowed(session.isManager(), session.allowed, clientAccess, denied)) {
            blockedCommands.incrementAndGet();
            throw new SecurityException(denied ? "该应用的指令已被用户拦截" : "客户端未获授权");
        }
        if (verdict.blocked()) {
            blockedCommands.incrementAndGet();
            try {
                JSONObject payload = new JSONObject().put("kind", "command").put("blocked", true)
                        .put("packageName", session.packageName()).put("uid", session.uid).put("pid", session.pid)
                        .put("riskKind", verdict.kind).put("riskLabel", CommandVerdict.kindLabel(verdict.kind))
                        .put("reason", verdict.reason).put("command", CommandVerdict.render(command));
                controlDelivery.execute(new DeferredJsonAction(this, session.packageName(), payload, 1));
            } catch (Throwable ignored) {
            }
            ServerLog.warn("已拦截客户端指令：" + session.identity + " " + CommandVerdict.render(command));
            throw new SecurityException(verdict.describe(CommandVerdict.kindLabel(verdict.kind)));
        }
        if (!verdict.needsConfirmation() || session.isManager()) return;
        String apk = apkDigest(session.packageName());
        if (apk != null && grants.granted(session.packageName(), apk, command)) return;
        if (Boolean.TRUE.equals(exemptions.lookup(session.packageName(), session.uid, session.identity.authorizationKey))) {
            return;
        }
        int mode;
        Object gate = approvalGates.computeIfAbsent(session.packageName(), new DispatchFunction(3));
        synchronized (gate) {
            mode = approvals.awaitCommand(session, command, verdict, apk != null);
        }
        if (mode == ApprovalGateway.MODE_DENY) {
            blockedCommands.incrementAndGet();
            throw new SecurityException("用户未批准该指令：" + verdict.describe(CommandVerdict.kindLabel(verdict.kind)));
        }
        if (mode == ApprovalGateway.MODE_REMEMBER && apk != null) grants.grant(session.packageName(), apk, command);
    }

    /** The Shizuku-protocol service given to clients and to the manager. */
    final class Service extends IShizukuService.Stub {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) return super.onTransact(code, data, reply, flags);
            // transactRemote: token, target binder, code, flags, then the target's own parcel.
            data.enforceInterface("moe.shizuku.server.IShizukuService");
            IBinder target = data.readStrongBinder();
            int targetCode = data.readInt();
            int targetFlags = data.readInt();
            ClientSession session = session(true);
            if (target == null) throw new SecurityException("目标 Binder 为空");
            String descriptor = target.getInterfaceDescriptor();
            int offset = data.dataPosition();
            CommandVerdict.Verdict verdict = CommandVerdict.evaluateBinder(descriptor, targetCode, data, offset,
                    protectedPackages(), session.isManager());
            String transaction = BinderTransactionPolicy.transactionName(descriptor, targetCode);
            authorizeCommand(session, new String[]{"binder", String.valueOf(descriptor),
                    transaction == null ? String.valueOf(targetCode) : transaction}, verdict);
            Parcel forwarded = Parcel.obtain();
            long identity = Binder.clearCallingIdentity();
            try {
                forwarded.appendFrom(data, offset, data.dataSize() - offset);
                target.transact(targetCode, forwarded, reply, targetFlags);
            } finally {
                Binder.restoreCallingIdentity(identity);
                forwarded.recycle();
            }
            return true;
        }

        @Override
        public int getVersion() {
            return ServerConstants.SERVER_VERSION;
        }

        @Override
        public int getUid() {
            return android.os.Process.myUid();
        }

        @Override
        public int checkPermission(String permission) {
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }

        @Override
        public IRemoteProcess newProcess(String[] command, String[] env, String dir) {
            ClientSession session = session(true);
            if (command == null || env != null || dir != null) {
                throw new SecurityException("受限进程不接受自定义环境或目录");
            }
            String[] arguments = command.clone();
            CommandVerdict.Verdict verdict = CommandVerdict.evaluate(arguments, environment.packageName(),
                    protectedPackages(), session.isManager());
            // Shape and user are checked before any approval is asked; a blocked verdict is refused
            // with its own message in authorizeCommand.
            if (!verdict.blocked()) {
                if (session.isManager() ? !SystemCommand.allowedManager(arguments) : !SystemCommand.allowed(arguments)) {
                    blockedCommands.incrementAndGet();
                    throw new SecurityException("命令不在服务端允许范围内：" + CommandVerdict.render(arguments));
                }
                for (int i = 1; i < arguments.length; i++) {
                    if ("--user".equals(arguments[i]) && (i + 1 >= arguments.length
                            || !String.valueOf(session.uid / 100000).equals(arguments[i + 1]))) {
                        blockedCommands.incrementAndGet();
                        throw new SecurityException("指令只能作用于当前 Android 用户");
                    }
                }
            }
            authorizeCommand(session, arguments, verdict);
            if (!session.reserveProcess()) throw new SecurityException("进程数量已达上限");
            long identity = Binder.clearCallingIdentity();
            Process process = null;
            try {
                process = SystemCommand.start(SystemCommand.prefix(SystemCommand.bare(arguments)));
                ClientSession.RemoteProcess remote = new ClientSession.RemoteProcess(session, process);
                session.processes.add(remote);
                remote.startPumps();
                executedCommands.incrementAndGet();
                ServerLog.info("客户端指令：" + session.identity + " " + CommandVerdict.render(arguments));
                return remote;
            } catch (IOException | RuntimeException e) {
                if (process != null) process.destroyForcibly();
                session.releaseProcess();
                throw new SecurityException("无法创建受限进程：" + SystemContexts.rootCause(e));
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public String getSELinuxContext() {
            return selinuxContext();
        }

        @Override
        public String getSystemProperty(String name, String defaultValue) {
            session(true);
            return SystemProperties.get(name, defaultValue);
        }

        @Override
        public void setSystemProperty(String name, String value) {
            if (!session(true).isManager()) throw new SecurityException("只有管理端可以写入系统属性");
            SystemProperties.set(name, value);
        }

        @Override
        public int addUserService(IShizukuServiceConnection connection, Bundle options) {
            ClientSession session = session(true);
            String component = options == null ? null : options.getString("shizuku:user-service-arg-component");
            if (connection == null || component == null || !com.garnolio.guard.CommandPolicy.isValidComponent(component)
                    || !component.startsWith(session.packageName() + "/")) {
                throw new SecurityException("用户服务组件无效");
            }
            String tag = options.getString("shizuku:user-service-arg-tag", "");
            String key = session.packageName() + ":" + component + ":" + tag;
            if (options.getBoolean("shizuku:user-service-remove", false)) {
                removeUserService(connection, options);
                return 0;
            }
            UserServiceRecord record = userServices.get(key);
            if (record != null && record.owner == session) {
                record.connections.add(connection);
                IBinder binder = record.binder;
                if (binder != null && binder.isBinderAlive()) {
                    try {
                        connection.connected(binder);
                    } catch (RemoteException ignored) {
                    }
                }
                return 0;
            }
            if (options.getBoolean("shizuku:user-service-arg-no-create", false)) return 0;
            record = new UserServiceRecord(PrivilegedServer.this, userServiceTokens.incrementAndGet(), key, session);
            record.connections.add(connection);
            userServices.put(key, record);
            long identity = Binder.clearCallingIdentity();
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(session.packageName(), 0);
                String[] starter = {"/system/bin/app_process",
                        "-Djava.class.path=" + environment.apkPath(), "/system/bin",
                        "--nice-name=" + session.packageName() + ":user_service",
                        UserServiceStarter.class.getName(),
                        "--apk=" + UserServiceStarter.clientClassPath(info.sourceDir, info.splitSourceDirs),
                        "--component=" + component, "--tag=" + tag,
                        "--authority=" + environment.packageName() + ServerConstants.CONTROL_PROVIDER_SUFFIX,
                        "--manager=" + environment.packageName(),
                        "--control-token=" + environment.token(),
                        "--service-token=" + record.token, "--user=" + environment.userId()};
                Process process = SystemCommand.start(starter);
                record.process = process;
                new Thread(new DeferredAction(record, 2, process), "moonshot-user-service").start();
            } catch (Throwable e) {
                userServices.remove(key, record);
                throw new SecurityException("用户服务启动失败：" + SystemContexts.rootCause(e));
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            return 0;
        }

        @Override
        public int removeUserService(IShizukuServiceConnection connection, Bundle options) {
            ClientSession session = session(true);
            String component = options == null ? null : options.getString("shizuku:user-service-arg-component");
            String key = session.packageName() + ":" + component + ":" + options.getString("shizuku:user-service-arg-tag", "");
            UserServiceRecord record = userServices.get(key);
            if (record == null || record.owner != session) return 0;
            userServices.remove(key, record);
            Process process = record.process;
            if (process != null) process.destroyForcibly();
            return 0;
        }

        @Override
        public void requestPermission(int requestCode) {
            ClientSession session = session(false);
            if (session.granted() && (clientAccess || session.isManager())) {
                session.dispatchPermissionResult(requestCode, true, false);
                return;
            }
            Boolean stored = permissions.lookup(session.packageName(), session.uid, session.identity.authorizationKey);
            if (!clientAccess || Boolean.FALSE.equals(stored)) {
                session.dispatchPermissionResult(requestCode, false, false);
                return;
            }
            approvals.submitPermission(session, requestCode);
        }

        @Override
        public boolean checkSelfPermission() {
            ClientSession session = session(false);
            return session.granted() && (clientAccess || session.isManager());
        }

        @Override
        public boolean shouldShowRequestPermissionRationale() {
            ClientSession session = session(false);
            return Boolean.FALSE.equals(permissions.lookup(session.packageName(), session.uid,
                    session.identity.authorizationKey));
        }

        @Override
        public void attachApplication(IShizukuApplication application, Bundle args) {
            if (application == null || args == null) throw new SecurityException("客户端参数无效");
            int uid = Binder.getCallingUid();
            int pid = Binder.getCallingPid();
            String packageName = args.getString("shizuku:attach-package-name");
            int apiVersion = args.getInt("shizuku:attach-api-version", -1);
            ClientRegistry.Identity identity;
            long token = Binder.clearCallingIdentity();
            try {
                identity = registry.identify(uid, packageName);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
            if (!identity.manager && !environment.acceptsClient(identity.pkg)) {
                throw new SecurityException("客户端不在服务范围内：" + identity.pkg);
            }
            if (sessions.size() >= ServerConstants.MAX_SESSIONS) throw new SecurityException("客户端会话已满");
            ClientSession session = new ClientSession(uid, pid, apiVersion, identity, application,
                    PrivilegedServer.this::onClientDied);
            try {
                session.binder.linkToDeath(session.died, 0);
            } catch (RemoteException e) {
                throw new SecurityException("客户端已退出");
            }
            ClientSession previous = sessions.put(session.key(), session);
            if (previous != null && previous != session) dropSessionQuietly(previous);
            timer.execute(new SessionTask(PrivilegedServer.this, session, 0));
        }

        private void dropSessionQuietly(ClientSession previous) {
            approvals.cancelFor(previous);
            previous.dispose();
        }

        @Override
        public void exit() {
            if (!session(false).isManager()) throw new SecurityException("只有管理端可以停止服务端");
            requestShutdown("管理端要求退出");
        }

        @Override
        public void attachUserService(IBinder binder, Bundle options) {
            int uid = Binder.getCallingUid();
            if (uid != android.os.Process.myUid() && uid != 0 && uid != 2000) {
                throw new SecurityException("用户服务身份无效");
            }
            String token = options == null ? null : options.getString("shizuku:user-service-arg-token");
            for (UserServiceRecord record : userServices.values()) {
                if (String.valueOf(record.token).equals(token)) {
                    record.binder = binder;
                    for (IShizukuServiceConnection connection : record.connections) {
                        try {
                            connection.connected(binder);
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                }
            }
            throw new SecurityException("用户服务令牌无效");
        }

        @Override
        public void dispatchPackageChanged(Intent intent) {
            if (!session(false).isManager() || intent == null || intent.getData() == null) return;
            String packageName = intent.getData().getSchemeSpecificPart();
            if (!com.garnolio.guard.CommandPolicy.isValidPackageName(packageName)) return;
            applyPackageChange(packageName, !Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()),
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        }

        @Override
        public boolean isHidden(int uid) {
            return false;
        }

        @Override
        public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
            if (!session(false).isManager()) throw new SecurityException("只有管理端可以答复授权");
            boolean allowed = data != null && data.getBoolean("shizuku:request-permission-reply-allowed");
            approvals.resolveBySession(requestUid, requestPid, requestCode, allowed);
        }

        /** Flag 2 is allowed, 4 denied, as in Shizuku. */
        @Override
        public int getFlagsForUid(int uid, int mask) {
            if (!session(false).isManager()) throw new SecurityException("只有管理端可以读取授权");
            int flags = 0;
            for (String packageName : registry.packagesForUid(uid)) {
                ClientRegistry.Identity identity = registry.installedIdentity(packageName);
                Boolean stored = identity == null ? null
                        : permissions.lookup(packageName, uid, identity.authorizationKey);
                if (Boolean.TRUE.equals(stored)) flags |= 2;
                if (Boolean.FALSE.equals(stored)) flags |= 4;
            }
            return flags & mask;
        }

        @Override
        public void updateFlagsForUid(int uid, int mask, int value) {
            if (!session(false).isManager()) throw new SecurityException("只有管理端可以更改授权");
            if ((mask & 6) == 0) return;
            List<String> packages = new ArrayList<>(registry.packagesForUid(uid));
            Collections.sort(packages);
            for (String packageName : packages) {
                if ((value & 6) == 0) {
                    try {
                        permissions.revoke(packageName);
                    } catch (IOException e) {
                        throw new SecurityException("授权决定无法清除：" + e.getMessage());
                    }
                    for (ClientSession session : sessions.values()) {
                        if (session.uid == uid && !session.isManager()) session.allowed = false;
                    }
                } else {
                    setClientPermission(packageName, (value & 2) != 0);
                }
            }
        }
    }
}
