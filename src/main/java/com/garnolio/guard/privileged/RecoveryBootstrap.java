/*
 * Runs as a root process entry point. It checks that it was launched for the expected package,
 * from that package's own APK, with a session token that still matches, and then offers a watchdog
 * Binder to the app's provider until the session ends. The registration loop and the Binder stub
 * share the completed flag: the loop keeps re-registering while the token matches, and the stub
 * ends it once a request arrives with reachable false.
 */
package com.garnolio.guard.privileged;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;

import com.garnolio.guard.IRecoveryWatchdog;
import com.garnolio.guard.RecoveryLease;
import com.garnolio.guard.TrustedRecoveryWatchdog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * root 临时注册入口。
 */
public final class RecoveryBootstrap {
    private RecoveryBootstrap() {
    }

    public static void main(String[] args) {
        try {
            // Expects the package name, the app uid in decimal and a 32-character lowercase hex
            // token, and requires uid 0.
            if (Process.myUid() != 0 || args.length != 3 || !"com.garnolio.astra.hardened".equals(args[0])
                    || !args[2].matches("[a-f0-9]{32}")) {
                throw new SecurityException("恢复启动身份无效");
            }
            // The user id is uid / 100000, so 1010123 gives user 10.
            int appUid = Integer.parseInt(args[1]);
            if (appUid < 10_000) throw new SecurityException("恢复宿主 UID 无效");
            SystemContexts.prepareMainLooper();

            Context systemContext = SystemContexts.acquire();
            UserHandle user = (UserHandle) UserHandle.class.getMethod("of", int.class)
                    .invoke(null, appUid / 100000);
            Context root = (Context) Context.class.getMethod("createPackageContextAsUser",
                    String.class, int.class, UserHandle.class).invoke(
                            systemContext, args[0], 0, user);
            String sourceDir = root.getApplicationInfo().sourceDir;
            // The class path must be this package's installed APK, and the token must match the
            // app's current lease.
            if (!sourceDir.equals(System.getProperty("java.class.path"))
                    || !RecoveryLease.matchesToken(root, args[2])) {
                throw new SecurityException("恢复安装或会话无效");
            }

            // 只允许单例运行；旧实例退出会自动释放 FileLock。
            RandomAccessFile lockFile = new RandomAccessFile(
                    new File(root.getFilesDir(), "root-recovery.lock"), "rw");
            // tryLock returns null while another process holds the lock, so a second launch exits
            // at once.
            FileLock lock = lockFile.getChannel().tryLock();
            if (lock == null) {
                lockFile.close();
                System.exit(0);
                return;
            }

            TrustedRecoveryWatchdog watchdog = new TrustedRecoveryWatchdog(root, appUid);
            AtomicBoolean completed = new AtomicBoolean();
            IRecoveryWatchdog stub = new IRecoveryWatchdog.Stub() {
                @Override
                public String selfRecovery(String sessionId, IBinder watched, boolean reachable) {
                    // Only the app uid may call. Clearing the caller identity lets the watchdog
                    // act as this process, and finally restores it.
                    if (Binder.getCallingUid() != appUid) {
                        throw new SecurityException("拒绝非宿主恢复请求");
                    }
                    long identity = Binder.clearCallingIdentity();
                    try {
                        String response = watchdog.handleSession(sessionId, watched, reachable);
                        if (!reachable) completed.set(true);
                        return response;
                    } finally {
                        Binder.restoreCallingIdentity(identity);
                    }
                }
            };

            String providerAuthority = args[0] + ".privileged";
            boolean registered = false;
            // The token is re-checked every round, so the loop ends within one 1500 ms pause after
            // it stops matching.
            while (!completed.get() && RecoveryLease.matchesToken(root, args[2])) {
                Object holder = null;
                // Registration is retried until accepted and again whenever the watchdog reports
                // its binder lost.
                if (!registered || watchdog.isBinderLost()) {
                    try {
                        holder = ProviderBridge.getContentProviderExternal(
                                providerAuthority, appUid / 100000, providerAuthority);
                        Object provider = ProviderBridge.providerOf(holder);
                        Bundle request = new Bundle();
                        request.putString("token", args[2]);
                        request.putBinder("watchdog", stub.asBinder());
                        Bundle response = ProviderBridge.call(provider, providerAuthority,
                                "rootRecoveryBinder", null, request);
                        registered = response != null && response.getBoolean("accepted");
                    } catch (Exception ignored) {
                        // 失败时保留上次的注册状态，下一轮再试。
                    } finally {
                        // The external provider reference is dropped whenever one was obtained,
                        // even if the call failed.
                        if (holder != null) {
                            ProviderBridge.removeContentProviderExternal(providerAuthority);
                        }
                    }
                }
                Thread.sleep(1500);
            }
            watchdog.close();
            lock.release();
            lockFile.close();
        } catch (Throwable t) {
            System.err.println("Moonshot 后台恢复退出：" + t.getClass().getSimpleName());
        }
        // Normal completion and any failure both end with status 0; the catch prints only the
        // exception's class name.
        System.exit(0);
    }
}
