package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The favourite tracks, kept as a JSON array under "favorites" in the "music" preferences, newest
 * first. Every method takes the class lock, so a read-modify-write is not interleaved with another.
 */
abstract class MusicLibrary {

    /** An unreadable record throws IllegalStateException; the screen then shows favourites as unavailable. */
    public static synchronized List<MusicTrack> loadFavorites(Context context) {
        String stored = context.getSharedPreferences("music", 0).getString("favorites", "[]");
        try {
            JSONArray array = new JSONArray(stored);
            List<MusicTrack> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) tracks.add(MusicTrack.fromJson(array.getJSONObject(i)));
            return tracks;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException("收藏记录无法读取", e);
        }
    }

    /** Puts the track first; a track already saved is left where it is. */
    public static synchronized void addFavorite(Context context, MusicTrack track) throws IOException {
        List<MusicTrack> tracks = loadFavorites(context);
        for (MusicTrack saved : tracks) if (isSameTrack(saved, track)) return;
        tracks.add(0, track);
        save(context, tracks);
    }

    public static synchronized void removeFavorite(Context context, MusicTrack track) throws IOException {
        List<MusicTrack> tracks = loadFavorites(context);
        if (tracks.removeIf(new MatchPredicate(1, track))) save(context, tracks);
    }

    /** Two tracks are the same when source and id match; title and artist may differ between lookups. */
    public static boolean isSameTrack(MusicTrack a, MusicTrack b) {
        return a != null && b != null && a.source.equals(b.source) && a.id.equals(b.id);
    }

    /** commit, not apply, so a failed write is reported to the caller. */
    public static void save(Context context, List<MusicTrack> tracks) throws IOException {
        JSONArray array = new JSONArray();
        for (MusicTrack track : tracks) array.put(track.toJson());
        SharedPreferences preferences = context.getSharedPreferences("music", 0);
        if (!preferences.edit().putString("favorites", array.toString()).commit()) throw new IOException("收藏保存失败");
    }
}
