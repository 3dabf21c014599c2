/*
 * Cancels a shortcut run on the activity. Mode 0 always calls cancelShortcut, while other modes
 * call it only while the run's cancelOnce flag is still false.
 */
package com.garnolio.guard;

import java.lang.ref.WeakReference;

public final class ShortcutRunTask2 implements Runnable {
    public final MainActivity activity;
    public final MainActivity.ShortcutRun run;
    public final int mode;

    public ShortcutRunTask2(MainActivity mainActivity, MainActivity.ShortcutRun shortcutRun, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.run = shortcutRun;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.ShortcutRun shortcutRun = this.run;

                MainActivity mainActivity = this.activity;

                WeakReference weakReference = MainActivity.currentActivity;
                mainActivity.cancelShortcut(shortcutRun);
                return;
            default:
                MainActivity.ShortcutRun shortcutRun2 = this.run;
                MainActivity mainActivity2 = this.activity;

                WeakReference weakReference2 = MainActivity.currentActivity;
                // getClass serves as a null check: a null activity throws NullPointerException
                // before the run is touched.
                mainActivity2.getClass();
                // A run whose cancelOnce flag is already true is left unchanged.
                if (!shortcutRun2.cancelOnce.get()) {
                    mainActivity2.cancelShortcut(shortcutRun2);
                    return;
                }
                return;
        }
    }
}
