/*
 * Runs one pass of LauncherBombMonitor's checks, chosen by mode. Mode 0 checks the storage
 * setting, processes pending packages, scans installed packages and then scans downloads. Any
 * other mode only processes pending packages and then clears the monitor's drainScheduled flag.
 */
package com.garnolio.guard;

import android.content.Context;

public final class BombCheckTask implements Runnable {
    public final int mode;
    public final LauncherBombMonitor monitor;

    public BombCheckTask(LauncherBombMonitor monitor, int mode) {
        this.mode = mode;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (mode == 0) {
            LauncherBombMonitor nextMonitor = monitor;
            Context context = nextMonitor.context;
            try {
                if (!StorageBombMonitor.isStorageEnabled(context)) {
                    if (nextMonitor.initialized) {
                        // 旧状态只在刚关闭时清理一次，后续关闭状态无需重复清理。
                        nextMonitor.closeDirectoryStream();
                        nextMonitor.pendingPaths.clear();
                        nextMonitor.downloadRecords.clear();
                        nextMonitor.installedRecords.clear();
                        nextMonitor.installedPackages.clear();
                    }
                    nextMonitor.initialized = false;
                    return;
                }
                nextMonitor.initialized = true;
                nextMonitor.processPendingPackages();
                nextMonitor.scanInstalledPackages();
            } catch (Exception | LinkageError error) {
                nextMonitor.reportScanError("已安装应用检查未完成：" + error.getMessage());
            }
            try {
                // The setting is read again because reaching this point after an error in the
                // block above does not show that storage checks are on.
                if (StorageBombMonitor.isStorageEnabled(context)) nextMonitor.scanDownloads();
            } catch (Exception | LinkageError error) {
                // The directory stream is closed before reporting, so it is not left open after a
                // failed scan.
                nextMonitor.closeDirectoryStream();
                nextMonitor.reportScanError("下载目录检查未完成：" + error.getMessage());
            }
            return;
        }

        LauncherBombMonitor nextMonitor = monitor;
        try {
            if (StorageBombMonitor.isStorageEnabled(nextMonitor.context)) nextMonitor.processPendingPackages();
        } catch (Exception | LinkageError error) {
            nextMonitor.reportScanError("安装事件检查未完成：" + error.getMessage());
        } finally {
            // Cleared in finally, even after an error, so a later event can schedule another
            // drain.
            nextMonitor.drainScheduled.set(false);
        }
    }
}
