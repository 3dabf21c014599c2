/*
 * Keeps the app-side state for the built-in privileged server in static fields and in one private
 * preferences file. The stored settings are turned into an app_process launch command, which runs
 * through su or a wireless ADB shell; the launch counts as successful only when the echoed marker
 * comes back. When the server hands back its binders, onControlBinder swaps the volatile control
 * reference under the class lock and links a death handler. It then queues the shutdown of any
 * replaced server and the provisioning of the new one on background executors. Every control call
 * copies the control field into a local first, so a concurrent death or swap cannot null it
 * mid-call, and most failures are recorded as lastError instead of thrown. Approval requests
 * pushed by the server stay in a concurrent map until they are answered, dismissed, or the channel
 * dies.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.garnolio.guard.adb.AdbWireless;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App side of the built-in privileged server: its settings (runtime switch, launch channel,
 * scope, token), the launch command for root / ADB / Shizuku, the control binder the server hands
 * over through PrivilegedControlProvider, the server's approval requests and the control calls
 * the rest of the app makes.
 */
public abstract class PrivilegedManagerClient {
    /**
     * Name of the private preferences file holding the enabled, authorization, channel, token,
     * scope, suppression and clientAccess settings read throughout this class.
     */
    static final String PREFERENCES = "moonshot-privileged";
    /**
     * The launch command echoes this only after the backgrounded subshell returns success, and
     * both launch paths treat its presence in the output as proof that the command ran.
     */
    static final String LAUNCH_MARKER = "moonshot-launch-ok";
    /**
     * Main class handed to app_process; it is loaded from the APK given as -Djava.class.path in
     * the launch command.
     */
    private static final String SERVER_CLASS = "com.garnolio.guard.privileged.ServerBootstrap";

    /**
     * Set once by attach; context(null) returns null until then, so tasks queued before attach get
     * a null context.
     */
    private static volatile Context appContext;
    /**
     * Written together with service under the class lock in onControlBinder and onControlDied;
     * readers copy it into a local before use.
     */
    private static volatile IPrivilegedControl control;
    private static volatile IBinder service;
    private static volatile String lastError = "";
    private static volatile String lastEvidence = "";
    private static volatile String lastLaunch = "";
    /**
     * Cleared only by finishStatusRequest with a matching value, so a late answer carrying an
     * older token leaves a newer request pending.
     */
    private static volatile long statusToken;
    /** Approval requests and notices from the server, by request id. */
    static final Map<String, JSONObject> approvals = new ConcurrentHashMap<>();
    /**
     * A single thread, so refresh and provisioning tasks for successive binders run in the order
     * they were queued.
     */
    static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor(new ExecutorThreadFactory(3));
    /**
     * Cached pool, so a shutdown call that blocks on one old server does not hold up the
     * retirement of another.
     */
    static final ExecutorService retirementExecutor = Executors.newCachedThreadPool(new ExecutorThreadFactory(2));

    // ---------------------------------------------------------------- settings

    public static void attach(Context context) {
        // Only the first non-null context is kept; its application context is preferred, and the
        // given context is used when that is null.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    /** The attached application context, or the given one while nothing is attached. */
    public static Context context(Context fallback) {
        Context attached = appContext;
        return attached != null ? attached : fallback;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Whether the user switched the built-in privileged runtime on. */
    public static boolean runtimeRequested(Context context) {
        // A null context yields false rather than throwing; the switch defaults to off.
        return context != null && preferences(context).getBoolean("enabled", false);
    }

    /** Whether the built-in privilege is the chosen authorization source. */
    public static boolean selected(Context context) {
        return context != null && "builtin".equals(preferences(context).getString("authorization", ""));
    }

    /** root, shizuku, adb_wireless, adb_usb or manual; "" when not configured. */
    public static String configuredChannel(Context context) {
        return context == null ? "" : preferences(context).getString("channel", "");
    }

    /** The 32-hex token the server must present to PrivilegedControlProvider. */
    public static synchronized String token(Context context) {
        // Synchronized so two first callers cannot each generate and store a different token.
        SharedPreferences preferences = preferences(context);
        String token = preferences.getString("token", "");
        // Any stored value that is not exactly 32 lowercase hex digits is replaced, whether
        // missing, empty or altered. The 16 random bytes give 32 digits; for example, byte -1 is
        // masked to 255 and printed as "ff".
        if (!token.matches("[a-f0-9]{32}")) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            token = builder.toString();
            // apply() updates the in-memory preferences at once, so the next token() call returns
            // this value even before the disk write finishes.
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }

    /** A server that names a channel must name the configured one. */
    public static boolean acceptsServerChannel(Context context, String channel) {
        // A null or empty channel is accepted, for example a server started with an empty
        // --channel= from an app that has no channel configured.
        return channel == null || channel.isEmpty() || channel.equals(configuredChannel(context));
    }

    /**
     * Chooses the app's privilege source. Any source other than "builtin" switches the built-in
     * runtime off and retires its server.
     */
    public static JSONObject selectAuthorization(Context context, String source) {
        // The source must be 1 to 32 lowercase letters or underscores; anything else is rejected
        // before it is stored.
        if (context == null || source == null || !source.matches("[a-z_]{1,32}")) {
            return ProcessRunner.failureResult("授权来源无效");
        }
        preferences(context).edit().putString("authorization", source).apply();
        // The runtime is switched off only if it was on. Shutting down the live server happens on
        // the retirement executor, so the caller never waits on a binder call.
        if (!"builtin".equals(source) && runtimeRequested(context)) {
            preferences(context).edit().putBoolean("enabled", false).apply();
            IPrivilegedControl current = control;
            if (current != null) retirementExecutor.execute(new PrivilegedManagerTask(current, context, 0));
        }
        try {
            return new JSONObject().put("ok", true).put("source", source);
        } catch (Exception e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- evidence

    public static void recordError(String message) {
        // recordError("") clears the error without logging, which is how successful provisioning
        // and refresh reset it.
        lastError = message == null ? "" : message;
        if (!lastError.isEmpty()) AppLog.log("WARN", "privileged", lastError);
    }

    public static String lastEvidence() {
        return lastEvidence;
    }

    public static void setLastEvidence(String text) {
        lastEvidence = text == null ? "" : text;
    }

    public static void recordRootEvidence(String text) {
        setLastEvidence(text);
    }

    public static void recordRootLaunch(boolean executed, String output) {
        lastLaunch = "root:" + (executed ? "executed" : "failed");
        setLastEvidence(output);
    }

    public static void recordShizukuLaunch(boolean started, String output) {
        lastLaunch = "shizuku:" + (started ? "started" : "unconfirmed");
        setLastEvidence(output);
    }

    /** Last non-blank line of the text, at most 200 characters. */
    public static String summarize(String text) {
        // Null or whitespace-only text returns a fixed placeholder instead of an empty string.
        if (text == null || text.trim().isEmpty()) return "无输出";
        // Trimming first drops trailing blank lines, so "a\nb  \n\n" becomes "a\nb" and the result
        // is "b".
        String[] lines = text.trim().split("\n");
        String last = lines[lines.length - 1].trim();
        // Over 200 characters, the tail is kept: a 250-character line loses its first 50.
        return last.length() > 200 ? last.substring(last.length() - 200) : last;
    }

    // ---------------------------------------------------------------- launching

    /** "" when this device can start the server, else why not. */
    public static String starterCompatibilityError(Context context) {
        // Devices below API 26 are refused before any path checks run.
        if (Build.VERSION.SDK_INT < 26) return "内置特权需要 Android 8.0 及以上";
        if (context == null || context.getApplicationInfo() == null
                || context.getApplicationInfo().sourceDir == null) return "无法确认本应用安装路径";
        return "";
    }

    /**
     * The shell command that starts ServerBootstrap through app_process with the stored settings
     * and prints the launch marker. Mode 0 is the command as run; other modes are the same command
     * without the background start (to run in a terminal). "" when it can't be built.
     */
    public static String buildDiagnosticCommand(Context context, int mode) {
        if (context == null || !starterCompatibilityError(context).isEmpty()) return "";
        SharedPreferences preferences = preferences(context);
        String apk = context.getApplicationInfo().sourceDir;
        // The APK path is wrapped in single quotes in the command, so a path containing a quote
        // would end the quoting; no command is built in that case.
        if (apk.indexOf('\'') >= 0) return "";
        // The Android user id is uid / 100000; for example, uid 1010123 gives user 10.
        int uid = context.getApplicationInfo().uid;
        StringBuilder command = new StringBuilder("/system/bin/app_process -Djava.class.path='").append(apk)
                .append("' /system/bin --nice-name=moonshot_server ").append(SERVER_CLASS)
                .append(" --pkg=").append(context.getPackageName())
                .append(" '--apk=").append(apk).append('\'')
                .append(" --token=").append(token(context))
                .append(" --uid=").append(uid)
                .append(" --user=").append(uid / 100000)
                .append(" --channel=").append(configuredChannel(context))
                .append(" --scope=").append(preferences.getBoolean("global", true) ? "all" : "selected")
                .append(" --clients=").append(joined(preferences.getStringSet("clients", null)))
                .append(" --allowlist=").append(joined(allowlist(context)))
                .append(" --suppress=").append(preferences.getString("suppression", "off"))
                .append(" --strip-accessibility=").append(preferences.getBoolean("stripAccessibility", true) ? 1 : 0)
                .append(" --strip-overlay=").append(preferences.getBoolean("stripOverlay", true) ? 1 : 0)
                .append(" --stop-scripts=").append(preferences.getBoolean("stopScripts", true) ? 1 : 0);
        // Any non-zero mode returns the bare foreground command.
        if (mode != 0) return command.toString();
        // Mode 0 detaches the server in a subshell with all three streams redirected, so the
        // calling shell can exit right away and print the marker.
        return "(" + command + " </dev/null >/dev/null 2>&1 &) && echo " + LAUNCH_MARKER;
    }

    /**
     * Names failing isValidPackageName are skipped; a null or empty set yields "", giving for
     * example "--clients=".
     */
    private static String joined(Set<String> values) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (!CommandPolicy.isValidPackageName(value)) continue;
                if (builder.length() > 0) builder.append(',');
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /** Packages the user exempts: the stored allowlist plus the script allowlist. */
    static Set<String> allowlist(Context context) {
        // getStringSet's result must not be modified, so it is copied into a new ordered set
        // before the script allowlist keys are added.
        Set<String> result = new LinkedHashSet<>(preferences(context).getStringSet("allowlist", new LinkedHashSet<>()));
        // The script allowlist contributes the keys of its own preferences file; the values are
        // ignored.
        result.addAll(context.getSharedPreferences("script_allowlist", Context.MODE_PRIVATE).getAll().keySet());
        return result;
    }

    /** Runs the launch command through su. */
    public static JSONObject launchViaRoot(Context context) {
        String command = buildDiagnosticCommand(context, 0);
        if (command.isEmpty()) return ProcessRunner.failureResult("无法生成内置特权启动命令");
        try {
            // stderr is merged into stdout so a single read captures su's error messages alongside
            // the marker.
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            // Closing stdin gives the su shell end of input, so it does not wait for more
            // commands.
            process.getOutputStream().close();
            StringBuilder output = new StringBuilder();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Reading stops at end of stream or once 65536 characters are collected; the last
                // chunk can push the total past that limit by up to one buffer.
                while ((count = input.read(buffer)) != -1 && output.length() < 65536) {
                    output.append(new String(buffer, 0, count, java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            // After 15 seconds the process is killed. An unfinished process counts as failed, and
            // exitValue is only read when it has finished.
            boolean finished = process.waitFor(15, TimeUnit.SECONDS);
            if (!finished) process.destroyForcibly();
            boolean ok = finished && process.exitValue() == 0 && output.indexOf(LAUNCH_MARKER) >= 0;
            // executed=true means su was started, even if the marker never appeared; only an
            // exception records root:failed.
            recordRootLaunch(true, output.toString());
            if (!ok) recordError("Root 启动失败：" + summarize(output.toString()));
            return new JSONObject().put("ok", ok).put("executed", true).put("channel", "root")
                    .put("evidence", output.toString());
        } catch (Exception e) {
            recordRootLaunch(false, String.valueOf(e.getMessage()));
            recordError("Root 启动失败：" + e.getMessage());
            return ProcessRunner.failureResult("Root 启动失败：" + e.getMessage());
        }
    }

    /** Runs the launch command through the paired wireless-debugging (ADB) connection. */
    public static JSONObject launchViaAdb(Context context, String host, int port) {
        String command = buildDiagnosticCommand(context, 0);
        if (command.isEmpty()) return ProcessRunner.failureResult("无法生成内置特权启动命令");
        try {
            String output = AdbWireless.shell(context, host, port, command);
            // The launch counts as successful only when the marker appears in the shell output; a
            // null output counts as failure.
            boolean ok = output != null && output.contains(LAUNCH_MARKER);
            // A null output is stored as "" by setLastEvidence.
            setLastEvidence(output);
            return new JSONObject().put("ok", ok).put("executed", true).put("channel", "adb_wireless")
                    .put("evidence", output).put("message", ok ? "启动命令已执行" : "启动命令未确认：" + summarize(output));
        } catch (Exception e) {
            try {
                // Only IOExceptions are marked retryable; other failures are reported as final.
                return ProcessRunner.failureResult("ADB 启动失败：" + e.getMessage())
                        .put("retryable", e instanceof java.io.IOException);
            } catch (Exception ignored) {
                return ProcessRunner.failureResult("ADB 启动失败");
            }
        }
    }

    // ---------------------------------------------------------------- control channel

    public static IPrivilegedControl control() {
        return control;
    }

    public static IBinder serviceBinder() {
        IBinder binder = service;
        // A binder that is present but dead is reported as null, the same as no binder.
        return binder != null && binder.isBinderAlive() ? binder : null;
    }

    public static boolean hasControl() {
        IPrivilegedControl current = control;
        return current != null && current.asBinder().isBinderAlive();
    }

    /** True when the control binder answers a status call. */
    public static boolean controlResponsive() {
        // This makes a real status call over the binder, unlike hasControl, which only checks that
        // the binder is alive.
        return liveSnapshot() != null;
    }

    /** The server's status, or null without a live control channel. */
    public static JSONObject liveSnapshot() {
        IPrivilegedControl current = control;
        if (current == null) return null;
        try {
            // A RemoteException, a dead binder or unparsable status JSON all yield null.
            return new JSONObject(current.status());
        } catch (Exception e) {
            return null;
        }
    }

    /** The server handed over its control and service binders (PrivilegedControlProvider). */
    public static void onControlBinder(IBinder controlBinder, IBinder serviceBinder) {
        IPrivilegedControl next = IPrivilegedControl.Stub.asInterface(controlBinder);
        IPrivilegedControl previous;
        synchronized (PrivilegedManagerClient.class) {
            previous = control;
            // The same control binder pushed again only refreshes the service binder and queues a
            // refresh. No second death link is made, so each binder has one link.
            if (previous != null && previous.asBinder() == controlBinder) {
                service = serviceBinder;
                statusExecutor.execute(new PrivilegedManagerTask(next, context(null), 1));
                return;
            }
            try {
                // The death link is made before control is published; if the binder is already
                // dead, linkToDeath throws and the current state stays unchanged.
                controlBinder.linkToDeath(new BinderDeathHandler(1, next), 0);
            } catch (RemoteException e) {
                return;
            }
            control = next;
            service = serviceBinder;
        }
        Context context = context(null);
        // The replaced server is retired outside the lock, and only if its binder is still alive.
        if (previous != null && previous.asBinder().isBinderAlive()) {
            retirementExecutor.execute(new PrivilegedManagerTask(previous, context, 0));
        }
        statusExecutor.execute(new PrivilegedManagerTask(context, next));
    }

    /** Death of a control binder: forget it if it is still the current one. */
    public static void onControlDied(IPrivilegedControl died) {
        synchronized (PrivilegedManagerClient.class) {
            // Identity check, so the death of a binder that was already replaced leaves the newer
            // control in place.
            if (control != died) return;
            control = null;
            service = null;
        }
        // Pending approvals are dropped because they can no longer be answered without a channel.
        approvals.clear();
        recordError("内置特权控制通道已断开");
    }

    /** A server pushed its control while the runtime is off: ask it to stop. */
    public static void retireInactiveServer(IBinder controlBinder) {
        if (controlBinder == null) return;
        retirementExecutor.execute(new PrivilegedManagerTask(IPrivilegedControl.Stub.asInterface(controlBinder),
                context(null), 0));
    }

    /** Task 0: stops a replaced or unwanted server. */
    static void awaitOldServerRetirement(Context context, IPrivilegedControl old) {
        try {
            // Any failure is ignored, because a server that cannot be reached no longer needs
            // stopping.
            old.shutdown();
        } catch (Exception ignored) {
            // Already gone.
        }
    }

    /** Task 1: the same server pushed again; refresh what the app shows. */
    static void onControlRefreshed(Context context, IPrivilegedControl current) {
        JSONObject snapshot = liveSnapshot();
        // The error is cleared and the watchdog is marked only when the server reports
        // running=true; otherwise nothing changes.
        if (snapshot != null && snapshot.optBoolean("running")) {
            recordError("");
            if (context != null) PrivilegedWatchdog.markRunning(context);
        }
    }

    /** Task 2: pushes the settings again and checks the server answers. */
    static void syncAndRepairControl(Context context, IPrivilegedControl current) {
        provisionControl(context, current);
        // The status call is made after provisioning, so a server that accepted the settings but
        // does not answer status still gets an error recorded.
        if (liveSnapshot() == null) recordError("内置特权控制通道无响应");
    }

    /** Task 3 (new control): gives the server the app's allowlist, scope and suppression. */
    static void provisionControl(Context context, IPrivilegedControl current) {
        // Without a context the settings cannot be read, so the server is left unprovisioned.
        if (context == null) return;
        SharedPreferences preferences = preferences(context);
        try {
            current.setAllowlist(allowlist(context).toArray(new String[0]));
            Set<String> clients = preferences.getStringSet("clients", new LinkedHashSet<>());
            // The restricted flag is the inverse of global; global defaults to true, so by default
            // the scope is unrestricted.
            current.setScope(clients.toArray(new String[0]), !preferences.getBoolean("global", true));
            current.setSuppression(preferences.getString("suppression", "off"),
                    preferences.getBoolean("stripAccessibility", true), preferences.getBoolean("stripOverlay", true),
                    preferences.getBoolean("stopScripts", true));
            current.setClientAccessEnabled(preferences.getBoolean("clientAccess", true));
            // Only a run where every setter succeeded clears the error and marks the watchdog
            // running; the first failing call skips the rest.
            recordError("");
            PrivilegedWatchdog.markRunning(context);
        } catch (Exception e) {
            recordError("内置特权设置同步失败：" + e.getMessage());
        }
    }

    public static Thread newStatusThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "moonshot-privileged-status");
        // Daemon threads do not hold the VM open on their own.
        thread.setDaemon(true);
        return thread;
    }

    public static Thread newRetirementThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "moonshot-privileged-retire");
        thread.setDaemon(true);
        return thread;
    }

    // ---------------------------------------------------------------- status

    /** Settings and channel state as the UI and the watchdog read them. */
    public static JSONObject status(Context context) {
        JSONObject status = new JSONObject();
        try {
            JSONObject live = liveSnapshot();
            // serviceStarted and running come from the same live flag. Because liveSnapshot makes
            // a binder call, each status() costs one round trip.
            status.put("enabled", runtimeRequested(context)).put("selected", selected(context))
                    .put("channel", configuredChannel(context))
                    .put("configured", !configuredChannel(context).isEmpty())
                    .put("controlAlive", hasControl())
                    .put("serviceStarted", live != null && live.optBoolean("running"))
                    .put("running", live != null && live.optBoolean("running"))
                    .put("lastError", lastError).put("lastLaunch", lastLaunch)
                    .put("evidence", summarize(lastEvidence))
                    .put("approvals", new JSONArray(approvals.values()));
            if (live != null) status.put("server", live);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** Status plus the clients the server has authorized ("authorizedApps"). */
    public static JSONObject refresh(Context context) {
        JSONObject status = status(context);
        JSONObject live = status.optJSONObject("server");
        JSONArray authorized = new JSONArray();
        JSONArray clients = live == null ? null : live.optJSONArray("clients");
        if (clients != null) {
            for (int i = 0; i < clients.length(); i++) {
                JSONObject client = clients.optJSONObject(i);
                // Entries that are not granted and entries flagged as manager are left out of
                // authorizedApps.
                if (client != null && client.optBoolean("granted") && !client.optBoolean("manager")) authorized.put(client);
            }
        }
        try {
            status.put("authorizedApps", authorized);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** Marks the status request with this token as answered. */
    public static void finishStatusRequest(long token) {
        if (statusToken == token) statusToken = 0L;
    }

    public static void tickWatchdog(Context context) {
        PrivilegedWatchdog.tick(context);
    }

    public static void restartProtectionServices(Context context) {
        PrivilegedWatchdog.restart(context, false);
    }

    // ---------------------------------------------------------------- control calls

    /** Sends the app's allowlist to the server; false without a control channel. */
    public static boolean syncAllowlist(Context context) {
        IPrivilegedControl current = control;
        // false means the call was not made; it does not mean the server refused.
        if (current == null || context == null) return false;
        try {
            current.setAllowlist(allowlist(context).toArray(new String[0]));
            return true;
        } catch (Exception e) {
            recordError("白名单同步失败：" + e.getMessage());
            return false;
        }
    }

    public static void setClientAccessEnabled(Context context, boolean enabled) {
        // The preference is saved even without a channel, so the next provisionControl still sends
        // it.
        preferences(context).edit().putBoolean("clientAccess", enabled).apply();
        IPrivilegedControl current = control;
        if (current == null) return;
        try {
            current.setClientAccessEnabled(enabled);
        } catch (Exception e) {
            recordError("客户端访问设置失败：" + e.getMessage());
        }
    }

    public static void setClientPermission(Context context, String packageName, boolean allowed) {
        IPrivilegedControl current = control;
        // An invalid package name is dropped silently, without recording an error.
        if (current == null || !CommandPolicy.isValidPackageName(packageName)) return;
        try {
            current.setClientPermission(packageName, allowed);
        } catch (Exception e) {
            recordError("应用授权设置失败：" + e.getMessage());
        }
    }

    public static void notifyPackageChanged(Context context, Intent intent) {
        IPrivilegedControl current = control;
        if (current == null || intent == null || intent.getData() == null) return;
        // For a package: URI, the scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (!CommandPolicy.isValidPackageName(packageName)) return;
        try {
            // The package counts as present for every action except ACTION_PACKAGE_REMOVED;
            // EXTRA_REPLACING defaults to false.
            current.notifyPackageChanged(packageName, !Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()),
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the server to clear the target package's data after delayMillis, pinned to the file's
     * SHA-256 (empty when unreadable). False without a control channel or when refused.
     */
    public static boolean scheduleThreatDeletion(Context context, String threatKey, String targetPackage,
                                                 long delayMillis, String filePath) {
        IPrivilegedControl current = control;
        if (current == null || threatKey == null || targetPackage == null) return false;
        try {
            // The digest is computed on the caller's thread before the binder call, so a large
            // file delays the call.
            return current.scheduleThreatDeletion(threatKey, targetPackage, fileDigest(filePath), delayMillis);
        } catch (Exception e) {
            recordError("威胁删除安排失败：" + e.getMessage());
            return false;
        }
    }

    public static void cancelThreatDeletion(Context context, String threatKey, String reason) {
        IPrivilegedControl current = control;
        if (current == null || threatKey == null) return;
        try {
            current.cancelThreatDeletion(threatKey, true);
        } catch (Exception ignored) {
        }
    }

    public static void cancelThreatDeletion(Context context, String threatKey) {
        cancelThreatDeletion(context, threatKey, "");
    }

    private static String fileDigest(String path) {
        if (path == null || path.isEmpty()) return "";
        // The file is hashed in 64 KiB chunks; a missing file, read error or absent algorithm
        // yields "".
        try (InputStream input = new FileInputStream(new File(path))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            // Each digest byte is masked to 0..255 before hex formatting, giving 64 lowercase
            // digits.
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs a named action for a package: "permission" sets its client permission from
     * payload.allowed, "approve" answers payload.requestId with payload.mode.
     */
    public static void sendCommand(String action, Context context, String packageName, JSONObject payload) {
        if ("permission".equals(action)) {
            // A missing payload or missing allowed flag denies the permission.
            setClientPermission(context, packageName, payload != null && payload.optBoolean("allowed"));
        } else if ("approve".equals(action) && payload != null) {
            // A missing mode defaults to 0, which denies the request.
            answer(payload.optString("requestId"), payload.optInt("mode", 0));
        }
    }

    // ---------------------------------------------------------------- approvals

    /** A request or notice from the server (pushApproval); kept until answered or dismissed. */
    public static void onApproval(Context context, String canonical) {
        try {
            JSONObject request = new JSONObject(canonical);
            String id = request.optString("requestId");
            // A request without a requestId cannot be answered or dismissed later, so it is never
            // stored.
            if (id.isEmpty()) return;
            approvals.put(id, request);
            AppLog.log("INFO", "privileged", "特权服务端请求：" + request.optString("kind") + " "
                    + request.optString("packageName") + " " + request.optString("command"));
        } catch (Exception e) {
            AppLog.log("WARN", "privileged", "无法解析审批请求：" + e.getMessage());
        }
    }

    /** The server resolved or withdrew a request. */
    public static void onDismiss(String requestId, String reason) {
        // Removing an unknown id does nothing, so repeated dismissals are harmless.
        if (requestId != null) approvals.remove(requestId);
    }

    /** Mode as ApprovalGateway: 0 deny, 1 once, 2 remember, 3 application, 4 unavailable. */
    static void answer(String requestId, int mode) {
        IPrivilegedControl current = control;
        // Only "perm-" or "cmd-" followed by 32 hex digits is sent to the server; any other id is
        // just removed from the map.
        if (requestId == null || !requestId.matches("(perm|cmd)-[0-9a-f]{32}")) {
            if (requestId != null) approvals.remove(requestId);
            return;
        }
        // The request leaves the map before the call, so it is gone even when the channel is down
        // or the reply fails.
        approvals.remove(requestId);
        if (current == null) return;
        try {
            current.approveWithMode(requestId, mode);
        } catch (Exception e) {
            recordError("审批答复失败：" + e.getMessage());
        }
    }

    public static void approveOnce(String requestId) {
        answer(requestId, 1);
    }

    public static void approveOnceNow(String requestId) {
        answer(requestId, 1);
    }

    public static void approveApplication(String requestId) {
        answer(requestId, 3);
    }

    public static void rejectApplication(String requestId) {
        answer(requestId, 0);
    }

    /** Denies and withdraws the application's permission. */
    public static void blockApplication(String requestId) {
        // The request is read before answer() removes it, so its package name is still available
        // for the permission withdrawal.
        JSONObject request = approvals.get(requestId);
        answer(requestId, 0);
        if (request != null) setClientPermission(context(null), request.optString("packageName"), false);
    }

    public static void dismissWarning(String requestId) {
        answer(requestId, 4);
    }

    public static void dismissNoIntervention(String requestId) {
        answer(requestId, 4);
    }

    public static void dismissSelfProtection(String requestId) {
        answer(requestId, 4);
    }

    /** args.allowed: allow for the application, else deny. */
    public static void replyWithApplication(String requestId, JSONObject args) {
        answer(requestId, args != null && args.optBoolean("allowed") ? 3 : 0);
    }

    /** args.allowed: allow and remember, else deny. */
    public static void replyRemember(String requestId, JSONObject args) {
        answer(requestId, args != null && args.optBoolean("allowed") ? 2 : 0);
    }

    /** args.allowed: allow once, else deny. */
    public static void applyApprovalResult(String requestId, JSONObject args) {
        answer(requestId, args != null && args.optBoolean("allowed") ? 1 : 0);
    }

    /** args.mode as ApprovalGateway's modes. */
    public static void applyApprovalReply(String requestId, JSONObject args) {
        int mode = args == null ? 0 : args.optInt("mode", 0);
        // Modes outside 0..4 fall back to 0; for example, 7 becomes a denial.
        answer(requestId, mode < 0 || mode > 4 ? 0 : mode);
    }
}
