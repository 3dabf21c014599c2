/*
 * Starts music playback once a MediaPlayer finishes preparing, but only if that preparation still
 * belongs to the live player and loading session.
 */
package com.garnolio.guard;

import android.media.MediaPlayer;

public final class MusicPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MusicPlaybackService service;
    public final long sessionId;

    public MusicPreparedListener(MusicPlaybackService service, long sessionId) {
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override
    public void onPrepared(MediaPlayer preparedPlayer) {
        MusicPlaybackService s = this.service;
        // Stale callbacks are dropped: those from a released service, from a replaced player, or
        // from a session no longer loading under this id.
        if (s.released || s.player != preparedPlayer || !MusicPlaybackService.session.isLoading(this.sessionId)) return;
        s.prepared = true;
        s.startPlayback(this.sessionId);
    }
}
