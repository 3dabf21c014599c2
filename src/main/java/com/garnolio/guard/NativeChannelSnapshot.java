package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What NativeCore's announcement channel answered, as JSON: the channel's name ("channelName")
 * and the rest of the answer as given.
 */
final class NativeChannelSnapshot {
    public final String channelName;
    public final JSONObject json;

    private NativeChannelSnapshot(JSONObject json) {
        this.json = json;
        this.channelName = json.optString("channelName", "");
    }

    /** Throws on an empty or malformed answer; callers then keep their previous snapshot. */
    public static NativeChannelSnapshot parse(String text) throws JSONException {
        if (text == null || text.trim().isEmpty()) throw new JSONException("empty channel answer");
        return new NativeChannelSnapshot(new JSONObject(text));
    }
}
