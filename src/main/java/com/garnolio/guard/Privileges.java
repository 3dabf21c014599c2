package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/**
 * The app's one view of its elevated rights. A command runs through the root shell when root is
 * asked for, otherwise through the built-in privileged server when its control channel is up, and
 * else through the executor user service bound over Shizuku (RemoteExecutor). Every answer is a
 * JSON object with ok, exitCode, stdout, stderr and the channel used.
 * <p>
 * The Shizuku bind and its retries run as RecoveryTask2 steps: 0 bind, 1 binder replaced, 2
 * extension reconnect, 4 retry after a grant, 5 change notice, 6 runtime recovery, 7 status update.
 * Privileges$1 is the bind's ServiceConnection and TimedAction its 8 s timeout.
 */
public final class Privileges {
    /** Request code of Shizuku's permission prompt; ShizukuPermissionCallback answers only it. */
    public static final int PERMISSION_REQUEST_CODE = 401;
    /** Bind attempts before bindRetryExhausted stops the automatic retries. */
    public static final int MAX_BIND_ATTEMPTS = 5;

    /** Capability the Shizuku server showed in the last probe (CapabilityProbeCallable mode 0). */
    public static final class Capability {
        public final IBinder service;
        public final IBinder executor;
        /** Uid of the Shizuku server, -1 when permission is missing. */
        public final int uid;
        /** Server runs as root (0) or shell (2000). */
        public final boolean privileged;
        /** The executor answered "id -u" with the server's uid. */
        public final boolean verified;
        /** The built-in manager's control binder when it runs on the same server, else null. */
        public final IBinder managerBinder;

        public Capability(IBinder service, IBinder executor, int uid, boolean privileged, boolean verified,
                IBinder managerBinder) {
            this.service = service;
            this.executor = executor;
            this.uid = uid;
            this.privileged = privileged;
            this.verified = verified;
            this.managerBinder = managerBinder;
        }
    }

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Background thread for binder calls that must not block the caller's looper. */
    public final Handler handler;
    /** Shizuku user service running RemoteExecutor. */
    public final Shizuku.UserServiceArgs componentConfig;

    public volatile IRemoteExecutor remoteExecutor;
    public volatile IBinder executorBinder;
    public volatile Capability capability;
    public volatile boolean binding;
    public volatile long bindGeneration;
    public volatile int bindAttempt;
    public volatile String bindError = "";
    public volatile boolean bindRetryExhausted;
    /** The pending bind retry, removed once a bind connects. */
    public final Runnable scheduledRecheck;

    public volatile boolean permissionPending;
    public volatile boolean permissionDenied;
    /** Binder seen before a new Shizuku authorization, waited on until it is replaced. */
    public volatile IBinder staleBinder;
    public volatile long staleBinderDeadline;

    public final AtomicBoolean repairScheduled = new AtomicBoolean();
    public final AtomicBoolean recoveryScheduled = new AtomicBoolean();
    /** Run on every change notice (e.g. the home screen's refresh). */
    public volatile Runnable pendingHandler;
    /** Set when the probed server also hosts the built-in manager, which keeps the guard alive. */
    public volatile boolean keepAliveGranted;
    /** Kill switch handed to the executor's recovery watchdog. */
    public final Binder recoveryToken = new Binder();

    /** Root shell answer: null until asked. */
    private volatile Boolean rootGranted;
    private volatile JSONObject permissionStatus = new JSONObject();

    public Privileges(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        HandlerThread thread = new HandlerThread("privileges");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        int version = 1;
        try {
            version = (int) this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {
        }
        this.componentConfig = new Shizuku.UserServiceArgs(new ComponentName(this.context.getPackageName(), RemoteExecutor.class.getName()))
                .daemon(false)
                .processNameSuffix("executor")
                .debuggable(false)
                .version(version);
        this.scheduledRecheck = new RecoveryTask2(this, 0);
        Shizuku.addRequestPermissionResultListener(new ShizukuPermissionCallback(this), mainHandler);
        Shizuku.addBinderReceivedListenerSticky(this::onBinderReceived, mainHandler);
        Shizuku.addBinderDeadListener(this::onBinderDead, mainHandler);
    }

    private void onBinderReceived() {
        capability = null;
        mainHandler.post(new RecoveryTask2(this, 1));
        notifyChanged();
    }

    private void onBinderDead() {
        remoteExecutor = null;
        executorBinder = null;
        capability = null;
        binding = false;
        bindGeneration++;
        bindError = "Shizuku 服务已断开";
        notifyChanged();
    }

    // ---- state -------------------------------------------------------------------------------

    /** A Shizuku binder is present (alive or not). */
    public boolean hasBinder() {
        return Shizuku.getBinder() != null;
    }

    public boolean isBinderConnected() {
        try {
            return Shizuku.pingBinder();
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /** Shizuku is connected, new enough and has granted this app. */
    public boolean isExecutionAvailable() {
        try {
            return Shizuku.pingBinder() && !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    public boolean isExecutorReady() {
        IRemoteExecutor executor = remoteExecutor;
        IBinder binder = executor == null ? null : executor.asBinder();
        return binder != null && binder.isBinderAlive();
    }

    /** The built-in privileged server is requested and its control channel answers. */
    private boolean builtinReady() {
        try {
            return PrivilegedManagerClient.runtimeRequested(context) && PrivilegedManagerClient.hasControl();
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /** Ready to run commands on the chosen way: the root shell, or the built-in server / Shizuku executor. */
    public boolean isReady(boolean root) {
        if (root) return rootReady();
        if (builtinReady()) return true;
        if (!isExecutorReady()) return false;
        Capability current = probeCapability();
        return current != null && current.privileged && current.verified;
    }

    private boolean rootReady() {
        Boolean granted = rootGranted;
        return granted != null ? granted : requestRoot().optBoolean("ok");
    }

    public boolean isServiceBound() {
        return isExecutorReady();
    }

    /** Uid of the bound executor's server, 0 for the root shell, -1 when none. */
    public int getServiceUid() {
        Capability current = capability;
        if (current != null && isExecutorReady()) return current.uid;
        return Boolean.TRUE.equals(rootGranted) ? 0 : -1;
    }

    /** The built-in server keeps the guard alive once its control channel is up. */
    public boolean isKeepAliveReady() {
        return builtinReady();
    }

    /** Probes the Shizuku server once per connection (on the privileges thread, 5 s at most). */
    private Capability probeCapability() {
        Capability current = capability;
        if (current != null || !isExecutionAvailable()) return current;
        FutureTask<Object> task = new FutureTask<>(new CapabilityProbeCallable(this, Shizuku.getBinder(), remoteExecutor));
        if (Looper.myLooper() == handler.getLooper()) task.run();
        else handler.post(task);
        try {
            current = (Capability) task.get(5L, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(false);
            bindError = "Shizuku 能力检查失败：" + e.getClass().getSimpleName();
            return null;
        }
        // Cached only with a live executor, so a later bind probes again and verifies it.
        if (current.executor != null) capability = current;
        keepAliveGranted = current.managerBinder != null;
        return current;
    }

    // ---- scheduling (RecoveryTask2 steps) ----------------------------------------------------

    /** Tries a bind of the executor service. */
    public void scheduleRefresh() {
        mainHandler.post(new RecoveryTask2(this, 0));
    }

    /** After a grant: clears exhausted retries, then binds. */
    public void scheduleRecheck() {
        mainHandler.post(new RecoveryTask2(this, 4));
    }

    /** At most one change notice is queued at a time. */
    public void notifyChanged() {
        if (repairScheduled.compareAndSet(false, true)) {
            mainHandler.post(new RecoveryTask2(this, 5));
        }
    }

    public void scheduleStatusUpdate() {
        handler.post(new RecoveryTask2(this, 7));
    }

    public void scheduleRuntimeRecovery() {
        handler.post(new RecoveryTask2(this, 6));
        handler.post(new RecoveryTask2(this, 2));
    }

    /** A bind failed or dropped: retry with a growing delay until MAX_BIND_ATTEMPTS. */
    public void onRecoveryFailed() {
        capability = null;
        mainHandler.removeCallbacks(scheduledRecheck);
        if (bindAttempt >= MAX_BIND_ATTEMPTS) {
            bindRetryExhausted = true;
            AppLog.log("WARN", "privileges", "执行服务连接失败：" + bindError);
        } else if (isExecutionAvailable()) {
            mainHandler.postDelayed(scheduledRecheck, 2000L * Math.max(1, bindAttempt));
        }
        notifyChanged();
    }

    /** Drops the connection state and connects again, e.g. after another authorization was chosen. */
    public void reload() {
        rootGranted = null;
        capability = null;
        permissionDenied = false;
        mainHandler.post(new RecoveryTask2(this, 1));
        notifyChanged();
    }

    /**
     * Keeps the executor's recovery watchdog in step with strong protection: on while its token is
     * valid, off otherwise.
     */
    public void runRecoveryCheck() {
        try {
            IRemoteExecutor executor = remoteExecutor;
            if (executor == null || !isExecutorReady()) return;
            GuardEngine engine = GuardApp.engineFrom(context);
            StrongProtection protection = engine == null ? null : engine.strongProtection;
            String token = protection == null ? "" : protection.prefs.getString("token", "");
            if (protection != null && protection.isTokenValid(token)) {
                configureRecovery(token, recoveryToken, true);
            } else {
                new CapabilityProbeCallable(this, executor, recoveryToken).call();
            }
        } catch (Exception | LinkageError e) {
            AppLog.log("WARN", "privileges", "恢复检查失败：" + e.getClass().getSimpleName());
        } finally {
            recoveryScheduled.set(false);
        }
    }

    /** Sets the recovery session on the channel in use: the root recovery client or the executor. */
    public JSONObject configureRecovery(String token, Binder killSwitch, boolean enabled) {
        try {
            if (useRoot()) {
                return RootRecoveryClient.recoverSession(context, token, killSwitch, enabled);
            }
            IRemoteExecutor executor = remoteExecutor;
            if (executor == null || !isExecutorReady()) {
                scheduleRefresh();
                return ProcessRunner.failureResult("Shizuku 执行服务未连接");
            }
            return new JSONObject(executor.selfRecovery(context.getPackageName(),
                    new ComponentName(context, GuardKeepAliveService.class).flattenToString(), token, killSwitch, enabled));
        } catch (Exception | LinkageError e) {
            return ProcessRunner.failureResult("恢复会话设置失败：" + e.getClass().getSimpleName());
        }
    }

    /** Root recovery for strong protection's current token. */
    public JSONObject tryRootRecovery() {
        GuardEngine engine = GuardApp.engineFrom(context);
        String token = engine == null || engine.strongProtection == null ? "" : engine.strongProtection.prefs.getString("token", "");
        if (token.isEmpty()) return ProcessRunner.failureResult("没有有效的恢复会话");
        if (!rootReady()) return ProcessRunner.failureResult("Root 未授权");
        return RootRecoveryClient.recoverSession(context, token, recoveryToken, true);
    }

    // ---- authorization -----------------------------------------------------------------------

    /** Asks Shizuku for its permission; the answer arrives in ShizukuPermissionCallback. */
    public JSONObject requestShizukuPermission() {
        try {
            if (!isBinderConnected()) {
                return ProcessRunner.failureResult("Shizuku 未运行或未连接");
            }
            if (Shizuku.isPreV11()) {
                return ProcessRunner.failureResult("Shizuku 版本过旧，请升级");
            }
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                permissionPending = false;
                permissionDenied = false;
                scheduleRecheck();
                return new JSONObject().put("ok", true).put("granted", true).put("message", "Shizuku 已授权，正在连接");
            }
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                permissionDenied = true;
                bindError = "Shizuku 授权已被拒绝，请在 Shizuku 中手动允许";
                notifyChanged();
                return ProcessRunner.failureResult(bindError);
            }
            permissionPending = true;
            permissionDenied = false;
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE);
            notifyChanged();
            return new JSONObject().put("ok", true).put("permissionPending", true).put("message", "请在 Shizuku 授权框中选择允许");
        } catch (Exception | LinkageError e) {
            permissionPending = false;
            return ProcessRunner.failureResult("Shizuku.requestPermission: " + e);
        }
    }

    /** Asks libsu's main shell whether it is a root shell (reopened once) and remembers the answer. */
    public JSONObject requestRoot() {
        try {
            // Touching RootStarter runs its static block, which installs the shell builder before
            // the first shell exists.
            RootStarter.shellQuote("");
            boolean root = com.topjohnwu.superuser.Shell.getShell().isRoot();
            if (!root) {
                com.topjohnwu.superuser.Shell cached = com.topjohnwu.superuser.Shell.getCachedShell();
                if (cached != null) cached.close();
                root = com.topjohnwu.superuser.Shell.getShell().isRoot();
            }
            rootGranted = root;
            notifyChanged();
            return new JSONObject().put("ok", root).put("uid", root ? 0 : -1)
                    .put("message", root ? "Root 已授权" : "当前设备未向本应用提供 Root 身份");
        } catch (Exception | LinkageError e) {
            rootGranted = false;
            return ProcessRunner.failureResult("Root 检查失败：" + e.getClass().getSimpleName());
        }
    }

    /** Reads the app's own permissions (overlay, accessibility, notifications, battery). */
    public JSONObject checkPermissionsStatus() {
        JSONObject result = new JSONObject();
        try {
            String services = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            String own = new ComponentName(context, EmergencyAccessibilityService.class).flattenToString();
            android.os.PowerManager power = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            android.app.NotificationManager notifications =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            result.put("ok", true)
                    .put("overlay", Settings.canDrawOverlays(context))
                    .put("accessibility", services != null && services.contains(own))
                    .put("accessibilityConnected", EmergencyAccessibilityService.connectedService != null)
                    .put("notifications", notifications == null || notifications.areNotificationsEnabled())
                    .put("batteryOptimizationIgnored", power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        permissionStatus = result;
        return result;
    }

    /** The privileges section of the home status: which way is in use and whether it is ready. */
    public JSONObject status(boolean root) {
        JSONObject result = defaultStatus();
        try {
            boolean builtin = builtinReady();
            Capability current = root || builtin ? capability : probeCapability();
            boolean ready = isReady(root);
            result.put("ready", ready)
                    .put("source", root ? "root" : builtin ? "builtin" : "shizuku")
                    .put("binder", isBinderConnected())
                    .put("permissionGranted", isExecutionAvailable())
                    .put("executorReady", isExecutorReady())
                    .put("uid", current == null ? getServiceUid() : current.uid)
                    .put("verified", current != null && current.verified)
                    .put("keepAlive", isKeepAliveReady() || keepAliveGranted)
                    .put("permissions", permissionStatus);
            if (root) result.put("rootGranted", Boolean.TRUE.equals(rootGranted));
            EvmefenAccess evmefen = ((GuardApp) context.getApplicationContext()).evmefenAccess;
            if (evmefen != null) result.put("evmefen", evmefen.getStatus());
            if (!ready && result.optString("message").isEmpty()) {
                result.put("message", root ? "等待 Root 授权" : bindError.isEmpty() ? "等待 Shizuku 连接" : bindError);
            }
        } catch (Exception | LinkageError e) {
            try {
                result.put("message", "授权状态读取失败：" + e.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /** Status from the fields alone, without any binder call. */
    public JSONObject defaultStatus() {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true)
                    .put("ready", false)
                    .put("source", "")
                    .put("binding", binding)
                    .put("bindAttempt", bindAttempt)
                    .put("bindRetryExhausted", bindRetryExhausted)
                    .put("bindError", bindError)
                    .put("permissionPending", permissionPending)
                    .put("permissionDenied", permissionDenied)
                    .put("message", "");
        } catch (JSONException ignored) {
        }
        return result;
    }

    // ---- commands ----------------------------------------------------------------------------

    private boolean useRoot() {
        GuardEngine engine = GuardApp.engineFrom(context);
        return engine != null && engine.isRoot();
    }

    /**
     * Runs one command on the best way: root when asked, else the built-in server, else the
     * Shizuku executor (waiting up to 3 s for a bind that is under way). quiet leaves a failure
     * out of the log.
     */
    public JSONObject runCommand(String[] args, boolean root, boolean quiet) {
        JSONObject result;
        String channel = root ? "root" : "shizuku";
        try {
            if (args == null || args.length == 0) {
                result = ProcessRunner.failureResult("命令为空");
            } else if (root) {
                result = runRoot(args);
            } else if (builtinReady()) {
                channel = "builtin";
                result = new JSONObject(PrivilegedManagerClient.control().execute(args));
            } else {
                IRemoteExecutor executor = awaitExecutor();
                result = executor == null
                        ? ProcessRunner.failureResult(isExecutionAvailable() ? "Shizuku 执行服务未连接" : "Shizuku 未连接或未授权")
                        : new JSONObject(executor.execute(args));
            }
            result.put("channel", channel);
        } catch (Exception | LinkageError e) {
            result = ProcessRunner.failureResult("执行通道异常：" + e.getClass().getSimpleName());
        }
        if (!quiet && !result.optBoolean("ok") && args != null && args.length > 0) {
            AppLog.log("WARN", "privileges", args[0] + (args.length > 1 ? " " + args[1] : "") + "：" + result.optString("message", result.optString("stderr")));
        }
        return result;
    }

    private IRemoteExecutor awaitExecutor() {
        if (isExecutorReady()) return remoteExecutor;
        if (!isExecutionAvailable()) return null;
        scheduleRefresh();
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        long deadline = SystemClock.elapsedRealtime() + 3000L;
        while (!isExecutorReady() && SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return isExecutorReady() ? remoteExecutor : null;
    }

    /** Root: the same command guard as the executor, then the quoted words in the root shell. */
    private JSONObject runRoot(String[] args) throws JSONException {
        JSONObject guard = CommandGuard.checkCommand(context, args);
        if (!guard.optBoolean("ok")) return guard;
        if (!rootReady()) return ProcessRunner.failureResult("Root 未授权");
        StringBuilder script = new StringBuilder();
        for (String arg : args) {
            if (script.length() > 0) script.append(' ');
            script.append(RootStarter.shellQuote(arg));
        }
        List<String> out = new ArrayList<>();
        List<String> err = new ArrayList<>();
        com.topjohnwu.superuser.Shell.Result result = com.topjohnwu.superuser.Shell.cmd(script.toString()).to(out, err).exec();
        return new JSONObject().put("ok", result.getCode() == 0)
                .put("exitCode", result.getCode())
                .put("stdout", String.join("\n", out))
                .put("stderr", String.join("\n", err));
    }

    /** The native core's command hand-off (ScriptInterception.Transport): a JSON argument array in, the result's JSON out. */
    public String dispatchNative(String argsJson, boolean root) {
        try {
            JSONArray array = new JSONArray(argsJson);
            String[] args = new String[array.length()];
            for (int i = 0; i < args.length; i++) args[i] = array.getString(i);
            return runCommand(args, root, false).toString();
        } catch (Exception | LinkageError e) {
            return ProcessRunner.failureResult("命令参数无效").toString();
        }
    }

    /** For an authorized intervention: runs only a command aimed at target, never at this app. */
    public JSONObject revokeCommand(String[] args, String target, boolean root) {
        if (target == null || target.isEmpty() || target.equals(context.getPackageName())
                || args == null || !java.util.Arrays.asList(args).contains(target)) {
            return ProcessRunner.failureResult("命令目标与授权目标不一致");
        }
        JSONObject result = runCommand(args, root, false);
        try {
            result.put("target", target);
        } catch (JSONException ignored) {
        }
        return result;
    }

    private String userId() {
        return String.valueOf(android.os.Process.myUid() / 100000);
    }

    // ---- package state -----------------------------------------------------------------------

    /** The package's state as PackageManager shows it to this app. hidden is only a hint here. */
    public JSONObject queryPackageState(String packageName) {
        JSONObject state = new JSONObject();
        try {
            state.put("ok", true).put("packageName", packageName);
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo(packageName,
                        PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
            } catch (PackageManager.NameNotFoundException absent) {
                return state.put("present", false).put("installed", false).put("disabled", false)
                        .put("suspended", false).put("hidden", false).put("hiddenVerified", false)
                        .put("enabledSetting", 0).put("method", "none");
            }
            int enabledSetting = 0;
            try {
                enabledSetting = pm.getApplicationEnabledSetting(packageName);
            } catch (IllegalArgumentException ignored) {
            }
            boolean installed = (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            boolean disabled = !info.enabled || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            boolean suspended = (info.flags & ApplicationInfo.FLAG_SUSPENDED) != 0;
            boolean hidden = false;
            try {
                // ApplicationInfo.PRIVATE_FLAG_HIDDEN (1) in the hidden privateFlags field.
                hidden = (ApplicationInfo.class.getField("privateFlags").getInt(info) & 1) != 0;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            state.put("present", true).put("installed", installed).put("disabled", disabled)
                    .put("suspended", suspended).put("hidden", hidden).put("hiddenVerified", false)
                    .put("enabledSetting", enabledSetting)
                    .put("method", hidden ? "hidden" : suspended ? "suspended" : disabled ? "disabled" : "none");
        } catch (JSONException ignored) {
        }
        return state;
    }

    /** Asks the system (dumpsys) whether the package is installed and hidden for this user. */
    public JSONObject queryHidden(String packageName, boolean root) {
        JSONObject dump = runCommand(new String[]{"dumpsys", "package", packageName}, root, true);
        try {
            if (!dump.optBoolean("ok")) {
                return ProcessRunner.failureResult(dump.optString("message", "无法读取应用隐藏状态"));
            }
            String text = dump.optString("stdout");
            String trimmed = text.trim();
            if (trimmed.startsWith("Unable to find package: " + packageName) || !text.contains("Package [" + packageName + "]")) {
                return new JSONObject().put("ok", true).put("installed", false).put("hidden", false);
            }
            Matcher line = Pattern.compile("(?m)^\\s*User " + userId() + ":([^\\r\\n]*)$").matcher(text);
            if (!line.find()) return ProcessRunner.failureResult("未找到当前用户的安装状态");
            Matcher installed = Pattern.compile("(?:^|\\s)installed=(true|false)(?:\\s|$)").matcher(line.group(1));
            Matcher hidden = Pattern.compile("(?:^|\\s)hidden=(true|false)(?:\\s|$)").matcher(line.group(1));
            if (!installed.find() || !hidden.find()) return ProcessRunner.failureResult("当前用户的安装状态不完整");
            return new JSONObject().put("ok", true)
                    .put("installed", Boolean.parseBoolean(installed.group(1)))
                    .put("hidden", Boolean.parseBoolean(hidden.group(1)));
        } catch (JSONException e) {
            return ProcessRunner.failureResult("无法读取应用隐藏状态");
        }
    }

    /** queryPackageState with the hidden flag confirmed by the system when the query works. */
    public JSONObject verifyHiddenState(String packageName, boolean root) {
        JSONObject state = queryPackageState(packageName);
        JSONObject hidden = queryHidden(packageName, root);
        if (hidden.optBoolean("ok")) {
            try {
                boolean isHidden = hidden.optBoolean("hidden");
                state.put("hidden", isHidden).put("hiddenVerified", true)
                        .put("installed", hidden.optBoolean("installed"))
                        .put("present", state.optBoolean("present") || hidden.optBoolean("installed") || isHidden);
                if (isHidden) state.put("method", "hidden");
            } catch (JSONException ignored) {
            }
        }
        return state;
    }

    public JSONObject checkInstalled(String packageName) {
        JSONObject state = queryPackageState(packageName);
        try {
            return new JSONObject().put("ok", true).put("installed", state.optBoolean("installed") || state.optBoolean("hidden"));
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** The package exists for this user and is no protected target, so the guard may act on it. */
    public boolean isManaged(String packageName) {
        try {
            if (packageName == null || packageName.equals(context.getPackageName())) return false;
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            return !CommandGuard.isProtectedTarget(context, packageName, info, android.os.Process.myUid());
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /** Lifts hide, suspend and disable while condition holds; the answer carries the state after. */
    public JSONObject restorePackage(String packageName, boolean root, BooleanSupplier condition) {
        JSONArray steps = new JSONArray();
        boolean ok = true;
        try {
            for (String verb : new String[]{"unhide", "unsuspend", "enable"}) {
                if (condition != null && !condition.getAsBoolean()) {
                    return ProcessRunner.failureResult("目标已变化，已停止恢复").put("cancelled", true).put("steps", steps);
                }
                JSONObject step = runCommand(new String[]{"pm", verb, "--user", userId(), packageName}, root, false);
                steps.put(new JSONObject().put("command", verb).put("ok", step.optBoolean("ok"))
                        .put("message", step.optString("message", step.optString("stderr"))));
                ok &= step.optBoolean("ok");
            }
            JSONObject after = queryPackageState(packageName);
            boolean restored = !after.optBoolean("disabled") && !after.optBoolean("suspended") && !after.optBoolean("hidden");
            return new JSONObject().put("ok", ok && restored).put("steps", steps).put("state", after)
                    .put("message", ok && restored ? "应用已恢复" : "恢复未完成");
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** Whether the package holds an enabled accessibility service or the overlay app-op. */
    public JSONObject queryUiPermissions(String packageName) {
        try {
            String services = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            boolean accessibility = !accessibilityServicesOf(services, packageName).isEmpty();
            JSONObject overlay = runCommand(new String[]{"appops", "get", "--user", userId(), packageName, "SYSTEM_ALERT_WINDOW"}, useRoot(), true);
            if (!overlay.optBoolean("ok")) {
                return ProcessRunner.failureResult(overlay.optString("message", "无法读取悬浮窗授权")).put("accessibility", accessibility);
            }
            boolean overlayAllowed = overlay.optString("stdout").contains("allow");
            return new JSONObject().put("ok", true).put("accessibility", accessibility).put("overlay", overlayAllowed);
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    private static List<String> accessibilityServicesOf(String services, String packageName) {
        List<String> owned = new ArrayList<>();
        if (services == null) return owned;
        for (String entry : services.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(entry);
            if (component != null && component.getPackageName().equals(packageName)) owned.add(entry);
        }
        return owned;
    }

    /**
     * Removes the package's accessibility services and denies its overlay while condition holds;
     * with requireBoth the answer is ok only when both are gone.
     */
    public JSONObject revokeUiPermissions(String packageName, boolean requireBoth, BooleanSupplier condition) {
        try {
            boolean root = useRoot();
            if (condition != null && !condition.getAsBoolean()) {
                return ProcessRunner.failureResult("目标已变化，已取消撤销").put("cancelled", true);
            }
            String services = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            List<String> owned = accessibilityServicesOf(services, packageName);
            JSONObject accessibility = new JSONObject().put("ok", true);
            if (!owned.isEmpty()) {
                List<String> kept = new ArrayList<>();
                for (String entry : services.split(":")) {
                    if (!entry.isEmpty() && !owned.contains(entry)) kept.add(entry);
                }
                accessibility = runCommand(accessibilityServicesCommand(kept), root, false);
            }
            if (condition != null && !condition.getAsBoolean()) {
                return ProcessRunner.failureResult("目标已变化，已取消撤销").put("cancelled", true);
            }
            JSONObject overlay = runCommand(new String[]{"appops", "set", "--user", userId(), packageName, "SYSTEM_ALERT_WINDOW", "deny"}, root, false);
            JSONObject after = queryUiPermissions(packageName);
            boolean accessibilityGone = after.optBoolean("ok") && !after.optBoolean("accessibility");
            boolean overlayGone = after.optBoolean("ok") && !after.optBoolean("overlay");
            boolean ok = accessibilityGone && (!requireBoth || overlayGone);
            return new JSONObject().put("ok", ok).put("accessibility", accessibility).put("overlay", overlay).put("after", after)
                    .put("message", ok ? "已撤销界面权限" : "界面权限撤销未确认");
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** Writes the enabled accessibility services list; an empty list deletes the setting. */
    private String[] accessibilityServicesCommand(List<String> services) {
        return services.isEmpty()
                ? new String[]{"settings", "--user", userId(), "delete", "secure", "enabled_accessibility_services"}
                : new String[]{"settings", "--user", userId(), "put", "secure", "enabled_accessibility_services", String.join(":", services)};
    }

    /** Android 13+: puts the package's restricted settings back under restriction, on the engine's channel. */
    public JSONObject revokeRestrictedSettings(String packageName, GuardEngine engine) {
        boolean root = engine != null && engine.isRoot();
        try {
            if (Build.VERSION.SDK_INT < 33) return ProcessRunner.failureResult("当前系统不支持受限设置");
            JSONObject set = runCommand(new String[]{"appops", "set", "--user", userId(), packageName, "ACCESS_RESTRICTED_SETTINGS", "deny"}, root, false);
            if (!set.optBoolean("ok")) return set;
            JSONObject get = runCommand(new String[]{"appops", "get", "--user", userId(), packageName, "ACCESS_RESTRICTED_SETTINGS"}, root, true);
            boolean restricted = get.optBoolean("ok") && !get.optString("stdout").contains("allow");
            return new JSONObject().put("ok", restricted).put("message", restricted ? "已恢复受限设置限制" : "受限设置状态未确认");
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** Writes this app's accessibility service back into the secure settings (off then on when toggle). */
    public JSONObject rebindAccessibility(boolean root, boolean toggle) {
        try {
            String own = new ComponentName(context, EmergencyAccessibilityService.class).flattenToString();
            String services = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            List<String> kept = new ArrayList<>();
            if (services != null) {
                for (String entry : services.split(":")) {
                    if (!entry.isEmpty() && !entry.equals(own)) kept.add(entry);
                }
            }
            if (toggle) runCommand(accessibilityServicesCommand(kept), root, false);
            kept.add(own);
            JSONObject put = runCommand(accessibilityServicesCommand(kept), root, false);
            JSONObject enable = runCommand(new String[]{"settings", "--user", userId(), "put", "secure", "accessibility_enabled", "1"}, root, false);
            return new JSONObject().put("ok", put.optBoolean("ok") && enable.optBoolean("ok")).put("services", put).put("enabled", enable);
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    // ---- intervention ------------------------------------------------------------------------

    /** The install the snapshot describes is still there and the extra condition holds. */
    public boolean isTargetStillValid(InterventionSnapshot snapshot, BooleanSupplier condition) {
        return snapshot != null && snapshot.isStillValid(context) && (condition == null || condition.getAsBoolean());
    }

    /**
     * Approved: removes the authorities the snapshot recorded (its accessibility services and
     * device admins) while the install is unchanged. Declined: changes nothing.
     */
    public JSONObject authorizeIntervention(InterventionSnapshot snapshot, Boolean approved, Object authority) {
        try {
            JSONObject result = new JSONObject().put("packageName", snapshot.packageName).put("authority", String.valueOf(authority));
            if (!Boolean.TRUE.equals(approved)) {
                return result.put("ok", true).put("approved", false).put("message", "用户未批准，未撤销权限");
            }
            if (!isTargetStillValid(snapshot, null)) {
                return result.put("ok", false).put("cancelled", true).put("message", "介入目标已变化，已取消处置");
            }
            boolean root = useRoot();
            JSONArray steps = new JSONArray();
            boolean ok = true;
            for (String admin : snapshot.activeAdmins) {
                JSONObject step = runCommand(new String[]{"dpm", "remove-active-admin", "--user", userId(), admin}, root, false);
                steps.put(step.put("admin", admin));
                ok &= step.optBoolean("ok");
            }
            if (!snapshot.accessibilityServices.isEmpty()) {
                JSONObject step = revokeUiPermissions(snapshot.packageName, false, new GuardCheck(this, snapshot, null));
                steps.put(step);
                ok &= step.optBoolean("ok");
            }
            return result.put("ok", ok).put("approved", true).put("steps", steps)
                    .put("message", ok ? "已撤销目标权限" : "部分权限撤销未确认");
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** Force-stops and suspends the snapshot's package while it is still the same install and callback allows. */
    public JSONObject applyContainment(InterventionSnapshot snapshot, Boolean root, BooleanSupplier callback) {
        BooleanSupplier guard = new GuardCheck(this, snapshot, callback);
        try {
            if (!guard.getAsBoolean()) {
                return ProcessRunner.failureResult("目标已变化，已取消隔离").put("cancelled", true);
            }
            boolean useRoot = Boolean.TRUE.equals(root);
            JSONObject stop = runCommand(new String[]{"am", "force-stop", "--user", userId(), snapshot.packageName}, useRoot, false);
            if (!guard.getAsBoolean()) {
                return ProcessRunner.failureResult("目标已变化，已取消隔离").put("cancelled", true).put("stopResult", stop);
            }
            JSONObject suspend = runCommand(new String[]{"pm", "suspend", "--user", userId(), snapshot.packageName}, useRoot, false);
            return new JSONObject().put("ok", suspend.optBoolean("ok")).put("method", "suspended")
                    .put("stopResult", stop).put("suspendResult", suspend).put("state", queryPackageState(snapshot.packageName));
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    /** Confirms the containment holds: same install, callback allows, and the package is suspended. */
    public JSONObject verifyContainment(InterventionSnapshot snapshot, Boolean root, BooleanSupplier callback) {
        try {
            if (!isTargetStillValid(snapshot, callback)) {
                return ProcessRunner.failureResult("目标已变化").put("cancelled", true);
            }
            JSONObject state = Boolean.TRUE.equals(root) || isReady(false)
                    ? verifyHiddenState(snapshot.packageName, Boolean.TRUE.equals(root))
                    : queryPackageState(snapshot.packageName);
            boolean contained = state.optBoolean("suspended") || state.optBoolean("hidden") || state.optBoolean("disabled");
            return new JSONObject().put("ok", contained).put("contained", contained).put("state", state);
        } catch (JSONException e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }
}
