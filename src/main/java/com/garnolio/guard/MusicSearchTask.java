/*
 * Runs a one-page song search on the calling thread and posts the outcome to the activity's main
 * handler. On success it posts a result task with the request id, query, page, append flag and
 * tracks; on any exception it posts a failure task carrying only the request id.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.List;

public final class MusicSearchTask implements Runnable {
    public final MusicActivity activity;
    public final String query;
    public final int page;
    /**
     * Passed unchanged to whichever task is posted, so the reply can be tied to the search that
     * produced it.
     */
    public final long requestId;
    public final boolean append;

    public MusicSearchTask(MusicActivity activity, String query, int page, long requestId, boolean append) {
        this.activity = activity;
        this.query = query;
        this.page = page;
        this.requestId = requestId;
        this.append = append;
    }

    @Override
    public void run() {
        Handler handler = activity.mainHandler;
        try {
            MusicApiClient.SearchPage result = MusicApiClient.searchSongs(page, query);
            List tracks = result.tracks;
            handler.post(new MusicSearchResultTask(activity, requestId, query, page, result, append, tracks));
        } catch (Exception exception) {
            handler.post(new MusicTask2(activity, requestId));
        }
    }
}
