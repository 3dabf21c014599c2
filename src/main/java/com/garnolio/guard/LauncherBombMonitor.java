/*
 * Watches for launcher bombs, meaning packages whose manifests declare at least 50 distinct
 * launcher entries, in two places: installed apps and APK files under the public Downloads
 * directory. Package broadcasts queue names into pendingPackages and schedule a drain task. A
 * periodic task on the same single-threaded executor supports a rolling full scan of installed
 * packages and an incremental walk of Downloads. Both paths parse manifests through
 * LauncherManifest with a limit of 50 and keep per-package or per-path records so unchanged items
 * are not parsed again. Findings go to GuardEngine, and parse or scan failures are logged at
 * throttled rates.
 */
package com.garnolio.guard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

// 常驻监控桌面炸弹：安装包即时复检 + 下载目录 APK 启发式保留（需 All files access）。
final class LauncherBombMonitor {
    /**
     * Shared monitor, created lazily by ensureInstance under the class lock so that broadcasts
     * arriving before or after startup all reach the same object.
     */
    public static LauncherBombMonitor instance;

    public final Context context;
    public final GuardEngine engine;
    /**
     * A single-threaded scheduled executor, so every task submitted here runs one at a time in
     * submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Package names from broadcasts waiting to be rechecked, guarded by their own lock because the
     * receiver and the executor thread both touch the set.
     */
    public final HashSet<String> pendingPackages = new HashSet<>();
    /**
     * Set by compareAndSet in handlePackageEvent, so a burst of broadcasts submits a drain task
     * only when the flag was false.
     */
    public final AtomicBoolean drainScheduled = new AtomicBoolean();
    /**
     * Result of the last manifest check per installed package name; each full-scan refresh prunes
     * it to names that are still installed.
     */
    public final LinkedHashMap<String, Installed> installedRecords = new LinkedHashMap<>();
    /**
     * Access-ordered map from APK path to its last observed size and timestamp; once it grows past
     * 4096 entries, the least recently used path is evicted.
     */
    public final Map<String, Download> downloadRecords = new LinkedHashMap<String, Download>(256, 0.75f, true) {
        @Override
        public final boolean removeEldestEntry(Map.Entry<String, Download> eldest) {
            return size() > 4096;
        }
    };
    /**
     * Last log time per key for unparsable reports, used by the six-hour throttle; it holds at
     * most 512 keys in least-recently-used order.
     */
    public final Map<String, Long> alertTimes = new LinkedHashMap<String, Long>(256, 0.75f, true) {
        @Override
        public final boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 512;
        }
    };

    /**
     * Canonical Downloads path, resolved once; every walked entry must resolve to a path under it.
     */
    public Path downloadRoot;
    public List<PackageInfo> installedPackages = new ArrayList<>();
    /**
     * Cursor into the installedPackages snapshot; when it reaches the end, the next call may take
     * a fresh snapshot.
     */
    public int scanIndex;
    public long nextScanTime;
    /**
     * The open stream and iterator survive between calls, so one large directory is read a slice
     * at a time.
     */
    public DirectoryStream<Path> directoryStream;
    public Iterator<Path> directoryIterator;
    /**
     * Breadth-first queue of directories still to open, capped at 256 entries.
     */
    public final ArrayDeque<Path> pendingPaths = new ArrayDeque<>();
    /**
     * Time of the last logged scan error; zero means none has been logged yet, so the first error
     * always goes through.
     */
    public long lastErrorTime;
    public boolean initialized;

    /**
     * Registers for package add, replace and remove broadcasts, then starts the periodic task at
     * once with a one-second delay between runs.
     */
    public LauncherBombMonitor(Context context) {
        this.context = context;
        engine = GuardApp.engineFrom(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context ctx, Intent intent) {
                // Uses the monitor's own application context, not the receiver's ctx.
                handlePackageEvent(context, intent);
            }
        };
        // API 33 and later require an explicit export flag for runtime receivers.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        executor.scheduleWithFixedDelay(new BombCheckTask(this, 0), 0, 1, TimeUnit.SECONDS);
    }

    // 包事件直接入队后台线程。
    public static synchronized void handlePackageEvent(Context ctx, Intent intent) {
        ensureInstance(ctx);
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (packageName == null) return;
        LauncherBombMonitor monitor = instance;
        synchronized (monitor.pendingPackages) {
            // 广播是可伪造输入，有界集合只保留近期去重记录；超过上限时完整扫描仍会补齐。
            if (monitor.pendingPackages.size() < 256) monitor.pendingPackages.add(packageName);
        }
        if (monitor.drainScheduled.compareAndSet(false, true))
            monitor.executor.execute(new BombCheckTask(monitor, 1));
    }

    public static synchronized void ensureInstance(Context ctx) {
        // Stores the application context so the monitor never holds a shorter-lived context.
        if (instance == null) instance = new LauncherBombMonitor(ctx.getApplicationContext());
    }

    /**
     * Check record for one installed package, valid while lastUpdateTime and sourceDir stay the
     * same. When flagged, nextAlertTime is the time of the next repeated alert.
     */
    public static final class Installed {
        public final long updateTime;
        public final String sourceDir;
        public boolean flagged;
        public boolean checked;
        public long nextAlertTime;
        public Installed(long updateTime, long nextAlertTime, String sourceDir) {
            this.updateTime = updateTime;
            this.sourceDir = sourceDir;
            this.nextAlertTime = nextAlertTime;
        }
    }

    /**
     * Observed state of one downloaded APK; size and lastModified identify the version seen,
     * firstSeen starts a one-second settling wait, and flagged ends all further parsing of that
     * version.
     */
    public static final class Download {
        public final long size;
        public final long lastModified;
        public final long firstSeen;
        public long nextCheckTime;
        public boolean flagged;
        public Download(long size, long lastModified, long firstSeen) {
            this.size = size;
            this.lastModified = lastModified;
            this.firstSeen = firstSeen;
        }
    }

    /**
     * Returns true only when it attempted a manifest parse, which lets callers charge their parse
     * budget. It skips this app, system apps and updated system apps, and reuses the record while
     * the install is unchanged.
     */
    public final boolean checkInstalledPackage(PackageInfo info) {
        ApplicationInfo applicationInfo = info.applicationInfo;
        if (applicationInfo == null || info.packageName.equals(context.getPackageName())
                || (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
            return false;
        long now = SystemClock.elapsedRealtime();
        Installed record = installedRecords.get(info.packageName);
        if (record != null && record.updateTime == info.lastUpdateTime && record.sourceDir.equals(applicationInfo.sourceDir)) {
            // 安装信息未变：命中过的按 10 秒间隔重复提示，已检查过的不再重复解析。
            if (record.flagged && now >= record.nextAlertTime) {
                record.nextAlertTime = now + 10_000L;
                engine.reportInstalledThreat(info.packageName, "安装清单声明至少 50 个不同桌面入口，命中入口数量规则", new JSONArray(), true);
            }
            // A checked, unchanged package is never parsed again; it is reparsed only after its
            // record is removed or its install data changes.
            if (record.checked || now < record.nextAlertTime) return false;
        }
        // Replaces any stale record before parsing so that a failure still leaves a record for the
        // current install.
        record = new Installed(info.lastUpdateTime, now + 30_000L, applicationInfo.sourceDir);
        installedRecords.put(info.packageName, record);
        try {
            record.flagged = hasTooManyEntries(context, info.packageName);
            record.checked = true;
            if (record.flagged) {
                // Flagged packages re-alert every 10 seconds while unchanged; a package flagged at
                // t=0 reports again on the first check at or after t=10000.
                record.nextAlertTime = now + 10_000L;
                engine.reportInstalledThreat(info.packageName, "安装清单声明至少 50 个不同桌面入口，命中入口数量规则", new JSONArray(), true);
            }
            return true;
        } catch (Exception e) {
            // Marking the package checked keeps a bad manifest from being reparsed each round, and
            // the log is throttled per package name.
            record.checked = true;
            record.nextAlertTime = now + 6L * 60L * 60L * 1000L;
            reportUnparsableEntry(info.packageName, e.getMessage());
            return true;
        }
    }

    // 解析主包与全部分包的清单，累计不同桌面入口达到 50 个即返回 true。
    public static boolean hasTooManyEntries(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(applicationInfo.sourceDir);
        if (applicationInfo.splitSourceDirs != null) {
            // 分包数量超过上限时视为检查失败。
            if (applicationInfo.splitSourceDirs.length > 128)
                throw new IOException("分包数量超过检查上限");
            Collections.addAll(paths, applicationInfo.splitSourceDirs);
        }
        HashSet<String> activityComponents = new HashSet<>();
        for (String path : paths) {
            LauncherManifest.Result result = LauncherManifest.parseManifest(new File(path), 50);
            if (!packageName.equals(result.packageName)) throw new IOException("清单包名与已安装身份不一致");
            activityComponents.addAll(result.activities);
            if (activityComponents.size() >= 50) return true;
        }
        return false;
    }

    public final void scanInstalledPackages() {
        long now = SystemClock.elapsedRealtime();
        // Takes a fresh snapshot only after the previous one is exhausted, and never sooner than 2
        // seconds after the last snapshot.
        if (scanIndex >= installedPackages.size()) {
            if (now < nextScanTime) return;
            installedPackages = context.getPackageManager().getInstalledPackages(
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            scanIndex = 0;
            nextScanTime = now + 2_000L;
            HashSet<String> installedNames = new HashSet<>();
            for (PackageInfo info : installedPackages) installedNames.add(info.packageName);
            installedRecords.keySet().retainAll(installedNames);
        }
        // Each call allows at most 8 parses and 256 packages examined. With 300 unchanged
        // packages, the first call examines 256 and the next call examines the remaining 44.
        int budget = 8;
        for (int iterations = 0; scanIndex < installedPackages.size() && budget > 0 && iterations < 256; iterations++) {
            if (checkInstalledPackage(installedPackages.get(scanIndex++))) budget--;
        }
    }

    public final void processPendingPackages() {
        // Takes at most 8 names per call under the lock; any others stay in the set for later
        // calls.
        ArrayList<String> names = new ArrayList<>();
        synchronized (pendingPackages) {
            for (Iterator<String> iterator = pendingPackages.iterator(); iterator.hasNext() && names.size() < 8; ) {
                names.add(iterator.next());
                iterator.remove();
            }
        }
        for (String packageName : names) {
            // Dropping the record forces checkInstalledPackage to reparse, even if the update time
            // looks unchanged.
            installedRecords.remove(packageName);
            try {
                checkInstalledPackage(context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.MATCH_DISABLED_COMPONENTS));
            } catch (PackageManager.NameNotFoundException ignored) {
                // 卸载广播没有新版本可检查；下一轮完整扫描会补清旧记录。
            }
        }
    }

    public final void scanDownloads() throws IOException {
        // Android 11 and later need All files access; earlier versions need READ_EXTERNAL_STORAGE.
        // When access is missing, the partial walk is discarded so it starts fresh from the root.
        boolean allowed = Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!allowed) {
            closeDirectoryStream();
            pendingPaths.clear();
            return;
        }
        if (downloadRoot == null)
            downloadRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getCanonicalFile().toPath();
        // When both the stream and the queue are empty, the walk restarts from the root, which
        // makes the scan cyclic.
        if (directoryStream == null && pendingPaths.isEmpty()) pendingPaths.add(downloadRoot);
        int scanned = 0;
        // Each call uses at most 256 loop steps, counting directory opens, closes and entries, and
        // starts at most 4 manifest parses.
        int budget = 256;
        while (budget-- > 0 && scanned < 4) {
            if (directoryStream == null) {
                Path current = pendingPaths.pollFirst();
                if (current == null) return;
                // 扫描根目录下每一个子目录自身也必须是普通目录，避免首个子目录链接绕过真实路径边界。
                if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)
                        || !current.toFile().getCanonicalFile().toPath().startsWith(downloadRoot)) continue;
                // 单个子目录读取失败只记录并跳过，不中断整个下载目录扫描。
                try {
                    directoryStream = Files.newDirectoryStream(current);
                    directoryIterator = directoryStream.iterator();
                } catch (IOException e) {
                    reportScanError("无法读取下载子目录：" + e.getMessage());
                    continue;
                }
            }
            if (!directoryIterator.hasNext()) {
                closeDirectoryStream();
                continue;
            }
            Path path = directoryIterator.next();
            // Skips symbolic links and any entry whose canonical path leaves the Downloads root.
            if (Files.isSymbolicLink(path) || !path.toFile().getCanonicalFile().toPath().startsWith(downloadRoot)) continue;
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                // Queues subdirectories to a depth of 8 below the root; Download/a/b has depth 2.
                if (downloadRoot.relativize(path).getNameCount() <= 8 && pendingPaths.size() < 256)
                    pendingPaths.addLast(path);
                continue;
            }
            if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".apk")
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
            File file = path.toFile();
            long now = SystemClock.elapsedRealtime();
            long size = file.length();
            long modified = file.lastModified();
            Download download = downloadRecords.get(path.toString());
            // A new or changed file is only recorded. It is parsed on a later pass, after its size
            // and timestamp stay the same and at least one second has passed since firstSeen.
            if (download == null || download.size != size || download.lastModified != modified) {
                downloadRecords.put(path.toString(), new Download(size, modified, now));
                continue;
            }
            if (download.flagged || now - download.firstSeen < 1_000 || now < download.nextCheckTime) continue;
            scanned++;
            // Whatever the outcome, this version is not reparsed for 30 seconds unless it gets
            // flagged.
            download.nextCheckTime = now + 30_000L;
            try {
                LauncherManifest.Result result = LauncherManifest.parseManifest(file, 50);
                String packageName = result.packageName;
                // If the file changed during parsing, the result is dropped and the record
                // removed, so the new version starts the settling wait again.
                if (size != file.length() || modified != file.lastModified()) {
                    downloadRecords.remove(path.toString());
                    continue;
                }
                // Here flagged means finished: a file below the threshold is never parsed again.
                if (result.activityCount < 50) {
                    download.flagged = true;
                } else if (StorageBombMonitor.isStorageEnabled(context)) {
                    // Any exception thrown here goes to the catch below, which marks the file
                    // finished and logs it.
                    SignatureGuard.requireTrusted();
                    if (packageName.equals(context.getPackageName())) {
                        download.flagged = true;
                    } else {
                        // Trusted package names are matched exactly against each string in the
                        // engine's list.
                        JSONArray whitelist = engine.getTrustedPackages();
                        boolean whitelisted = false;
                        for (int i = 0; whitelisted == false && whitelist != null && i < whitelist.length(); i++)
                            if (packageName.equals(whitelist.optString(i))) whitelisted = true;
                        // Checks again that the path is inside the root, is not a link and is
                        // unchanged, right before reporting.
                        if (!whitelisted && path.toFile().getCanonicalFile().toPath().startsWith(downloadRoot)
                                && !Files.isSymbolicLink(path) && size == file.length() && modified == file.lastModified()) {
                            download.flagged = true;
                            // 下载炸弹只报告，不改动文件。
                            engine.recordRescueEvent(
                                    "launcherBombDownload", result.packageName, true,
                                    "下载 APK 的桌面入口达到风险阈值，已保留安装文件，请确认来源后再安装",
                                    new JSONArray().put(file.getName()));
                            RescueNotification.notifyRescueKind(context,
                                    "发现桌面入口过多的下载 APK，文件已保留，请确认来源");
                        }
                    }
                }
            } catch (Exception e) {
                // A file that fails is marked finished so it is not parsed every round; its log
                // entry is throttled per path.
                download.flagged = true;
                reportUnparsableEntry(path.toString(), "下载 APK 未完成检查：" + file.getName() + "；" + e.getMessage());
            }
        }
    }

    /**
     * Logs at most once per key every six hours, which is 21,600,000 ms; the throttle map is
     * locked because several threads may call this.
     */
    public final void reportUnparsableEntry(String key, String detail) {
        long now = SystemClock.elapsedRealtime();
        synchronized (alertTimes) {
            Long last = alertTimes.get(key);
            if (last != null && now - last < 6L * 60L * 60L * 1000L) return;
            alertTimes.put(key, now);
        }
        engine.logEvent("launcherBombMonitor", key, false,
                "入口清单格式不兼容，已跳过本轮入口数量判定（不会自动处置）：" + detail);
    }

    public final void reportScanError(String detail) {
        long now = SystemClock.elapsedRealtime();
        // One shared 30-second throttle for all scan errors, whatever their detail text.
        if (lastErrorTime != 0 && now - lastErrorTime < 30_000L) return;
        lastErrorTime = now;
        engine.logEvent("launcherBombMonitor", "", false, detail);
    }

    /**
     * Close errors are ignored. Both fields are cleared so the next loop step takes the next
     * queued directory.
     */
    public final void closeDirectoryStream() {
        if (directoryStream != null) try {
            directoryStream.close();
        } catch (IOException ignored) {}
        directoryStream = null;
        directoryIterator = null;
    }

}
