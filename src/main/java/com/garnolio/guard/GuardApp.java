package com.garnolio.guard;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AtomicFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate runs in every process. The packaging process does nothing, the guardian process sets up
 * only the diagnostics log, and all other processes start the full engine.
 */
public final class GuardApp extends Application {
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    public static final int initialState = 0;

    @Nullable
    @SuppressLint("StaticFieldLeak")
    public EvmefenAccess evmefenAccess;

    public GuardEngine engine;

    @NonNull
    public static GuardEngine engineFrom(@NonNull Context context) {
        // The engine is null in the packaging and guardian processes, where it is never created.
        return ((GuardApp) context.getApplicationContext()).engine;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (PackagingService.isPackagingProcess(this)) {
            return;
        }
        // The lock and null check on AppLog make log setup happen once per process.
        synchronized (AppLog.class) {
            if (AppLog.logFile == null) {
                AtomicFile logFile = AppLog.logFile =
                        new AtomicFile(new File(getFilesDir(), "diagnostics.json"));
                try {
                    // Reload at most the last 1000 entries from a file of up to 2 MiB.
                    if (logFile.getBaseFile().length() <= 2097152L) {
                        JSONArray savedEntries = new JSONArray(
                                new String(AppLog.logFile.readFully(), StandardCharsets.UTF_8));
                        // For example, 1500 saved entries start at index 500. Any read or parse
                        // failure leaves the log empty.
                        for (int index = Math.max(0, savedEntries.length() - 1000);
                                index < savedEntries.length(); index++) {
                            JSONObject entry = savedEntries.optJSONObject(index);
                            if (entry != null) {
                                AppLog.entries.addLast(entry);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                AppLog.executor.scheduleWithFixedDelay(
                        new LogFlushTask(0), 2L, 2L, TimeUnit.SECONDS);
                // The previous default handler is passed on, so existing crash handling still
                // runs.
                Thread.UncaughtExceptionHandler previousHandler =
                        Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashLoggingHandler(previousHandler));
            }
        }
        boolean guardianProcess;
        String guardianProcessName = getPackageName() + ":guardian";
        // getProcessName exists from API 28. Earlier versions read the NUL-terminated
        // /proc/self/cmdline, and only its first 256 bytes are compared.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            guardianProcess = guardianProcessName.equals(getProcessName());
        } else {
            try (FileInputStream cmdLine =
                    new FileInputStream("/proc/self/cmdline")) {
                byte[] buffer = new byte[256];
                int length = cmdLine.read(buffer);
                int end = 0;
                while (end < length && buffer[end] != 0) {
                    end++;
                }
                guardianProcess = guardianProcessName.equals(
                        new String(buffer, 0, end, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Treated as the guardian process unless the running process list says otherwise.
                guardianProcess = true;
                ActivityManager activityManager =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> processes =
                            activityManager.getRunningAppProcesses();
                    if (processes != null) {
                        int currentPid = android.os.Process.myPid();
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            if (process.pid == currentPid) {
                                guardianProcess = guardianProcessName.equals(process.processName);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The guardian process stops here, after logging is set up.
        if (guardianProcess) {
            return;
        }
        // The flag prevents registering the lifecycle callbacks and screen receiver twice.
        if (!NativeNotice.registered) {
            NativeNotice.registered = true;
            NativeNotice.appContext = this;
            registerActivityLifecycleCallbacks(new NativeNotice$1());
            NativeNotice$2 screenReceiver = new NativeNotice$2();
            IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
            screenFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, screenFilter);
            }
        }
        KnownThreatMonitor.postTask(this, null);
        SignatureGuard.start(this);
        RemoteThreatFeed.startStartupSync(getApplicationContext());
        evmefenAccess = new EvmefenAccess(this);
        engine = new GuardEngine(this);
        TrendAntivirusEngine.startEngine(this);
        scheduler.scheduleWithFixedDelay(
                new CleanupTask(7, this),
                3,
                3,
                TimeUnit.SECONDS
        );
        CoreProtection.start(this);
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
                    getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // The scan job is scheduled only when this manifest metadata flag is true; a failed
            // lookup skips it.
            if (applicationInfo.metaData != null
                    && applicationInfo.metaData.getBoolean(
                            "moonshot.installed", false)) {
                PackageWatch.scheduleScanJob(this);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

}
