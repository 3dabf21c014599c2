package com.garnolio.guard;

public final class NativeNoticeToggleTask implements Runnable {

    // The displayPaused value to set; true while a prompt is showing.
    public final boolean enabled;

    public NativeNoticeToggleTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Nothing to do when the flag already has this value.
        if (NativeNotice.displayPaused == enabled) return;
        NativeNotice.displayPaused = enabled;
        if (!enabled) {
            // When display resumes with no island, or one already closing, everything is cleared
            // at once.
            if (NativeNotice.currentIsland == null
                    || NativeNotice.currentIsland.dismissing) {
                NativeNotice.clearAll();
                return;
            }
            // If the island cannot refresh, its notice is shown again before the island is
            // dismissed.
            if (!NativeNotice.currentIsland.tryShow(true)) {
                NativeNotice.showToast(NativeNotice.currentIsland.message);
                NativeNotice.removeIsland(NativeNotice.currentIsland, true);
            }
            return;
        }
        // When pausing, the lingering island is dropped and queued entries matched by
        // NoticeIdFilter(4) are removed.
        if (NativeNotice.lingeringIsland != null) {
            NativeNotice.removeIsland(NativeNotice.lingeringIsland, false);
        }
        NativeNotice.pendingMessages.removeIf(new NoticeIdFilter(4));
        if (NativeNotice.currentIsland != null) {
            // A persistent, undismissed island is kept but reset to collapsed with its timestamps
            // zeroed; any other island is dismissed.
            if (NativeNotice.currentIsland.message.urgent
                    && (!NativeNotice.currentIsland.dismissing)) {
                NativeNotice.currentIsland.release();
                NativeNotice.currentIsland.expanded = false;
                NativeNotice.currentIsland.hideAtMillis = 0;
                NativeNotice.currentIsland.shownAtMillis = 0;
                return;
            }
            NativeNotice.removeIsland(NativeNotice.currentIsland, false);
        }
    }
}
