package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One song as the music screen lists, saves and plays it. source names the provider (MusicApiClient
 * gives "netease"), id is the provider's song id; the pair identifies the track. The constructor
 * rejects a track without source, id or title with IllegalArgumentException; an empty artist is
 * allowed and shown as unknown.
 */
public final class MusicTrack {
    public final String source;
    public final String id;
    public final String title;
    public final String artist;

    public MusicTrack(String source, String id, String title, String artist) {
        if (source == null || source.isEmpty() || id == null || id.isEmpty() || "null".equals(id)
                || title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException("曲目信息不完整");
        }
        this.source = source;
        this.id = id;
        this.title = title.trim();
        this.artist = artist == null ? "" : artist.trim();
    }

    /** Reads the object toJson writes; a missing field throws JSONException. */
    public static MusicTrack fromJson(JSONObject json) throws JSONException {
        return new MusicTrack(json.getString("source"), json.getString("id"), json.getString("title"), json.optString("artist", ""));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("source", source).put("id", id).put("title", title).put("artist", artist);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
    }
}
