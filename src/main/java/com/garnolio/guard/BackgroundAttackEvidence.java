/*
 * Keeps per-package foreground history in one JSONObject so quick repeated returns of the same app
 * can be counted within short time windows. updateForeground runs on each foreground change: it
 * stamps the previous package's leftAt and prunes and caps the tracks map. It then either starts a
 * fresh track or appends reclaim times, and records the package as the current candidate.
 * recordObserved adds recovery times to that candidate's track. activeTrack and countFastReclaims
 * read the track back only while the candidate is under 10 seconds old and its identity still
 * matches, and recentTimes filters every timestamp list.
 */
package com.garnolio.guard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Time-windowed foreground tracking state kept in a JSONObject. */
abstract class BackgroundAttackEvidence {
    /**
     * One 10-second window bounds candidate age, accepted observations, track pruning and recovery
     * history.
     */
    private static final long BACKGROUND_ATTACK_WINDOW_MS = 10_000;
    // Caps the number of tracked foreground packages.
    private static final int MAX_BACKGROUND_TRACKS = 16;
    private static final int MAX_BACKGROUND_REAL_OBSERVATIONS = 32;

    /**
     * Returns a new array of the source times lying in [now - window, now], then appends now while
     * fewer than 32 survive, so a full list stops growing but isn't trimmed. Example: window 4000,
     * now 10000 and source [5000, 7000, 11000] give [7000, 10000].
     */
    public static JSONArray recentTimes(JSONArray source, long now, long window) {
        JSONArray output = new JSONArray();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            long time = source.optLong(i);
            if (time <= now && now - time <= window) output.put(time);
        }
        if (output.length() < MAX_BACKGROUND_REAL_OBSERVATIONS) output.put(now);
        return output;
    }

    /**
     * Counts with the same range test as recentTimes but appends nothing; a missing array counts
     * 0.
     */
    public static int countRecent(JSONArray source, long now, long window) {
        if (source == null) return 0;
        int count = 0;
        for (int i = 0; i < source.length(); i++) {
            long time = source.optLong(i);
            if (time <= now && now - time <= window) count++;
        }
        return count;
    }

    public static JSONObject activeTrack(JSONObject state, long now) {
        long start = state.optLong("candidateAt", -1);
        // A missing candidateAt reads as -1, so no candidate means no track. A clock earlier than
        // the candidate, or more than 10 s later, also yields null.
        if (start < 0 || now < start || now - start > BACKGROUND_ATTACK_WINDOW_MS) return null;
        JSONObject tracks = state.optJSONObject("tracks");
        JSONObject track = tracks == null ? null : tracks.optJSONObject(state.optString("candidate"));
        // Null is also returned when the track's identity differs from the state's current
        // identity.
        return track != null && state.optString("identity").equals(track.optString("identity"))
                ? track : null;
    }

    public static int countFastReclaims(JSONObject state, long now) {
        JSONObject track = activeTrack(state, now);
        // Only fast reclaims from the last 3 seconds count.
        return track == null ? 0 : countRecent(track.optJSONArray("fastReclaims"), now, 3000);
    }

    public static void recordObserved(JSONObject state, long observed,
                                      long now) throws JSONException {
        // Accepts only observations that are newer than the last stored one (missing counts as 0),
        // not in the future and at most 10 s old. Repeated or out-of-order reports are dropped.
        if (observed <= state.optLong("observed") || observed > now ||
                now - observed > BACKGROUND_ATTACK_WINDOW_MS) return;
        state.put("observed", observed);
        // Recoveries attach only to a candidate chosen at or before the observation. Their window
        // is measured from observed, not now.
        if (observed >= state.optLong("candidateAt")) {
            JSONObject track = activeTrack(state, now);
            if (track != null) track.put("recoveries",
                    recentTimes(track.optJSONArray("recoveries"), observed,
                            BACKGROUND_ATTACK_WINDOW_MS));
        }
    }

    public static void updateForeground(JSONObject state, String foreground, String identity,
                                        boolean identityUsable, boolean interactive,
                                        long now) throws JSONException {
        // No-op when the same package is still in front and the identity either can't be used or
        // is unchanged.
        if (foreground.equals(state.optString("lastForeground")) &&
                (!identityUsable || identity.equals(state.optString("identity")))) return;
        JSONObject tracks = state.optJSONObject("tracks");
        JSONObject previous = tracks == null ? null : tracks.optJSONObject(
                state.optString("lastForeground"));
        // The package being left gets a leftAt stamp, which the 600 ms fast-reclaim test below
        // reads when it returns.
        if (previous != null) previous.put("leftAt", now);
        state.put("lastForeground", foreground);
        // Without a usable, non-empty identity, only lastForeground moves: no track is made and
        // the candidate stays as it was.
        if (!identityUsable || identity.isEmpty()) return;
        if (tracks == null) {
            tracks = new JSONObject();
            state.put("tracks", tracks);
        }
        // Prune before the cap so stale tracks age out of the window first; the
        // following eviction loop guards against them all still being fresh.
        List<String> expired = new ArrayList<>();
        tracks.keys().forEachRemaining(expired::add);
        for (String key : expired) {
            JSONObject value = tracks.optJSONObject(key);
            // A missing or non-object entry reads as -1 and is always removed.
            long at = value == null ? -1 : value.optLong("at");
            if (at < 0 || at > now || now - at > BACKGROUND_ATTACK_WINDOW_MS)
                tracks.remove(key);
        }
        // Evicting down to 15 leaves room for the track about to be stored.
        while (tracks.length() >= MAX_BACKGROUND_TRACKS) {
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            for (java.util.Iterator<String> it = tracks.keys(); it.hasNext(); ) {
                String key = it.next();
                long at = tracks.optJSONObject(key).optLong("at");
                if (at < oldestAt) {
                    oldestAt = at;
                    oldest = key;
                }
            }
            if (oldest == null) break;
            tracks.remove(oldest);
        }
        JSONObject track = tracks.optJSONObject(foreground);
        // A new track replaces the history on first sight, on an identity change or on an
        // interactive switch. Otherwise this is a reclaim, kept for 4 s, and it counts as fast
        // when it comes within 600 ms of leaving, as with leftAt 1000 and now 1400.
        if (track == null || !identity.equals(track.optString("identity")) || interactive) {
            track = new JSONObject().put("identity", identity);
            tracks.put(foreground, track);
        } else {
            track.put("reclaims", recentTimes(track.optJSONArray("reclaims"), now, 4000));
            long left = track.optLong("leftAt", -1);
            if (left >= 0 && now >= left && now - left <= 600) {
                track.put("fastReclaims", recentTimes(track.optJSONArray("fastReclaims"),
                        now, 3000));
            }
        }
        // Every path refreshes at and makes this package the candidate, restarting the 10 s window
        // that activeTrack checks.
        track.put("at", now);
        state.put("candidate", foreground).put("identity", identity)
                .put("candidateAt", now);
    }

}
