/*
 * Runs one of several guard jobs, chosen by the action code, as a Runnable that can be handed to
 * an executor or handler. Action 0 rebuilds the set of watches over the public Downloads tree when
 * auto-scan and storage access allow it. Action 4 submits the built-in privileged starter command
 * through a root shell. Action 5 asks the Shizuku service for permission. The other actions
 * forward to static helpers. Actions 0, 4 and 5 clear a shared flag on their exit paths so that a
 * later start request can run again.
 */
package com.garnolio.guard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;

import org.json.JSONObject;

import com.topjohnwu.superuser.Shell;

import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;

public final class GuardActionRunnable implements Runnable {
    public final int action;
    public final Context context;

    public GuardActionRunnable(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override public void run() {
        switch (action) {
            case 0: {
                var watches = AntivirusDownloadWatch.pendingWatches;
                var started = AntivirusDownloadWatch.started;
                try {
                    // When auto-scan is off, or all-files access is missing on API 30+ (or
                    // read-storage permission below it), every existing watch is stopped and the
                    // map is emptied, so no watch outlives the permission.
                    if (!TrendAntivirusEngine.isAutoScanEnabled(context)
                            || (Build.VERSION.SDK_INT >= 30
                                    ? !Environment.isExternalStorageManager()
                                    : context.checkSelfPermission(
                                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED)) {
                        for (var watch : watches.values()) watch.stopWatching();
                        watches.clear();
                        return;
                    }
                    var root =
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS);
                    // If Downloads is missing or is not a directory, existing watches stay in
                    // place and only the finally block runs.
                    if (!root.isDirectory()) return;
                    // Breadth-first walk over Downloads, watching at most 128 directories.
                    var pending = new ArrayDeque<File>();
                    pending.add(root);
                    var visited = new HashSet<String>();
                    // The cap counts watches left from earlier runs. For example, with 120 already
                    // in the map, at most 8 new directories are added.
                    while (!pending.isEmpty() && watches.size() < 128) {
                        var current = pending.removeFirst();
                        var key = current.getCanonicalPath();
                        // Canonical paths remove duplicate directories reached through links, so a
                        // directory cycle cannot make the walk loop forever.
                        if (!visited.add(key)) continue;
                        File[] children = current.listFiles();
                        if (children != null)
                            for (var child : children)
                                if (child.isDirectory()) pending.add(child);
                        // Children are still queued under a directory that is already watched, so
                        // new subfolders beneath it can still gain watches.
                        if (watches.containsKey(key)) continue;
                        var watch = new AntivirusDownloadWatch$1(key, current, context);
                        watch.startWatching();
                        watches.put(key, watch);
                    }
                } catch (IOException | RuntimeException ignored) {
                    AppLog.log("WARN", "trendAntivirus", "下载目录监控暂未就绪");
                } finally {
                    // Clearing started in finally lets the next request run a fresh scan, even
                    // after an early return or an error.
                    started.set(false);
                }
                break;
            }
            case 1:
                AntivirusDownloadWatch.start(context);
                break;
            case 2: {
                if (CoreProtection.isEnabled(context))
                    try {
                        // Only a repaired=true answer from the native core is logged. Any failure,
                        // including a LinkageError from the native library, is swallowed.
                        if (new JSONObject(NativeCore.core("repairCoreState", "{}"))
                                .optBoolean("repaired"))
                            AppLog.log(
                                    "WARN",
                                    "coreProtection",
                                    "核心状态文件异常，已使用当前内存状态重建；未更改白名单或恢复记录");
                    } catch (Exception | LinkageError ignored) {
                    }
                break;
            }
            case 3: InterventionBubble.update(context); break;
            case 4: {
                var started = RootStarter.startedFlag;
                // Once the command has been submitted the flag stays set.
                var launched = false;
                try {
                    // isRootChannel is checked again after each shell step, so a channel change
                    // made while the shell was being obtained stops the launch before any command
                    // is sent.
                    if (!RootStarter.isRootChannel(context)) return;
                    var unsupported =
                            PrivilegedManagerClient.starterCompatibilityError(context);
                    if (!unsupported.isEmpty()) {
                        PrivilegedManagerClient.recordRootLaunch(false, unsupported);
                        PrivilegedManagerClient.recordError(unsupported);
                        return;
                    }
                    // A cached non-root shell is closed and a shell is requested once more, so a
                    // root grant given after the first attempt is picked up. A second non-root
                    // result is recorded as a failed launch.
                    if (!Shell.getShell().isRoot()) {
                        var rootExecution = Shell.getCachedShell();
                        if (rootExecution != null) rootExecution.close();
                        if (!RootStarter.isRootChannel(context)) return;
                        if (!Shell.getShell().isRoot()) {
                            var message = "当前设备未向本应用提供 Root 身份；若设备仅有 Shizuku，请选择 Shizuku 通道";
                            PrivilegedManagerClient.recordRootLaunch(false, message);
                            PrivilegedManagerClient.recordError(message);
                            return;
                        }
                    }
                    if (!RootStarter.isRootChannel(context)) return;
                    var command = PrivilegedManagerClient.buildDiagnosticCommand(context, 0);
                    if (command.isEmpty()) throw new IllegalStateException("无法生成内置特权启动命令");
                    var output = new StringBuilder();
                    var stdout = new RootOutputCollector(new java.util.ArrayList<>(), context, output);
                    var job = Shell.cmd(command);
                    job.to(stdout);
                    // The command runs asynchronously on RootStarter.executor. Its stdout is
                    // collected into output, and ApkDeletionWork is built with the same buffer to
                    // handle the result.
                    job.submit(
                            RootStarter.executor,
                            new ApkDeletionWork(context, output));
                    launched = true;
                } catch (Exception | LinkageError error) {
                    if (RootStarter.isRootChannel(context))
                        PrivilegedManagerClient.recordError("Root 启动失败：" + error.getMessage());
                } finally {
                    if (!launched) started.set(false);
                }
                break;
            }
            case 5: {
                var prompted = ShizukuStarter.authorizationPrompted;
                if (!ShizukuStarter.isShizukuChannelEnabled(context)) {
                    prompted.set(false);
                    return;
                }
                try {
                    try {
                        // The request code 406 is passed as it stands. A RemoteException is
                        // wrapped so that the outer catch handles it like any other failure.
                        IShizukuService.Stub.asInterface(Shizuku.getBinder()).requestPermission(406);
                    } catch (RemoteException error) {
                        throw new RuntimeException(error);
                    }
                } catch (Exception | LinkageError error) {
                    // On failure the prompted flag is cleared so a later call can prompt again. On
                    // success the flag stays set.
                    prompted.set(false);
                    ShizukuStarter.failureResult("无法请求 Shizuku 授权：" + error.getMessage());
                }
                break;
            }
            case 6: ShizukuStarter.startPrivilegedControl(context, true); break;
            case 7: ShizukuStarter.startPrivilegedControl(context, false); break;
            case 8: SignatureGuard.runVerification(context); break;
            case 9: PrivilegedKeepAliveService.runWatchdogCheck(context); break;
            case 10: PrivilegedManagerClient.tickWatchdog(context); break;
            default: PrivilegedManagerClient.restartProtectionServices(context); break;
        }
    }
}
