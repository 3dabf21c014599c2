package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The threat-feed sync at app start. The cached features are loaded first, so classification
 * works offline at once; the remote features are fetched only when none are stored or none were
 * fetched today (refreshFeatures stamps the day and skips the fetch in pure mode).
 */
final class FeedSyncTask implements Runnable {
    public final Context context;

    public FeedSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        RemoteThreatFeed.loadCachedFeatures(context);
        SharedPreferences preferences = context.getSharedPreferences("remote-feed", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        if (preferences.getString("features", "").isEmpty()
                || !today.equals(preferences.getString("last-refresh-day", ""))) {
            RemoteThreatFeed.refreshFeatures(context);
        }
    }
}
