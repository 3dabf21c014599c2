/*
 * Keeps one JSON evidence record per recovery session in private preferences and decides from it
 * whether to raise an alert. recordAttack is serialized on the instance: it reads the current
 * lease token and replaces the stored record when the session changes. It then adds either an
 * observed key or a foreground sample, commits the record, and counts recent reclaims and
 * recoveries. A strong signal hands a runtime-recapture event to the engine executor, while a
 * weaker kill-loop signal schedules a destructive-behaviour check.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

// Records background-attack evidence per recovery session and escalates repeated foreground reclaims.
final class BackgroundAttackMonitor {
  private final GuardEngine engine;
  private final Context context;
  private final SharedPreferences prefs;
  /**
   * Candidates with a check scheduled; add returns false for a duplicate, so a repeated call while
   * one is pending schedules nothing. Here an entry is removed only when scheduling fails.
   */
  private final ConcurrentHashMap.KeySetView<String, Boolean> inFlightCandidates = ConcurrentHashMap.newKeySet();

  public BackgroundAttackMonitor(GuardEngine engine) {
    this.engine = engine;
    context = engine.appContext;
    prefs = context.getSharedPreferences("background-attack-evidence", Context.MODE_PRIVATE);
  }

  public synchronized void recordAttack(String packageName, boolean recaptured, long key, long exitKey) {
    try {
      final String session = RecoveryLease.readLease(context).optString("token");
      // Unless RecoveryLease.matchesToken accepts the lease token, the method returns before
      // touching the stored record.
      if (!RecoveryLease.matchesToken(context, session)) return;
      // Elapsed realtime does not follow wall-clock changes, so every window check below compares
      // intervals on one clock.
      final long now = SystemClock.elapsedRealtime();
      final String time = "state";
      final JSONObject state = new JSONObject(prefs.getString(time, "{}"));
      final JSONObject next;
      // A record from another session is discarded and a fresh one starts with only the session
      // token, so counts never mix across sessions.
      if (session.equals(state.optString("session"))) next = state;
      else next = new JSONObject().put("session", session);
      // A positive key is recorded as an observed key event; zero or a negative key routes to the
      // foreground update with the package fingerprint and actionable flag.
      if (key > 0) BackgroundAttackEvidence.recordObserved(next, key, now);
      else BackgroundAttackEvidence.updateForeground(
          next,
          packageName,
          ThreatIgnoreState.packageFingerprint(context, packageName),
          engine.isActionablePackage(packageName),
          recaptured,
          exitKey);
      // If the commit fails the method stops before any escalation, so decisions rest only on
      // evidence that was persisted.
      if (!prefs.edit().putString(time, next.toString()).commit()) return;
      final String candidate = next.optString("candidate");
      final String identity = next.optString("identity");
      final int evidence = BackgroundAttackEvidence.countFastReclaims(next, now);
      final JSONObject track = BackgroundAttackEvidence.activeTrack(next, now);
      // Reclaims within 4000 ms on the active track, or 0 when there is no active track.
      final int exit = track == null ? 0 : BackgroundAttackEvidence.countRecent(track.optJSONArray("reclaims"), now, 4000L);
      // Many fast reclaims, or some backed by independent recoveries, confirm a runtime foreground recapture.
      if ((evidence >= 5 || evidence >= 2 && track != null && BackgroundAttackEvidence.countRecent(track.optJSONArray("recoveries"), now, 6000L) >= 3)
          && engine.isActionablePackage(candidate)
          && identity.equals(ThreatIgnoreState.packageFingerprint(context, candidate))
          && !ThreatIgnoreState.isIgnored(context, candidate, "event:runtimeForegroundRecapture")) {
        // Example: 2 fast reclaims plus 3 recoveries within 6000 ms pass the condition just as 5
        // fast reclaims would. userExitObserved holds only when exitKeyAt is set, not later than
        // now, and at most 3000 ms old.
        final JSONObject evidenceBundle = new JSONObject()
            .put("runtimeForegroundRecaptureVerified", true)
            .put("fastForegroundReclaims", BackgroundAttackEvidence.countFastReclaims(next, now))
            .put("reclaimWindowMs", 3000)
            .put("independentRecoveries", track == null ? 0 : BackgroundAttackEvidence.countRecent(track.optJSONArray("recoveries"), now, 6000L))
            .put("recoveryWindowMs", 6000)
            .put(
                "userExitObserved",
                next.optLong("exitKeyAt", -1) >= 0
                    && now >= next.optLong("exitKeyAt")
                    && now - next.optLong("exitKeyAt") <= 3000L)
            .put("installationIdentity", identity)
            .put("recoverySession", session);
        engine.executor.execute(
            new GuardEventRunnable(
                engine,
                candidate,
                evidenceBundle,
                1));
        // Returning here keeps a verified recapture from also being handled as a kill loop.
        return;
      }
      // Otherwise a foreground kill loop needs enough reclaims, or fast reclaims backed by recoveries.
      if (exit < 3
          && (evidence < 2
              || (track == null ? 0 : BackgroundAttackEvidence.countRecent(track.optJSONArray("recoveries"), now, 10000L)) < 3)) return;
      // Example: exit 1, evidence 2 and 3 recoveries within 10000 ms reach this point, and exit 3
      // reaches it whatever the other counts are.
      if (!engine.isActionablePackage(candidate)
          || ThreatIgnoreState.isIgnored(context, candidate, "event:foregroundKillLoop")) return;
      // add fails for a candidate already in flight, which skips scheduling; if tryScheduleCheck
      // refuses, the entry is removed so a later call can try again.
      if (inFlightCandidates.add(candidate)
          && !DestructiveBehaviorMonitor.tryScheduleCheck(
              context,
              candidate,
              new GuardResultConsumer(this, session, identity, candidate, 0))) {
        inFlightCandidates.remove(candidate);
      }
    } catch (Exception e) {
      // Any exception is logged and swallowed, and whatever was already committed stays in place.
      AppLog.log("WARN", "backgroundAttack", e.toString());
    }
  }
}
