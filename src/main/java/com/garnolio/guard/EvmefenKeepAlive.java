package com.garnolio.guard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

import evmefen.EvmefenAuthorizer;
import app.evmefen.ipc.BinderProxy;

/**
 * Keeps this app in the admin's user-control-disabled package list only while protection runs. The
 * "introduced" and "owner" keys record that this class added the entry, so it removes only what it
 * added and only through the same admin.
 */
final class EvmefenKeepAlive {
    public final Context context;
    public final SharedPreferences preferences;
    public DevicePolicyManager cachedManager;
    public ComponentName adminComponent;
    public String statusMessage = "";

    public EvmefenKeepAlive(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("evmefen_keepalive", Context.MODE_PRIVATE);
    }

    /**
     * A stored statusMessage overrides the probe message. Any probe failure drops the cached
     * manager, so the next call rebuilds it.
     */
    public final synchronized JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        boolean active = false;
        boolean supported = false;
        String message;
        try {
            DevicePolicyManager manager = acquireDevicePolicyManager();
            active = manager.getUserControlDisabledPackages(adminComponent).contains(context.getPackageName());
            supported = true;
            message = active ? "本应用的用户强停入口已受保护；系统回收和 Root 仍可终止进程" : "开启后仅在防护运行时限制本应用的用户强停入口";
        } catch (Exception | LinkageError exception) {
            cachedManager = null;
            message = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? "需要 Android 11 及以上版本"
                    : "未取得可用的设备管理通道；请检查 Evmefen 授权，系统不支持时无法开启";
        }

        try {
            // "active" is JSON null rather than false when the admin channel was unreachable, so
            // unknown stays distinct from off.
            status.put("supported", supported).put("enabled", preferences.getBoolean("enabled", false))
                    .put("active", supported ? active : JSONObject.NULL)
                    .put("pendingRestore", preferences.getBoolean("introduced", false))
                    .put("message", !statusMessage.isEmpty() ? statusMessage : message);
        } catch (Exception ignored) {
            // Static field names cannot fail here.
        }
        return status;
    }

    /**
     * The flag is stored first and then applied. On any exception or leftover statusMessage, the
     * previous flag is written back and applied again.
     */
    public final synchronized JSONObject setKeepAlive(boolean enabled, boolean daemonRunning) {
        boolean previousEnabled = preferences.getBoolean("enabled", false);
        if (enabled) {
            // Checks before anything is stored fail without a rollback.
            try {
                SignatureGuard.requireTrusted();
                acquireDevicePolicyManager();
            } catch (Exception | LinkageError exception) {
                return buildFailure("无法应用保活设置，请检查 Evmefen 授权与设备支持情况", false);
            }
        }
        try {
            if (!preferences.edit().putBoolean("enabled", enabled).commit()) {
                throw new IllegalStateException("无法保存保活设置");
            }
            applyKeepAlive(daemonRunning);
            if (!statusMessage.isEmpty()) {
                return rollbackKeepAlive(statusMessage, previousEnabled, daemonRunning);
            }
            return buildStatus().put("ok", true)
                    .put("message", enabled ? "已保存，仅在防护开启时应用；关闭防护会解除本功能添加的策略"
                            : "已关闭，原有设备管理策略保持不变");
        } catch (Exception | LinkageError exception) {
            return rollbackKeepAlive("无法应用保活设置，请检查 Evmefen 授权与设备支持情况",
                    previousEnabled, daemonRunning);
        }
    }

    public final JSONObject rollbackKeepAlive(String failureMessage, boolean previousEnabled,
                                         boolean daemonRunning) {
        // commit is synchronous, so the restored flag is on disk before applyKeepAlive reads it.
        boolean restoredPreference = preferences.edit().putBoolean("enabled", previousEnabled).commit();
        applyKeepAlive(daemonRunning);
        // Rollback counts as complete only if the flag was written back and the reapply left no
        // statusMessage.
        boolean restored = restoredPreference && statusMessage.isEmpty();
        return buildFailure(failureMessage + (restored ? "；已恢复原设置" : "；恢复尚未完成，请检查 Evmefen"),
                restored);
    }

    public final synchronized void applyKeepAlive(boolean daemonRunning) {
        boolean desired = daemonRunning && SignatureGuard.allowsProtection()
                && preferences.getBoolean("enabled", false);
        // When the policy is not wanted and this class never added it, the admin is not contacted
        // at all.
        if (!desired && !preferences.getBoolean("introduced", false)) {
            statusMessage = "";
            return;
        }
        try {
            DevicePolicyManager manager = acquireDevicePolicyManager();
            String packageName = context.getPackageName();
            String ownerSnapshot = adminComponent.flattenToString();
            // Removing through a different admin component would edit another admin's list, so a
            // changed owner stops here.
            if (preferences.getBoolean("introduced", false)
                    && !ownerSnapshot.equals(preferences.getString("owner", ""))) {
                throw new IllegalStateException("设备管理员已改变，请从原管理端解除保活策略");
            }
            List<String> packages = new ArrayList<>(manager.getUserControlDisabledPackages(adminComponent));
            if (desired && !packages.contains(packageName)) {
                // The record is committed before the policy is set. If the process dies between
                // the two, a later disable still knows to remove the entry.
                if (!preferences.edit().putBoolean("introduced", true)
                        .putString("owner", ownerSnapshot).commit()) {
                    throw new IllegalStateException("无法保存策略恢复记录");
                }
                packages.add(packageName);
                manager.setUserControlDisabledPackages(adminComponent, packages);
                // The list is read back so that a set the system did not apply counts as a
                // failure.
                if (!manager.getUserControlDisabledPackages(adminComponent).contains(packageName)) {
                    throw new IllegalStateException("系统未确认保活策略");
                }
            } else if (!desired && preferences.getBoolean("introduced", false)) {
                // set is called only if the entry was present. Either way the list is re-read to
                // confirm removal before the record is cleared.
                if (packages.remove(packageName)) {
                    manager.setUserControlDisabledPackages(adminComponent, packages);
                }
                if (manager.getUserControlDisabledPackages(adminComponent).contains(packageName)) {
                    throw new IllegalStateException("保活策略尚未解除，请在 Evmefen 管理端解除");
                }
                if (!preferences.edit().remove("introduced").remove("owner").commit()) {
                    // If clearing failed, the record is put back, so a later call repeats the
                    // removal check instead of forgetting it.
                    preferences.edit().putBoolean("introduced", true)
                            .putString("owner", ownerSnapshot).apply();
                    throw new IllegalStateException("无法更新策略恢复记录");
                }
            }
            statusMessage = "";
        } catch (Exception | LinkageError exception) {
            cachedManager = null;
            String message = "保活策略未完成，请检查 Evmefen；无法解除时请从管理端恢复本应用的用户控制权限";
            // Logged only when the message changes, so repeated calls failing the same way add one
            // line.
            if (!message.equals(statusMessage)) {
                AppLog.log("WARN", "evmefenKeepAlive", message);
            }
            statusMessage = message;
        }
    }

    /**
     * Returns a manager whose binder calls pass through BinderProxy so they run as Evmefen's
     * admin. It is cached per admin component, and a different component rebuilds it.
     */
    public final DevicePolicyManager acquireDevicePolicyManager() throws PackageManager.NameNotFoundException,
            ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new IllegalStateException("需要 Android 11 及以上版本");
        }
        if (!EvmefenAuthorizer.isAuthorized(context) || !EvmefenAuthorizer.isAvailable()) {
            cachedManager = null;
            throw new IllegalStateException("请先授权 Evmefen");
        }
        ComponentName component = EvmefenAuthorizer.component;
        if (cachedManager != null && component.equals(adminComponent)) {
            return cachedManager;
        }
        if (!HiddenApiBypass.addHiddenApiExemptions("Landroid/app/admin/DevicePolicyManager;",
                "Landroid/app/admin/IDevicePolicyManager$Stub;")) {
            throw new IllegalStateException("系统不支持设备管理代理");
        }
        // A context of the admin's package, so the manager is created for that package rather than
        // this app.
        DevicePolicyManager impersonator = context
                .createPackageContext(component.getPackageName(), Context.CONTEXT_IGNORE_SECURITY)
                .getSystemService(DevicePolicyManager.class);
        Field field = DevicePolicyManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        IInterface service = (IInterface) field.get(impersonator);
        if (service == null) {
            throw new IllegalStateException("设备管理服务不可用");
        }
        Object remote = Class.forName("android.app.admin.IDevicePolicyManager$Stub")
                .getMethod("asInterface", IBinder.class)
                .invoke(null, new BinderProxy(service.asBinder()));
        // Replaces mService with a stub wrapping the proxied binder.
        field.set(impersonator, remote);
        // Probe call, so a channel that cannot answer fails here instead of being cached.
        EvmefenDeviceHelper.queryUserControlDisabledPackages(impersonator, component);
        adminComponent = component;
        cachedManager = impersonator;
        return impersonator;
    }

    public final JSONObject buildFailure(String message, boolean rollbackComplete) {
        // Set before buildStatus, whose message field prefers statusMessage, so the status carries
        // this failure text.
        statusMessage = message;
        JSONObject status = buildStatus();
        try {
            return status.put("ok", false).put("rollbackComplete", rollbackComplete).put("message", message);
        } catch (Exception ignored) {
            return ProcessRunner.failureResult(message);
        }
    }
}
