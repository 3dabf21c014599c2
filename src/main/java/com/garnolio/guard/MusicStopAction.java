package com.garnolio.guard;

/** The stop button: ends the current playback request and shows the new state at once. */
public final class MusicStopAction implements Runnable {
    public final MusicActivity activity;

    public MusicStopAction(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MusicPlaybackService.stopPlayback();
        activity.refreshNowPlaying();
    }
}
