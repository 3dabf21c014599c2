package com.garnolio.guard;

import android.os.FileObserver;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Path;

/**
 * Watches one directory: records deleted files and hands newly created or
 * moved-in entries back to the monitor's handler.
 */
class DeletionMonitor$3 extends FileObserver {
    public final DeletionMonitor monitor;
    public final String directory;
    public final Path path;

    public DeletionMonitor$3(DeletionMonitor monitor, String watchedPath, String directory, Path path) {
        super(watchedPath, FileObserver.DELETE | FileObserver.CREATE | FileObserver.MOVED_TO);
        this.monitor = monitor;
        this.directory = directory;
        this.path = path;
    }

    @Override
    public final void onEvent(int event, String name) {
        // Events without a child name are ignored, and nothing is recorded while protection is
        // off.
        if (!CoreProtection.isEnabled(monitor.context) || name == null) return;
        // 0x40000000 is the inotify IN_ISDIR flag: only files are counted
        if ((event & FileObserver.DELETE) != 0 && (event & 0x40000000) == 0) {
            synchronized (monitor.lock) {
                // At most 4096 deletions are kept. Beyond that, new paths are not stored, but
                // dirty is still set so a report still happens.
                if (monitor.deletedEntries.size() < 4096) {
                    monitor.deletedEntries.put(directory + File.separator
                            + name, SystemClock.elapsedRealtime());
                }
                monitor.dirty = true;
            }
        } else if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0) {
            // Handled on the monitor's handler thread, which is the thread that owns the watcher
            // map and the queue.
            monitor.handler.post(new TaskRunnable(this, path, name, 0));
        }
    }
}
