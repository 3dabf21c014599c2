/*
 * Runs on a handler as one of two jobs, picked by constructor. The activity constructor sets mode
 * 0 to report a failed search; the source constructor sets mode 1 to pass a resolved source on.
 * Both carry a request token and drop their work when it is stale.
 */
package com.garnolio.guard;

/** Mode 0 reports a failed search on the activity; mode 1 hands a resolved source to the playback service. */
public final class MusicTask2 implements Runnable {
    public final int mode;
    public final long token;
    public final Object target;
    public MusicTask2(long token, String source) {
        this.mode = 1; this.token = token; this.target = source;
    }
    @Override public final void run() {
        switch (mode) {
            case 0: {
                MusicActivity activity = (MusicActivity) target;
                // A newer search has replaced this token, or the activity is closing, so the
                // failure is no longer shown.
                if (token != activity.searchToken || activity.isFinishing() || activity.isDestroyed()) return;
                activity.setSearching(false); activity.statusText.setText("搜索失败，请稍后重试");
                NativeNotice.showNotice(activity, "音乐来源暂不可用", "error", false);
                return;
            }
            default: {
                String source = (String) target;
                MusicPlaybackService service = MusicPlaybackService.instance;
                // Skips delivery when the service is gone or a newer request has replaced this
                // token.
                if (service != null && MusicPlaybackService.requests.isCurrent(token)) service.onSourceResolved(token, source);
                return;
            }
        }
    }
    public MusicTask2(MusicActivity activity, long token) {
        this.mode = 0; this.target = activity; this.token = token;
    }
}
