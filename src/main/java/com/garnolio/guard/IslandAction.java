/*
 * Runs one step of a notice island's lifecycle, chosen by kind: 0 dismisses, 1 checks for
 * staleness, 2 marks the island expanded, and any other value removes it.
 */
package com.garnolio.guard;

import android.os.SystemClock;

public final class IslandAction implements Runnable {

    public final int kind;
    public final NativeNotice.Island island;

    public IslandAction(NativeNotice.Island island, int kind) {
        this.kind = kind;
        this.island = island;
    }

    @Override
    public void run() {
        NativeNotice.Island i = this.island;
        // Kinds 1 and 2 do nothing once this island is no longer current or attached, so late
        // posts are harmless.
        switch (this.kind) { case 0: i.dismiss(); break; case 1: if (NativeNotice.currentIsland != i || !i.attached) break;
            if (NativeNotice.isKeyguardLocked(i.getContext())) NativeNotice.clearAll(); else {
                i.hideIfStale();
                // The check re-posts itself every 350 ms while the island stays current, and the
                // loop ends when it is replaced or detached.
                if (NativeNotice.currentIsland == i && i.attached) NativeNotice.mainHandler.postDelayed(i.staleCheckRunnable, 350);
            }
            break; case 2: if (NativeNotice.currentIsland != i || !i.attached) break;
            i.expanded = true;
            i.shownAtMillis = SystemClock.uptimeMillis();
            i.scheduleAutoHide();
            NativeNotice.Message next = (NativeNotice.Message) NativeNotice.pendingMessages.peekFirst();
            // A non-urgent island gives way at once to a queued message; an urgent one stays until
            // its auto-hide.
            if (!i.message.urgent && next != null) {
                NativeNotice.retireCurrentIsland();
                NativeNotice.showNextPending();
            }
            break; default: NativeNotice.removeIsland(i, true); break; }
    }
}
