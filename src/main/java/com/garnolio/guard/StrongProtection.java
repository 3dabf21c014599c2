/*
 * Stores the wish for background self-recovery in the "strong-protection" preferences as a wanted
 * flag plus a random token, mirrors it in RecoveryLease, and keeps GuardCompanionService running
 * while it holds. start creates or reuses the token and arms both stores, and stop clears both and
 * asks the bridge to drop recovery. refresh renews the lease, restarts the companion at most once
 * every 20 seconds and registers the token with the bridge. handleIntent acts only on intents
 * carrying the stored token and queues at most one TaskDispatcher at a time.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class StrongProtection {
    public final GuardEngine engine;
    public final SharedPreferences prefs;
    /**
     * The same Binder object is passed to every configureRecovery call made by this instance.
     */
    public final Binder binderToken = new Binder();
    /**
     * True while a call asking the bridge to clear recovery has not yet returned ok; refresh
     * retries that call.
     */
    public volatile boolean recoveryPending;
    public volatile String statusText = "未开启";
    public volatile Intent pendingIntent;
    public volatile boolean inactive;
    /**
     * Set when a TaskDispatcher is queued, so later authorized intents only replace pendingIntent
     * instead of queuing another task.
     */
    public final AtomicBoolean recoveryScheduled = new AtomicBoolean();
    /**
     * Elapsed-realtime milliseconds of the last refresh whose bridge call returned ok; 0 means
     * none yet.
     */
    public long lastStartElapsed;

    public StrongProtection(GuardEngine engine) {
        this.engine = engine;
        this.prefs = engine.context.getSharedPreferences("strong-protection", Context.MODE_PRIVATE);
        // Starts inactive unless a wanted flag was saved and its token still matches the lease.
        this.recoveryPending = !prefs.getBoolean("wanted", false)
                || !RecoveryLease.matchesToken(engine.context, prefs.getString("token", ""));
        this.inactive = recoveryPending;
    }

    public final synchronized void start() throws Exception {
        String token = prefs.getString("token", "");
        // An inactive instance, or a token the lease no longer matches, gets a fresh 32-character
        // hexadecimal UUID token.
        if (inactive || !RecoveryLease.matchesToken(engine.context, token)) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        if (!prefs.edit().putBoolean("wanted", true).putString("token", token).commit()) {
            throw new Exception("无法保存守护恢复状态");
        }
        // If the lease cannot be written, both stores are rolled back to not-wanted so they agree,
        // and the caller gets an exception.
        if (!RecoveryLease.setWanted(engine.context, token, true)) {
            inactive = true;
            recoveryPending = true;
            pendingIntent = null;
            RecoveryLease.setWanted(engine.context, "", false);
            prefs.edit().putBoolean("wanted", false).remove("token").commit();
            throw new Exception("无法保存后台守护租约");
        }
        inactive = false;
        recoveryPending = false;
        Context context = engine.context;
        Intent intent = new Intent(context, GuardCompanionService.class);
        try {
            // A failure to start the companion is only logged; the saved wish still lets refresh
            // try again later.
            context.startForegroundService(intent);
        } catch (RuntimeException error) {
            AppLog.log("WARN", "companion", error.toString());
        }
    }

    public final void handleIntent(Intent intent) {
        String token = intent == null ? null : intent.getStringExtra("moonshot_recovery");
        boolean authorized = !inactive
                && token != null
                && prefs.getBoolean("wanted", false)
                && token.equals(prefs.getString("token", ""));
        if (authorized) {
            pendingIntent = intent;
            if (recoveryScheduled.compareAndSet(false, true)) {
                engine.executor.execute(new TaskDispatcher(this, 25, token));
            }
        } else if (inactive || !prefs.getBoolean("wanted", false)) {
            pendingIntent = null;
            if (token != null) {
                try { engine.bridge.configureRecovery("", binderToken, false); } catch (Exception ignored) {}
            }
        }
    }

    public final synchronized void stop() {
        inactive = true;
        RecoveryLease.setWanted(engine.context, "", false);
        engine.context.stopService(new Intent(engine.context, GuardCompanionService.class));
        pendingIntent = null;
        recoveryPending = true;
        if (!prefs.edit().putBoolean("wanted", false).remove("token").remove("lease").commit()) {
            AppLog.log("ERROR", "selfRecovery", "暂停状态保存失败，已停止当前进程的恢复入口");
        }
        // recoveryPending stays true unless the bridge replies ok, so refresh keeps retrying the
        // clearing call.
        try { recoveryPending = !engine.bridge.configureRecovery("", binderToken, false).optBoolean("ok"); }
        catch (Exception ignored) {}
        statusText = prefs.getBoolean("enabled", false) ? "已暂停，等待开启防护" : "未开启";
    }

    public final synchronized void refresh() {
        if (recoveryPending) {
            try { recoveryPending = !engine.bridge.configureRecovery("", binderToken, false).optBoolean("ok"); }
            catch (Exception ignored) {}
        }
        // Replays a stored intent, such as one accepted while a dispatcher was already queued.
        if (pendingIntent != null) handleIntent(pendingIntent);
        if (inactive || !prefs.getBoolean("wanted", false) || !engine.isActive()) return;
        String token = prefs.getString("token", "");
        Context context = engine.context;
        boolean tokenValid;
        // The lease check and renewal share one lock on RecoveryLease.class, so code that takes
        // the same lock cannot change the lease between them.
        synchronized (RecoveryLease.class) {
            tokenValid = RecoveryLease.matchesToken(context, token);
            if (tokenValid) tokenValid = RecoveryLease.setWanted(context, token, true);
        }
        if (!tokenValid) {
            stop();
            statusText = "后台恢复会话已失效，等待重新开启防护";
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle: a refresh 15 s after a successful start returns here. Because lastStartElapsed
        // advances only on an ok reply, a failed attempt is retried on the next refresh.
        if (lastStartElapsed > 0 && now - lastStartElapsed < 20_000) return;
        Intent intent = new Intent(context, GuardCompanionService.class);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException error) {
            AppLog.log("WARN", "companion", error.toString());
        }
        try {
            JSONObject result = engine.bridge.configureRecovery(token, binderToken, true);
            if (result.optBoolean("ok")) lastStartElapsed = now;
            statusText = result.optString("message", "等待 Shizuku 响应");
        } catch (Exception error) {
            statusText = "外部守护不可用：" + error.getMessage();
        }
    }

    /**
     * The token must match both the local store and the lease, whereas handleIntent checks only
     * the local store.
     */
    public final boolean isTokenValid(String token) {
        return !inactive
                && prefs.getBoolean("wanted", false)
                && token != null && token.equals(prefs.getString("token", ""))
                && RecoveryLease.matchesToken(engine.context, token);
    }

}
