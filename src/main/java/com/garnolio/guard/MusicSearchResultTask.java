package com.garnolio.guard;

import java.util.HashSet;
import java.util.List;

/**
 * Shows one page of search results on the main thread. A result whose request is no longer the
 * activity's searchToken, or that arrives after the screen closed, is dropped. A fresh search
 * replaces the list, an appended page adds the tracks not listed yet, up to 300 in all.
 */
public final class MusicSearchResultTask implements Runnable {
    public final MusicActivity activity;
    public final long requestId;
    public final String query;
    public final int page;
    public final MusicApiClient.SearchPage result;
    public final boolean append;
    public final List<MusicTrack> tracks;

    public MusicSearchResultTask(MusicActivity activity, long requestId, String query, int page, MusicApiClient.SearchPage result, boolean append, List<MusicTrack> tracks) {
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.page = page;
        this.result = result;
        this.append = append;
        this.tracks = tracks;
    }

    @Override
    public void run() {
        MusicActivity activity = this.activity;
        if (requestId != activity.searchToken || activity.isFinishing() || activity.isDestroyed()) return;
        activity.setSearching(false);
        if (!append) activity.trackResults.clear();
        HashSet<String> listed = new HashSet<>();
        for (MusicTrack track : activity.trackResults) listed.add(track.source + ":" + track.id);
        for (MusicTrack track : tracks) {
            if (activity.trackResults.size() >= 300) break;
            if (listed.add(track.source + ":" + track.id)) activity.trackResults.add(track);
        }
        activity.lastQuery = query;
        activity.page = page;
        activity.moreAvailable = result.hasMore;
        activity.renderResults();
    }
}
