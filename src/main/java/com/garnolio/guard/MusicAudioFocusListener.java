/*
 * Stops playback on any focus change other than a plain gain, but only while the service has a
 * player and this listener's ticket is still the current focus session.
 */
package com.garnolio.guard;

import android.media.AudioManager;

public final class MusicAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final MusicPlaybackService service;
    public final long ticket;

    public MusicAudioFocusListener(MusicPlaybackService service, long ticket) {
        this.service = service;
        this.ticket = ticket;
    }

    @Override
    public final void onAudioFocusChange(int change) {
        if (service.player == null
                || !MusicPlaybackService.focusSession.isCurrent(ticket)) return;
        if (change != AudioManager.AUDIOFOCUS_GAIN) MusicPlaybackService.stopPlayback();
    }
}
