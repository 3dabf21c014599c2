/*
 * Serves the binder interface of a privileged executor process that runs commands, installs APKs
 * and manages an extension server and a recovery watchdog for one host app. Each overridden entry
 * point first calls verifyCaller, which resolves the host package context for the calling Android
 * user and rejects any uid other than the host's. Privileged work runs between
 * Binder.clearCallingIdentity and restoreCallingIdentity, so downstream calls carry the executor's
 * identity rather than the caller's. Failures come back as ProcessRunner JSON failure strings
 * where the method returns a String, and as SecurityException where it returns a binder or
 * nothing.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteExecutor extends IRemoteExecutor.Stub {
    /**
     * Set by the Context constructor or lazily by verifyCaller; stays null until one of them
     * succeeds.
     */
    public Context hostContext;
    /**
     * Replaced on every configureExtension call; null when no extension session is active.
     */
    public ShizukuExtensionServer extensionServer;
    /**
     * Created on the first enabled selfRecovery call and kept for later sessions.
     */
    public TrustedRecoveryWatchdog recoveryWatchdog;

    /**
     * Leaves hostContext null, so the first verifyCaller resolves it from the system context.
     */
    public RemoteExecutor() {}

    @Override
    public synchronized String selfRecovery(String hostPackage, String component, String sessionToken, IBinder killSwitch, boolean enabled) {
        // Read before executeSelfRecovery clears the calling identity, after which getCallingUid
        // would report this process instead of the caller.
        var callingUid = Binder.getCallingUid();
        try {
            verifyCaller();
            return executeSelfRecovery(callingUid, hostPackage, component, sessionToken, killSwitch, enabled);
        } catch (Exception error) {
            return ProcessRunner.failureResult(error.getMessage()).toString();
        }
    }

    private String executeSelfRecovery(int callingUid, String hostPackage, String component, String sessionToken, IBinder killSwitch, boolean enabled) {
        var callingIdentity = Binder.clearCallingIdentity();
        try {
            var expectedComponent = new ComponentName(hostContext.getPackageName(), GuardKeepAliveService.class.getName()).flattenToString();
            // Only the host's own GuardKeepAliveService is accepted, compared as the flattened
            // package/class form of its ComponentName.
            if (!hostContext.getPackageName().equals(hostPackage) || !expectedComponent.equals(component)) {
                return ProcessRunner.failureResult("恢复组件不是本应用后台服务").toString();
            }
            // A disable request with no watchdog yet creates nothing and just returns ok true; the
            // watchdog is bound to the uid of the first enabling caller.
            if (recoveryWatchdog == null && enabled) {
                recoveryWatchdog = new TrustedRecoveryWatchdog(hostContext, callingUid);
            }
            return recoveryWatchdog == null
                    ? new JSONObject().put("ok", true).toString()
                    : recoveryWatchdog.handleSession(sessionToken, killSwitch, enabled);
        } catch (Exception error) {
            return ProcessRunner.failureResult(error.toString()).toString();
        } finally {
            // Restored in finally so the caller's identity returns even when handleSession throws.
            Binder.restoreCallingIdentity(callingIdentity);
        }
    }

    @Override
    public synchronized void approveExtension(String hash, boolean revoke) {
        try {
            verifyCaller();
        } catch (Exception exception) {
            // A void binder method cannot return a JSON failure, so rejection is thrown instead.
            throw new SecurityException(exception.getMessage());
        }
        // Approvals are silently dropped while no extension server is configured.
        if (extensionServer != null) {
            extensionServer.approve(hash, revoke);
        }
    }

    @Override
    public synchronized IBinder configureExtension(String[] launchCommand,
                                                   IExtensionApproval approval,
                                                   IBinder exitNotification) {
        try { verifyCaller(); } catch (Exception error) { throw new SecurityException(error.getMessage()); }
        var identity = Binder.clearCallingIdentity();
        try { return configurePrivilegedExtension(launchCommand, approval, exitNotification); }
        catch (Exception error) { throw new SecurityException(error.getMessage()); }
        finally { Binder.restoreCallingIdentity(identity); }
    }

    private IBinder configurePrivilegedExtension(String[] launchCommand, IExtensionApproval approval, IBinder exitNotification) {
        // The previous server is always closed first, so a null or empty command just tears the
        // session down and returns null.
        if (extensionServer != null) { extensionServer.close(); extensionServer = null; }
        if (launchCommand == null || launchCommand.length == 0) return null;
        // At most 32 launch arguments are allowed, and the exit-notification binder must still be
        // alive when the session starts.
        if (launchCommand.length > 32 || approval == null || exitNotification == null || !exitNotification.isBinderAlive()) {
            throw new SecurityException("扩展保护会话无效");
        }
        extensionServer = new ShizukuExtensionServer(hostContext, exitNotification, new MultiCallbackAdapter(approval), launchCommand);
        return extensionServer.asBinder();
    }

    @Override
    public void destroy() {
        try {
            verifyCaller();
        } catch (Exception error) {
            throw new SecurityException("拒绝非宿主应用停止执行服务");
        }
        if (extensionServer != null) extensionServer.close();
        if (recoveryWatchdog != null) recoveryWatchdog.close();
        // Ends the executor process itself once both helpers are closed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public String execute(String[] command) {
        try {
            verifyCaller();
        } catch (Exception exception) {
            return ProcessRunner.failureResult(exception.getMessage()).toString();
        }
        // The command runs under the executor's identity; the token is restored even if
        // executeCommand throws.
        long token = Binder.clearCallingIdentity();
        try { return executeCommand(command); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    public String executeCommand(String[] command) {
        // Checks run in a fixed order (native core loaded, policy allowlist, CommandGuard), and
        // each rejection returns its JSON result at once.
        if (!NativeCore.loadForHost(hostContext)) {
            return ProcessRunner.failureResult("Rust 执行核心不可用：" + NativeCore.LOAD_ERROR).toString();
        }
        if (!CommandPolicy.isPermittedCommand(command)) {
            return ProcessRunner.failureResult("执行通道拒绝未授权命令").toString();
        }
        var guard = CommandGuard.checkCommand(hostContext, command);
        // optBoolean yields false when the key is missing, so a guard result without ok also
        // blocks execution and is returned unchanged.
        if (!guard.optBoolean("ok")) return guard.toString();
        // Device-admin revoke commands take their own path and never reach the native core.
        if (DeviceAdminRevoker.isRevokeCommand(command)) {
            return DeviceAdminRevoker.revokeDeviceAdmin(hostContext,
                    hostContext == null ? null : hostContext.getPackageName(), command).toString();
        }
        // The argument array is passed to the native core as a JSON array of strings.
        return NativeCore.execute(new JSONArray(Arrays.asList(command)).toString(), false);
    }

    // Resolves the host package context for the caller's Android user and requires the caller to be the host app.
    public void verifyCaller() throws PackageManager.NameNotFoundException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Captured up front so the final uid comparison uses the binder caller's uid.
        var caller = Binder.getCallingUid();
        if (hostContext == null) {
            // Android uids are userId * 100000 + appId, so integer division gives the user; uid
            // 1010123 yields user 10.
            var androidUserId = Binder.getCallingUid() / 100000;
            // The outer null check skips locking once resolved; the inner one keeps concurrent
            // callers from building the context twice.
            synchronized (this) {
                if (hostContext == null) {
                    // Hidden ActivityThread is reached by reflection to get a system context from
                    // which a per-user package context can be created.
                    var activityThreadClass = Class.forName("android.app.ActivityThread");
                    var activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                    if (activityThread == null) throw new SecurityException("执行服务尚未初始化 Android 上下文");
                    var systemContext = (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
                    var userContext = (Context) Context.class
                            .getMethod("createPackageContextAsUser", String.class, int.class, UserHandle.class)
                            .invoke(systemContext, "com.garnolio.astra.hardened", 0,
                                    (UserHandle) UserHandle.class.getMethod("of", int.class).invoke(null, androidUserId));
                    var userHostInfo = userContext.getPackageManager().getApplicationInfo(
                            "com.garnolio.astra.hardened", PackageManager.MATCH_DISABLED_COMPONENTS);
                    // The resolved package must be the host, and its uid must fall in the calling
                    // user's range, before it is cached.
                    if (!"com.garnolio.astra.hardened".equals(userContext.getPackageName())
                            || userHostInfo.uid / 100000 != androidUserId) {
                        throw new SecurityException("执行器宿主身份不一致");
                    }
                    hostContext = userContext;
                }
            }
        }
        var hostUid = hostContext.getPackageManager().getApplicationInfo(
                hostContext.getPackageName(), PackageManager.MATCH_DISABLED_COMPONENTS).uid;
        // Exact uid equality rejects other apps in the same user and the host app running under
        // another user.
        if (caller != hostUid) throw new SecurityException("拒绝非宿主应用的远程执行请求");
    }

    public RemoteExecutor(Context context) {
        try {
            if (context == null) {
                throw new SecurityException("执行器缺少宿主上下文");
            }
            // getUserId is invoked reflectively and gives the user the host uid must belong to.
            var androidUserId = (Integer) Context.class.getMethod("getUserId").invoke(context);
            // The given context is reused when it already belongs to the host package; otherwise a
            // host package context is created from it.
            var candidate = "com.garnolio.astra.hardened".equals(context.getPackageName())
                    ? context
                    : context.createPackageContext("com.garnolio.astra.hardened", 0);
            ApplicationInfo hostInfo = candidate.getPackageManager().getApplicationInfo(
                    "com.garnolio.astra.hardened", PackageManager.MATCH_DISABLED_COMPONENTS);
            if (!"com.garnolio.astra.hardened".equals(candidate.getPackageName())
                    || hostInfo.uid / 100000 != androidUserId) {
                throw new SecurityException("执行器无法核实宿主包与 Android 用户");
            }
            hostContext = candidate;
        } catch (Exception | LinkageError error) {
            Log.e("MoonshotRemoteExecutor", "宿主身份初始化失败", error);
        }
    }

    @Override
    public String install(ParcelFileDescriptor apk, long length, String name, String hash) {
        try { verifyCaller(); }
        catch (Exception exception) { return ProcessRunner.failureResult(exception.getMessage()).toString(); }
        // Installation runs under the executor's identity with the caller's descriptor, declared
        // length, name and hash.
        long token = Binder.clearCallingIdentity();
        try { return PrivilegedInstaller.installFromFileDescriptor(hostContext, apk, length, name, hash); }
        finally { Binder.restoreCallingIdentity(token); }
    }
}
