/*
 * Gates and queues per-package background checks, all on one shared single-thread executor so they
 * run one after another. scheduleScan admits one ThreatScanTask at a time through the scanRunning
 * flag, while tryScheduleCheck admits up to 16 distinct packages through activePackages before
 * queuing a TaskRunnable. The two caches are access-ordered maps that evict their least recently
 * used entry, and buildFingerprint yields a string that changes when a package's install, version
 * or APK files change.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Schedules background checks of packages for destructive behavior on a single
 * worker thread, with bounded in-memory caches.
 */
abstract class DestructiveBehaviorMonitor {
    public static final ExecutorService scanExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * scheduleScan proceeds only if it flips this from false to true; while it is set, further
     * requests are dropped rather than queued.
     */
    public static final AtomicBoolean scanRunning = new AtomicBoolean();
    public static final ConcurrentHashMap.KeySetView<String, Boolean>
            activePackages = ConcurrentHashMap.newKeySet();
    /**
     * Access order (third constructor argument true) means reads reorder entries too; the 65th
     * insertion evicts the least recently used entry.
     */
    public static final Map<String, JSONObject> resultCache =
            new LinkedHashMap<String, JSONObject>(32, 0.75f, true) {
                @Override public final boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
                    return size() > 64;
                }
            };
    /**
     * Same scheme with a limit of 128 entries.
     */
    public static final Map<String, Long> timestampCache =
            new LinkedHashMap<String, Long>(32, 0.75f, true) {
                @Override public final boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    return size() > 128;
                }
            };

    /**
     * True only for the current foreground package, never this app itself, and only while
     * protection, active security and the accessibility service are all available and the engine
     * deems the package eligible.
     */
    public static boolean isGuardedTarget(GuardEngine engine, String packageName) {
        return engine.isProtectionActive() && !packageName.equals(engine.context.getPackageName())
                && ActiveSecurity.isEnabled(engine.context)
                && EmergencyAccessibilityService.connectedService != null
                && packageName.equals(engine.foregroundPackage)
                && engine.isEligibleTarget(packageName);
    }

    public static void scheduleScan(Context context, String packageName) {
        if (!PackageWatch.isProtectedPackage(context, packageName)
                || !ActiveSecurity.isEnabled(context)
                || !scanRunning.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        scanExecutor.execute(new ThreatScanTask(packageName, app));
    }

    /**
     * Capability facts of one package as reported in a JSON detail object.
     */
    public static final class CapabilitySnapshot {
        public final String packageName;
        public final String label;
        public final boolean complete;
        public final boolean foregroundKillLoop;

        public CapabilitySnapshot(String packageName, String label, JSONObject detail) {
            this.packageName = packageName;
            this.label = label;
            JSONObject facts = detail.optJSONObject("facts");
            // Completeness may be reported at top level or inside facts; either suffices, and
            // missing keys count as false.
            this.complete = detail.optBoolean("complete", false)
                    || (facts != null && facts.optBoolean("complete", false));
            this.foregroundKillLoop = detail.optBoolean("capabilityForegroundKillLoop", false);
        }
    }

    // Identity of an installed package: install/update times, uid, version and APK sizes/mtimes
    public static String buildFingerprint(PackageInfo info) {
        ApplicationInfo application = info.applicationInfo;
        // Example shape: pkg:first:last:uid:version followed by |path:size:mtime for the base APK
        // and each split, so reinstalling or rewriting any APK changes the value.
        StringBuilder value = new StringBuilder(info.packageName).append(':')
                .append(info.firstInstallTime).append(':')
                .append(info.lastUpdateTime).append(':')
                .append(application.uid).append(':')
                .append(Build.VERSION.SDK_INT >= 28
                        ? info.getLongVersionCode() : info.versionCode);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(application.sourceDir);
        if (application.splitSourceDirs != null) {
            Collections.addAll(paths, application.splitSourceDirs);
        }
        for (String path : paths) {
            File file = new File(path);
            value.append('|').append(path).append(':').append(file.length())
                    .append(':').append(file.lastModified());
        }
        return value.toString();
    }

    /**
     * Starts an asynchronous check for a package; at most 16 checks may be
     * pending and a package already pending is not queued again.
     */
    public static boolean tryScheduleCheck(Context context, String packageName,
            GuardResultConsumer consumer) {
        if (context == null || packageName == null || packageName.isEmpty()
                || PureModePolicy.isPureModeEnabled(context)) return false;
        // The block makes the size check and add one step; for example, with 16 pending the 17th
        // is refused, and a package already pending is refused because add returns false.
        synchronized (activePackages) {
            if (activePackages.size() >= 16 || !activePackages.add(packageName)) return false;
        }
        Context appContext = context.getApplicationContext();
        scanExecutor.execute(new TaskRunnable(appContext, packageName, consumer, 1));
        return true;
    }
}
