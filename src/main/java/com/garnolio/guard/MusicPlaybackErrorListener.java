/*
 * Handles MediaPlayer errors for MusicPlaybackService. Errors are ignored unless they come from
 * the service's current player and the shared session still matches the current track id. A paused
 * session is reset quietly, releasing focus and updating state, while any other status is reported
 * as a playback failure with a message.
 */
package com.garnolio.guard;

import android.media.MediaPlayer;

public final class MusicPlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MusicPlaybackService service;

    public MusicPlaybackErrorListener(MusicPlaybackService service) {
        this.service = service;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        MusicPlaybackService playback = this.service;
        if (playback.player == player) {
            MusicPlaybackPolicy.Session serviceSession = MusicPlaybackService.session;
            if (serviceSession.isCurrent(playback.currentId)) {
                if ("paused".equals(serviceSession.getState().status)) {
                    playback.resetPlayer();
                    playback.releaseFocus();
                    playback.updateSessionState();
                } else {
                    playback.failPlayback(
                        playback.currentId,
                            "播放中断，请检查网络或重新选择曲目"
                    );
                }
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
