/*
 * Watches one directory for files that are created, finish writing or are moved in, and posts work
 * to the main-thread handler owned by AntivirusDownloadWatch. Directory events post a
 * GuardActionRunnable with mode 1. A finished or moved-in file whose name ends in .apk, in any
 * case, gets a DownloadScanTask posted 350 ms later.
 */
package com.garnolio.guard;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.util.Locale;

class AntivirusDownloadWatch$1 extends FileObserver {
    public static final int INIT_MARKER;
    public final File watchedDir;
    public final Context context;

    static {
        INIT_MARKER = 0;
    }

    public AntivirusDownloadWatch$1(String path, File file, Context context) {
        super(path, CLOSE_WRITE | MOVED_TO | CREATE);
        this.watchedDir = file;
        this.context = context;
    }

    @Override
    public final void onEvent(int i, String path) {
        // Events with no file name are ignored.
        if (path == null) return;
        // The event name is relative to the watched directory, so it is joined to it here.
        File file = new File(this.watchedDir, path);
        Context context = this.context;
        // 0x40000000 flags an event that concerns a directory
        if ((i & 0x40000000) != 0) {
            AntivirusDownloadWatch.mainHandler.post(new GuardActionRunnable(context, 1));
            return;
        }
        // A CREATE alone never starts a scan; only a finished write or a move-in of a
        // non-directory does.
        if ((i & (CLOSE_WRITE | MOVED_TO)) != 0) {
            if (path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                AntivirusDownloadWatch.mainHandler.postDelayed(new DownloadScanTask(context, file, 0), 350L);
            }
        }
    }
}
