/*
 * A Consumer with two modes, which uses its four constructor objects as mode-specific arguments.
 * Mode 0 receives a capability snapshot for a background-attack candidate. It checks the snapshot
 * against the installed package, the recovery session and the monitor's saved state, counts recent
 * reclaim and recovery evidence, and when the thresholds are met queues a mode 1
 * GuardEventRunnable on the engine executor. Any other mode receives a search query and refills a
 * list layout with one clickable row per matching app.
 */
package com.garnolio.guard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuardResultConsumer implements Consumer {
    public final int mode;
    public final Object target;
    public final Object session;
    public final Object identity;
    public final Object candidate;

    public GuardResultConsumer(
            Object target,
            Object session,
            Object identity,
            Object candidate,
            int mode) {
        this.mode = mode;
        this.target = target;
        this.session = session;
        this.identity = identity;
        this.candidate = candidate;
    }

    @Override public void accept(Object rawResult) {
        switch (mode) {
            case 0: {
                var monitor = (BackgroundAttackMonitor) target;
                var token = (String) session;
                var expectedIdentity = (String) identity;
                var key = (String) candidate;
                var capabilities = (DestructiveBehaviorMonitor.CapabilitySnapshot) rawResult;
                var engine = monitor.engine;
                var appContext = monitor.context;
                try {
                    var installationMatches = false;
                    // A null snapshot or pure mode leaves installationMatches false, which ends
                    // the run below before the snapshot's other fields are read.
                    if (capabilities != null && !PureModePolicy.isPureModeEnabled(appContext)) {
                        try {
                            // The snapshot's fingerprint must equal one recomputed from current
                            // package info, so a package whose info changed since the snapshot is
                            // rejected. Any lookup error counts as no match.
                            PackageInfo packageInfo =
                                    appContext.getPackageManager()
                                            .getPackageInfo(capabilities.packageName, 4101);
                            installationMatches =
                                    capabilities.fingerprint.equals(
                                            DestructiveBehaviorMonitor.capabilityFingerprint(packageInfo));
                        } catch (Exception unavailable) {
                            installationMatches = false;
                        }
                    }
                    if (!installationMatches
                            || !engine.isProtectionActive()
                            || !RecoveryLease.matchesToken(appContext, token)
                            || !expectedIdentity.equals(
                                    ThreatIgnoreState.packageFingerprint(appContext, key))) {
                        return;
                    }
                    var state =
                            new JSONObject(
                                    monitor.prefs.getString("state", "{}"));
                    var observedAt = SystemClock.elapsedRealtime();
                    // The saved state must still name the same session, candidate and identity,
                    // and the candidate must be actionable and not ignored for foregroundKillLoop
                    // events.
                    if (!token.equals(state.optString("session"))
                            || !key.equals(state.optString("candidate"))
                            || !expectedIdentity.equals(state.optString("identity"))
                            || !engine.isActionable(key)
                            || ThreatIgnoreState.isIgnored(
                                    appContext, key, "event:foregroundKillLoop"))
                        return;
                    var track = BackgroundAttackEvidence.activeTrack(state, observedAt);
                    // Reclaims are counted over the last 4000 ms of the active track and
                    // recoveries over the last 10000 ms. A missing track counts as zero.
                    var foregroundReclaims =
                            track == null
                                    ? 0
                                    : BackgroundAttackEvidence.countRecent(
                                            track.optJSONArray("reclaims"),
                                            observedAt,
                                            4000L);
                    var recoveryTrack = BackgroundAttackEvidence.activeTrack(state, observedAt);
                    var independentRecoveries =
                            recoveryTrack == null
                                    ? 0
                                    : BackgroundAttackEvidence.countRecent(
                                            recoveryTrack.optJSONArray("recoveries"),
                                            observedAt,
                                            10000L);
                    // Recoveries count only when there are at least two fast reclaims. For
                    // example, three recoveries with one fast reclaim become zero.
                    if (BackgroundAttackEvidence.countFastReclaims(state, observedAt)
                            < 2) independentRecoveries = 0;
                    // Publishing needs a complete snapshot with the kill-loop capability, plus at
                    // least three reclaims or three qualifying recoveries. For example, 3 reclaims
                    // and 0 recoveries pass, while 2 and 2 do not.
                    if (capabilities.complete
                            && capabilities.foregroundKillLoop
                            && (foregroundReclaims >= 3
                                    || independentRecoveries
                                            >= 3)) {
                        var facts =
                                new JSONObject()
                                        .put("foregroundKillLoopVerified", true)
                                        .put("foregroundReclaims", foregroundReclaims)
                                        .put("independentRecoveries", independentRecoveries)
                                        .put("installationIdentity", expectedIdentity)
                                        .put("recoverySession", token);
                        // The facts carry the identity and session, so the mode 1 runnable can
                        // recheck them before publishing.
                        engine.executor.execute(new GuardEventRunnable(engine, key, facts, 1));
                    }
                } catch (Exception error) {
                    AppLog.log("WARN", "backgroundAttack", error.toString());
                } finally {
                    // The candidate leaves inFlightCandidates on every exit path so it can be
                    // examined again.
                    monitor.inFlightCandidates.remove(key);
                }
                break;
            }
            default: {
                var activity = (NativeHomeUi) target;
                var list = (LinearLayout) session;
                var apps = (JSONArray) identity;
                var chosen = (ValueConsumer) candidate;
                var query = (String) rawResult;
                var context = activity.activity;
                // The list is cleared first. Because every string contains the empty string, an
                // empty query rebuilds the full list.
                list.removeAllViews();
                var normalized = query.toLowerCase(Locale.ROOT);
                for (int i = 0; i < apps.length(); i++) {
                    var item = apps.optJSONObject(i);
                    // Matching is case-insensitive on the name joined directly to the package
                    // name, so a query can span both. For example, name Foo with package a.b
                    // matches "ooa".
                    if (item == null
                            || !(item.optString("name") + item.optString("packageName"))
                                    .toLowerCase(Locale.ROOT)
                                    .contains(normalized)) continue;
                    var row = activity.createRow();
                    row.setPadding(0, activity.dp(10), 0, activity.dp(10));
                    var icon = new android.widget.ImageView(context);
                    var packages = context.getPackageManager();
                    var packageName = item.optString("packageName");
                    Drawable displayed;
                    // A package that cannot be found, or whose icon fails to load, gets a solid
                    // colour drawable instead.
                    try {
                        var application =
                                packages.getApplicationInfo(packageName, 0);
                        displayed = SafeAppIcon.load(packages, application);
                    } catch (PackageManager.NameNotFoundException
                            | RuntimeException unavailable) {
                        displayed = new ColorDrawable(0xFF738398);
                    }
                    icon.setImageDrawable(displayed);
                    row.addView(icon, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
                    var labels = activity.createColumn();
                    labels.setPadding(activity.dp(12), 0, 0, 0);
                    labels.addView(activity.createTextView(15, item.optString("name"), true));
                    labels.addView(activity.createTextView(12, item.optString("packageName"), false));
                    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                    // The row's click listener receives the activity, chosen and this item, with
                    // code 3.
                    row.setOnClickListener(new AppItemClickListener(activity, chosen, item, 3));
                    list.addView(row);
                }
                break;
            }
        }
    }
}
