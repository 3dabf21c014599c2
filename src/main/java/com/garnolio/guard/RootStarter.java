package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Starts the recovery worker through a root shell. */
abstract class RootStarter {
    public static final AtomicBoolean startedFlag = new AtomicBoolean();
    /**
     * One thread, so tasks submitted here run one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** True when the privileged runtime is requested over the root channel. */
    public static boolean isRootChannel(Context context) {
        return PrivilegedManagerClient.runtimeRequested(context)
                && "root".equals(PrivilegedManagerClient.configuredChannel(context));
    }

    static {
        // Install the default builder (flags 8) for the main root shell before
        // any shell is created.
        com.topjohnwu.superuser.Shell.Builder builder = com.topjohnwu.superuser.Shell.Builder.create();
        builder.setFlags(com.topjohnwu.superuser.Shell.FLAG_REDIRECT_STDERR);
        // Touch the shell class so it is initialized first.
        ExecutorService shellExecutor = com.topjohnwu.superuser.Shell.EXECUTOR;
        // The builder can only be installed before the main shell exists; if one was already
        // created, class initialization fails with IllegalStateException.
        com.topjohnwu.superuser.Shell.setDefaultBuilder(builder);
    }

    /**
     * Launches RecoveryBootstrap through app_process in the root shell when the
     * lease token is valid; reopens the main shell once if it is not usable.
     */
    public static JSONObject startRecovery(final Context context, final String commandToken) {
        try {
            // The token is checked before any shell is touched, so a stale token never reaches the
            // root shell.
            if (!RecoveryLease.matchesToken(context, commandToken))
                return ProcessRunner.failureResult("Root 恢复会话不可用");

            boolean available = com.topjohnwu.superuser.Shell.getShell().isRoot();
            // Retried exactly once after closing the current instance; a second failure returns
            // the error.
            if (!available) {
                com.topjohnwu.superuser.Shell broken = com.topjohnwu.superuser.Shell.getCachedShell();
                if (broken != null) broken.close();
                available = com.topjohnwu.superuser.Shell.getShell().isRoot();
            }
            if (!available) return ProcessRunner.failureResult("Root 恢复会话不可用");
            ApplicationInfo info = context.getApplicationInfo();
            // Every string argument goes through shellQuote; the uid is an int and needs no
            // quoting. For uid 10123 the process name becomes moonshot_recovery_10123.
            String script =
                    "CLASSPATH=" + shellQuote(info.sourceDir) + ' ' +
                            "/system/bin/app_process /system/bin " +
                            "--nice-name=moonshot_recovery_" + info.uid + ' ' +
                            "com.garnolio.guard.privileged.RecoveryBootstrap " +
                            shellQuote(context.getPackageName()) + ' ' + info.uid +
                            ' ' +
                            shellQuote(commandToken) +
                            " </dev/null >/dev/null 2>&1 &";
            // The trailing & with all streams redirected detaches the worker, so this command
            // returns without waiting for RecoveryBootstrap.
            com.topjohnwu.superuser.Shell.Result result = com.topjohnwu.superuser.Shell.cmd(script).exec();
            // Reports only whether the launch command succeeded, not the outcome of the
            // backgrounded worker.
            return new JSONObject().put("ok", result.getCode() == 0);
        } catch (Exception | LinkageError ex) {
            return ProcessRunner.failureResult("Root 恢复启动失败：" +
                            ex.getClass().getSimpleName());
        }
    }

    /**
     * Wraps in single quotes and turns each ' into '\'' so the shell reads one literal word; it's
     * becomes 'it'\''s'. The value must not be null.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
