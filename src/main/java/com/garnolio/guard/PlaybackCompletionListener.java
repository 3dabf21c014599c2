/*
 * Stops the playback session when the media player reaches the end of its track, holding the
 * session lock while it checks and changes state.
 */
package com.garnolio.guard;

import android.media.MediaPlayer;
import android.os.Handler;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final MusicPlaybackService service;

    public PlaybackCompletionListener(MusicPlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        final MusicPlaybackService service = this.service;
        Handler handler = MusicPlaybackService.mainHandler;
        MusicPlaybackPolicy.Session session = MusicPlaybackService.session;
        synchronized (session) {
            // Only a completion from the service's current player, for the current item, while the
            // status is "playing" stops the session. A completion from a replaced player is
            // ignored.
            if (service.player == mediaPlayer && session.isCurrent(service.currentId) && "playing".equals(session.getState().status)) {
                service.updatePlayback(session.stop());
            }
        }
    }
}
