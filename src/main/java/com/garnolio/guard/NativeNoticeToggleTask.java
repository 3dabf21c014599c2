package com.garnolio.guard;

public final class NativeNoticeToggleTask implements Runnable {

    public final boolean enabled;

    public NativeNoticeToggleTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        // Nothing to do when the flag already has this value.
        if (NativeNotice.enabled == enabled) return;
        NativeNotice.enabled = enabled;
        if (!enabled) {
            // When disabling with no island, or one already closing, everything is cleared at
            // once.
            if (NativeNotice.currentIsland == null
                    || NativeNotice.currentIsland.closing) {
                NativeNotice.clear();
                return;
            }
            // If the island cannot refresh, its notice is shown again before the island is
            // dismissed.
            if (!NativeNotice.currentIsland.refresh(true)) {
                NativeNotice.show(NativeNotice.currentIsland.notice);
                NativeNotice.dismiss(NativeNotice.currentIsland, true);
            }
            return;
        }
        // When enabling, the pending island is dropped and queued entries matched by
        // NoticeIdFilter(4) are removed.
        if (NativeNotice.pendingIsland != null) {
            NativeNotice.dismiss(NativeNotice.pendingIsland, false);
        }
        NativeNotice.queue.removeIf(new NoticeIdFilter(4));
        if (NativeNotice.currentIsland != null) {
            // A persistent, undismissed island is kept but reset to collapsed with its timestamps
            // zeroed; any other island is dismissed.
            if (NativeNotice.currentIsland.notice.persistent
                    && (!NativeNotice.currentIsland.dismissed)) {
                NativeNotice.currentIsland.reset();
                NativeNotice.currentIsland.expanded = false;
                NativeNotice.currentIsland.expandedAt = 0;
                NativeNotice.currentIsland.shownAt = 0;
                return;
            }
            NativeNotice.dismiss(NativeNotice.currentIsland, false);
        }
    }
}
