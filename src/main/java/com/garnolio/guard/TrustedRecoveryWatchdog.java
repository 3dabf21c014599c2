package com.garnolio.guard;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs outside the app (root recovery process, shell executor or privileged server) and watches a
 * binder of the app. When that binder dies while a recovery session is armed and within its
 * deadline (RecoveryWatchdogPolicy), it starts the app's RecoveryEntryService with the session
 * token, the time of the death and reason LIFE_DEATH.
 */
public final class TrustedRecoveryWatchdog {
    /** Runs the death handling. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(TrustedRecoveryWatchdog::newThread);
    private final Context context;
    private final int appUid;
    private final RecoveryWatchdogPolicy policy = new RecoveryWatchdogPolicy();
    private IBinder watched;
    private IBinder.DeathRecipient recipient;
    private volatile boolean binderLost;
    private boolean closed;
    private int recoveries;
    private String lastResult = "";

    public TrustedRecoveryWatchdog(Context context, int appUid) {
        this.context = context;
        this.appUid = appUid;
    }

    private static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "moonshot-recovery-watchdog");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * reachable=true arms (or re-arms) the session for the watched binder; false disarms it.
     * Returns the JSON answer: ok, armed, epoch, recoveries and the last recovery result.
     */
    public synchronized String handleSession(String sessionId, IBinder watchedBinder, boolean reachable) {
        try {
            return session(sessionId, watchedBinder, reachable);
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    private String session(String sessionId, IBinder watchedBinder, boolean reachable) throws JSONException {
        if (closed) return new JSONObject().put("ok", false).put("message", "恢复监视已关闭").toString();
        if (!reachable) {
            unlink();
            policy.armed = false;
            return state().toString();
        }
        if (watchedBinder == null || !watchedBinder.isBinderAlive()) {
            return new JSONObject().put("ok", false).put("message", "恢复监视对象不可用").toString();
        }
        // A malformed token throws here and leaves the previous session untouched.
        policy.arm(sessionId, binderLost, SystemClock.elapsedRealtime());
        if (watched != watchedBinder) {
            unlink();
            // Same hand-off as BinderDeathHandler's default branch (CleanupTask 21), kept local so
            // the root recovery process and the privileged server load no UI classes.
            IBinder.DeathRecipient death = () -> {
                try {
                    executor.execute(this::onBinderDied);
                } catch (java.util.concurrent.RejectedExecutionException ignored) {
                    // Closed meanwhile.
                }
            };
            try {
                watchedBinder.linkToDeath(death, 0);
            } catch (RemoteException e) {
                return new JSONObject().put("ok", false).put("message", "恢复监视对象已退出").toString();
            }
            watched = watchedBinder;
            recipient = death;
        }
        binderLost = false;
        return state().toString();
    }

    private JSONObject state() throws JSONException {
        return new JSONObject().put("ok", true).put("armed", policy.armed).put("epoch", policy.epoch)
                .put("recoveries", recoveries).put("lastResult", lastResult);
    }

    /** True once the watched binder died; registration with the app is then repeated. */
    public boolean isBinderLost() {
        return binderLost;
    }

    /** The watched binder died: recover the app if the session is still armed and in time. */
    public void onBinderDied() {
        String token;
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            binderLost = true;
            watched = null;
            recipient = null;
            if (closed || !policy.isWithinDeadline(policy.epoch, now)) return;
            token = policy.token;
        }
        String result = startRecovery(token, now);
        synchronized (this) {
            recoveries++;
            lastResult = result;
        }
    }

    private String startRecovery(String token, long observedAt) {
        String[] command = {"/system/bin/am", "start-foreground-service", "--user", String.valueOf(appUid / 100000),
                "-n", context.getPackageName() + "/com.garnolio.guard.RecoveryEntryService",
                "--es", "moonshot_recovery", token,
                "--el", "moonshot_recovery_observed", String.valueOf(observedAt),
                "--ei", "moonshot_recovery_reason", String.valueOf(RecoveryReason.LIFE_DEATH)};
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().clear();
            builder.environment().put("PATH", "/system/bin:/system/xbin");
            Process process = builder.start();
            process.getOutputStream().close();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "timeout";
            }
            return "exit=" + process.exitValue();
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return e.getClass().getSimpleName();
        }
    }

    private void unlink() {
        if (watched != null && recipient != null) {
            try {
                watched.unlinkToDeath(recipient, 0);
            } catch (RuntimeException ignored) {
            }
        }
        watched = null;
        recipient = null;
    }

    public synchronized void close() {
        closed = true;
        unlink();
        policy.armed = false;
        executor.shutdownNow();
    }
}
