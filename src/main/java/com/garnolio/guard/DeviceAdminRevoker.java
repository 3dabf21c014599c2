/*
 * Validates a fixed-shape dpm remove-active-admin command and carries it out through platform
 * interfaces reached by reflection rather than by running dpm. revokeDeviceAdmin checks the
 * process uid, ties the command's user to the caller package's user, screens the target package,
 * then asks IDevicePolicyManager to remove the admin and reads back whether it is still active.
 * Every outcome, including any thrown error, comes back as a JSON result rather than an exception.
 */
package com.garnolio.guard;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Removes an active device admin through the device_policy binder when running
 * as shell or root. Device owner, profile owner, system apps and base packages
 * are refused.
 */
public abstract class DeviceAdminRevoker {
    // Accepts only: dpm remove-active-admin --user <userId> <component>
    public static boolean isRevokeCommand(String[] c) {
        // Any other length or extra flag is rejected; the user id and component text are checked
        // by CommandPolicy before any parsing.
        return c != null && c.length == 5
                && "dpm".equals(c[0]) && "remove-active-admin".equals(c[1])
                && "--user".equals(c[2]) && CommandPolicy.isValidUserId(c[3])
                && CommandPolicy.isValidComponent(c[4]);
    }

    public static JSONObject revokeDeviceAdmin(Context context,
            String callerPackage, String[] command) {
        try {
            int callerUid = android.os.Process.myUid();
            // 0 is root, 2000 is shell
            if (context == null || !CommandPolicy.isValidPackageName(callerPackage)
                    || !isRevokeCommand(command)
                    || (callerUid != 0 && callerUid != 2000)) {
                return ProcessRunner.failureResult("DA 撤销需要真实 shell 或 Root 执行器");
            }
            int userId = Integer.parseInt(command[3]);
            // Both calls are made by reflection; the resulting context serves only to query
            // packages as seen in the requested user.
            UserHandle handle = (UserHandle)
                    UserHandle.class.getMethod("of", int.class)
                            .invoke(null, userId);
            Context userContext = (Context) Context.class.getMethod(
                    "createPackageContextAsUser", String.class, int.class,
                    UserHandle.class).invoke(
                            context, callerPackage, 0, handle);
            PackageManager pm = userContext.getPackageManager();
            int callerAppId = pm.getApplicationInfo(callerPackage,
                    PackageManager.MATCH_DISABLED_COMPONENTS).uid;
            // Example: a caller uid of 1010123 belongs to user 10, so a command naming --user 0 is
            // refused.
            ComponentName component = ComponentName.unflattenFromString(command[4]);
            // uid / 100000 is the Android user id of the uid
            if (component == null || userId != callerAppId / 100000)
                return ProcessRunner.failureResult("禁止跨用户撤销 DA");
            String targetPackage = component.getPackageName();
            ApplicationInfo target = pm.getApplicationInfo(targetPackage,
                    PackageManager.MATCH_DISABLED_COMPONENTS);
            // The target must be in the same user and must not be the caller, a root manager, a
            // CommandPolicy system package, or carry system or updated-system flags.
            if (target.uid / 100000 != userId
                    || callerPackage.equals(targetPackage)
                    || BasePackages.isRootManager(targetPackage)
                    || CommandPolicy.isSystemPackage(targetPackage)
                    || (target.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return ProcessRunner.failureResult("禁止撤销受保护应用的 DA");
            }

            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            // The raw device_policy binder is fetched from ServiceManager and wrapped with the
            // Stub; a missing service yields a failure result.
            IBinder binder = (IBinder) serviceManager
                    .getMethod("getService", String.class)
                    .invoke(null, Context.DEVICE_POLICY_SERVICE);
            if (binder == null) return ProcessRunner.failureResult("设备管理系统服务不可用");
            Class<?> interfaceClass = Class.forName("android.app.admin.IDevicePolicyManager");
            Object policy = Class.forName("android.app.admin.IDevicePolicyManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            ComponentName deviceOwner = (ComponentName) interfaceClass
                    .getMethod("getDeviceOwnerComponent", boolean.class)
                    .invoke(policy, false);
            ComponentName profileOwner = (ComponentName) interfaceClass
                    .getMethod("getProfileOwnerAsUser", int.class)
                    .invoke(policy, userId);
            // Owners are left alone even though they are active admins; a null owner never equals
            // the parsed component.
            if (component.equals(deviceOwner) || component.equals(profileOwner))
                return ProcessRunner.failureResult("不撤销设备所有者或资料所有者身份");
            Method isActive = interfaceClass.getMethod("isAdminActive",
                    ComponentName.class, int.class);
            // An already inactive admin returns ok with changed false, so repeating the command is
            // harmless.
            if (!Boolean.TRUE.equals(isActive.invoke(policy, component, userId)))
                return new JSONObject()
                        .put("ok", true).put("active", false).put("changed", false);
            interfaceClass.getMethod("removeActiveAdmin", ComponentName.class, int.class)
                    .invoke(policy, component, userId);
            // The admin is queried again after removal; if it is still active the result reports
            // pending with ok false.
            boolean pending = Boolean.TRUE.equals(
                    isActive.invoke(policy, component, userId));
            return new JSONObject()
                    .put("ok", !pending).put("requested", true)
                    .put("pending", pending).put("active", pending)
                    .put("channel", "device_policy_binder")
                    .put("message", pending ? "DA 撤销已请求，等待系统确认" : "DA 已移除");
        } catch (Exception | LinkageError e) {
            // Reflective invoke wraps errors thrown by the target in InvocationTargetException, so
            // the cause is unwrapped to report the real exception name and message.
            Throwable cause = e instanceof InvocationTargetException
                    && e.getCause() != null ? e.getCause() : e;
            return ProcessRunner.failureResult("DA 撤销失败："
                    + cause.getClass().getSimpleName()
                    + (cause.getMessage() == null ? "" : "：" + cause.getMessage()));
        }
    }
}
