/*
 * Runnable that performs one of eight MusicActivity actions chosen by mode. The actions are
 * toggling playback, replaying a pending search, starting a new or appended search, playing,
 * finishing the activity, and switching favorites mode on or off. Mode 0 pauses while the player
 * is playing or loading; otherwise, if a track is loaded, it asks for consent before mode 4 calls
 * play.
 */
package com.garnolio.guard;

public final class MusicActivityAction
        implements java.lang.Runnable {
  public final int mode;

  public final com.garnolio.guard.MusicActivity activity;

  public MusicActivityAction(com.garnolio.guard.MusicActivity activity, int mode) {
    this.mode= mode;
    this.activity= activity;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        MusicActivity activity = this.activity;
        MusicPlaybackService.Snapshot playback =
            new MusicPlaybackService.Snapshot(
                MusicPlaybackService.session.getState());
        if ("playing".equals(playback.status)
            || "loading".equals(playback.status)) {
          MusicPlaybackService.pause();
        } else if (playback.track != null) {
          // With no track loaded and nothing playing, this mode does nothing.
          activity.requireConsent(new MusicActivityAction(activity, 4));
        }
        break;
      }
      case 1: {
        MusicActivity activity = this.activity;
        // pendingSearch is cleared before the search runs, so each queued query runs at most once.
        if (activity.pendingSearch && !activity.pendingQuery.isEmpty()) {
          activity.pendingSearch= false;
          // Runs the queued search, then puts back what was typed.
          String typed = activity.searchInput.getText().toString();
          // The pending query sits in the input box only for the startSearch call.
          activity.searchInput.setText(activity.pendingQuery);
          activity.startSearch(activity.pendingAppend);
          activity.searchInput.setText(typed);
        }
        break;
      }
      case 2: {
        MusicActivity activity = this.activity;
        activity.startSearch(false);
        break;
      }
      case 3: {
        MusicActivity activity = this.activity;
        activity.startSearch(true);
        break;
      }
      case 4: {
        MusicActivity activity = this.activity;
        MusicPlaybackService.play(activity);
        break;
      }
      case 5: {
        activity.finish();
        break;
      }
      case 6: {
        MusicActivity activity = this.activity;
        activity.setFavoritesMode(false);
        break;
      }
      default: {
        MusicActivity activity = this.activity;
        activity.setFavoritesMode(true);
        break;
      }
    }
  }
}
