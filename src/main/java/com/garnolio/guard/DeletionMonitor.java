/*
 * Keeps one file observer per directory under canonical external storage and turns bursts of
 * recorded file deletions into alerts. The constructor starts a dedicated handler thread,
 * registers a wallpaper-change receiver that posts CleanupTask(0, this) there, and posts
 * sweepTask, which reschedules itself after every run. Each run scans part of the pendingDirs
 * queue through scanDirectory, periodically prunes vanished directories, and calls
 * reportDeletions. Observers in DeletionMonitor$3 fill deletedEntries and set dirty under lock,
 * and reportDeletions consumes them under the same lock.
 */
package com.garnolio.guard;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches shared storage for mass deletions with one FileObserver per directory
 * and notes wallpaper changes. The source of a deletion is not determined.
 */
final class DeletionMonitor {
    public static DeletionMonitor instance;
    /**
     * Rewritten by every sweep; volatile so a write on the handler thread is visible to readers on
     * other threads.
     */
    public static volatile String statusMessage = "等待文件访问授权；核心私有状态守护不依赖此授权";

    public final Context context;
    public final Handler handler;
    /**
     * Keyed by directory path string; the key lets scanDirectory skip directories already watched,
     * and the sweep loop stops growing it at 1024.
     */
    public final HashMap<String, FileObserver> watchers = new HashMap<>();
    public final ArrayDeque<Path> pendingDirs = new ArrayDeque<>();
    /**
     * Maps each deleted file path to its elapsedRealtime and is guarded by lock; insertion order
     * puts the oldest first, which decides which 24 paths form the alert sample.
     */
    public final LinkedHashMap<String, Long> deletedEntries = new LinkedHashMap<>();
    /**
     * Set for every file deletion even when the 4096-entry cap drops the path; reportDeletions
     * returns early while it is false.
     */
    public boolean dirty;
    public long lastAlertTime;
    public int wallpaperId = -1;
    public long lastWallpaperTime;
    public long lastSweepTime;
    public Path rootPath;
    public int inaccessibleCount;
    public final Runnable sweepTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Disabling protection or losing storage access tears everything down; the finally
                // block still reschedules, so watching restarts from a fresh root once both hold
                // again.
                if (!CoreProtection.isEnabled(context)) {
                    resetMonitoring(DeletionMonitor.this);
                    statusMessage = "核心与删除异常守护已关闭";
                    return;
                }
                if (!hasStorageAccess(DeletionMonitor.this)) {
                    resetMonitoring(DeletionMonitor.this);
                    statusMessage = "核心状态守护中；共享删除监测等待文件访问授权";
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // A null root means first run or reset; canonicalizing it keeps scanDirectory's
                // prefix check on resolved paths.
                if (rootPath == null) {
                    rootPath = Environment.getExternalStorageDirectory()
                            .getCanonicalFile().toPath();
                    pendingDirs.add(rootPath);
                    inaccessibleCount = 0;
                    wallpaperId = WallpaperManager.getInstance(context)
                            .getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                }
                // At most 24 directories per run keeps each handler turn short; with 50 ms between
                // busy runs, 240 queued directories take ten runs.
                for (int scanned = 0; scanned < 24
                        && !pendingDirs.isEmpty()
                        && watchers.size() < 1024; scanned++) {
                    scanDirectory(DeletionMonitor.this, pendingDirs.removeFirst());
                }
                if (watchers.size() >= 1024) pendingDirs.clear();
                // Every 30 s once the queue drains, observers of directories that no longer exist
                // are removed and the root is queued again; that rescan queues only children not
                // yet watched.
                if (now - lastSweepTime > 30000 && pendingDirs.isEmpty()) {
                    Iterator<Map.Entry<String, FileObserver>>
                            iterator = watchers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, FileObserver> entry = iterator.next();
                        if (!new File(entry.getKey()).isDirectory()) {
                            entry.getValue().stopWatching();
                            iterator.remove();
                        }
                    }
                    pendingDirs.add(rootPath);
                    lastSweepTime = now;
                }
                statusMessage = "已建立 " + watchers.size() + " 个目录监听（最多 1024）；"
                        + (inaccessibleCount > 0 ? "存在不可访问目录；" : "")
                        + "删除发生后告警，不能撤销已删除文件或确认操作者";
                reportDeletions(DeletionMonitor.this, now);
            } catch (Exception | LinkageError ignored) {
                statusMessage = "删除监测降级：" + ignored.getClass().getSimpleName()
                        + "；核心私有状态守护仍独立运行";
            } finally {
                handler.postDelayed(this, pendingDirs.isEmpty() ? 400 : 50);
            }
        }
    };

    public DeletionMonitor(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("deletion-monitor");
        thread.start();
        handler = new Handler(thread.getLooper());
        BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                handler.post(new CleanupTask(0, DeletionMonitor.this));
            }
        };
        // Context.RECEIVER_EXPORTED exists only from API 33; earlier releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(wallpaperReceiver,
                    new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED),
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(wallpaperReceiver,
                    new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        }
        handler.post(sweepTask);
    }

    public static boolean hasStorageAccess(DeletionMonitor monitor) {
        return Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : monitor.context.checkSelfPermission(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void resetMonitoring(DeletionMonitor monitor) {
        for (FileObserver observer : monitor.watchers.values()) observer.stopWatching();
        monitor.watchers.clear();
        monitor.pendingDirs.clear();
        monitor.rootPath = null;
        synchronized (monitor.lock) { monitor.deletedEntries.clear(); monitor.dirty = false; }
    }

    /**
     * Field initializers run before the constructor body, so lock exists before sweepTask is first
     * posted even though it is declared later.
     */
    public final Object lock = new Object();

    public static void scanDirectory(DeletionMonitor monitor, Path path) {
        ArrayDeque<Path> queue = monitor.pendingDirs;
        HashMap<String, FileObserver> active = monitor.watchers;
        // Path.startsWith compares whole name components, so a sibling whose name merely begins
        // with the root's name is rejected.
        if (!path.normalize().startsWith(monitor.rootPath)) return;
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return;
        String directory = path.toString();
        if (!active.containsKey(directory)) {
            FileObserver observer = new DeletionMonitor$3(monitor, directory, directory, path);
            observer.startWatching();
            active.put(directory, observer);
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            int visited = 0;
            for (Path child : stream) {
                // Every entry counts toward 8192, files included, so in a 10000-entry directory
                // any subdirectories after the first 8192 entries go unqueued; a queue of 2048
                // also ends the listing.
                if (++visited > 8192 || queue.size() >= 2048) break;
                if (!active.containsKey(child.toString()) && !Files.isSymbolicLink(child)
                        && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) queue.add(child);
            }
        } catch (IOException | SecurityException ignored) {
            monitor.inaccessibleCount++;
        }
    }

    public static void reportDeletions(DeletionMonitor monitor, long now)
            throws JSONException {
        HashSet<String> directories = new HashSet<>();
        JSONArray sample = new JSONArray();
        int deletedCount;
        // Expired entries are pruned on every call; the lock covers only this copy, so observers
        // are not blocked during the native call below.
        synchronized (monitor.lock) {
            monitor.deletedEntries.entrySet().removeIf(
                    new ExpiredEntryFilter(1, now));
            // dirty is cleared before the verdict, so a burst that does not alert is judged again
            // only after another deletion arrives while its entries are still unexpired.
            if (!monitor.dirty) return;
            monitor.dirty = false;
            deletedCount = monitor.deletedEntries.size();
            for (String path : monitor.deletedEntries.keySet()) {
                directories.add(new File(path).getParent());
                if (sample.length() < 24) sample.put(path);
            }
        }
        boolean wallpaperRecent = monitor.lastWallpaperTime > 0
                && now - monitor.lastWallpaperTime <= 60000;
        JSONObject display = new JSONObject()
                .put("deleted", deletedCount)
                .put("directories", directories.size())
                .put("wallpaperRecent", wallpaperRecent);
        // The counts go to NativeCore as a params object under destructionEvidence; its JSON reply
        // supplies the alert flag and message.
        JSONObject evidence = new JSONObject(NativeCore.core(
                "destructionEvidence",
                new JSONObject().put("params", display).toString()));
        // Example: after an alert at now=100000, a qualifying burst at 120000 is suppressed
        // because 20000 < 30000.
        if (!CoreProtection.isEnabled(monitor.context)
                || !evidence.optBoolean("alert")
                || (monitor.lastAlertTime > 0
                        && now - monitor.lastAlertTime < 30000)) return;
        monitor.lastAlertTime = now;
        GuardApp.engineFrom(monitor.context).recordAlert(
                "deletionStorm", "", false,
                "10 秒内观察到 " + deletedCount + " 个文件从 "
                        + directories.size() + " 个目录删除。"
                        + evidence.optString("message")
                        + "。来源无法确认，未猜测责任应用；可能包含用户主动清理。",
                sample);
        RescueNotification.notifySecurityKind(monitor.context,
                "发现大量文件删除，请立即检查。"
                        + (wallpaperRecent ? "同时检测到近期壁纸变化。" : ""));
    }

    /**
     * Synchronized so racing first calls create one instance; the application context avoids tying
     * the singleton to a shorter-lived context.
     */
    public static synchronized void ensureInstance(Context context) {
        if (instance == null) instance = new DeletionMonitor(context.getApplicationContext());
    }
}
