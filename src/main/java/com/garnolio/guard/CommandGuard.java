package com.garnolio.guard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates privileged shell commands before they are handed to the execution service.
 */
public abstract class CommandGuard {
    public static final AtomicLong blockCount = new AtomicLong();

    /**
     * Runs the checks in a fixed order, and the first failing check returns a BLOCK result. A
     * fully passing command gets an ALLOW object. Each stage sets target first, so a failed lookup
     * inside that stage is reported under its label.
     */
    public static JSONObject checkCommand(Context context, String[] commandArgs) {
        // Label of the stage now being checked. The catch block puts it into the failure message,
        // so it must be reassigned before each stage's lookups run.
        String target = "宿主身份";
        try {
            if (context == null || !CommandPolicy.isPermittedCommand(commandArgs)) {
                return buildBlockedResult("命令不符合受控参数协议");
            }

            PackageManager packageManager = context.getPackageManager();
            String selfPackage = context.getPackageName();
            // The app's own uid defines the caller's Android user. Every later user comparison
            // divides this value by 100000.
            int callerUid = packageManager.getApplicationInfo(selfPackage, PackageManager.MATCH_DISABLED_COMPONENTS).uid;
            // Android user id is the uid divided by the per-user uid range.
            String callerUserId = String.valueOf(callerUid / 100000);
            // Stops at length - 1 so that i + 1 stays in range. Every "--user" value must match
            // the caller's user. For example, uid 1010123 gives "10", so "--user 0" is blocked.
            for (int i = 0; i < commandArgs.length - 1; i++) {
                if ("--user".equals(commandArgs[i]) && !callerUserId.equals(commandArgs[i + 1])) {
                    return buildBlockedResult("禁止跨 Android 用户执行操作");
                }
            }

            String targetPackageName = CommandPolicy.extractTargetPackage(commandArgs);
            if (targetPackageName != null) {
                target = "目标应用";
                int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
                // For pm enable, default-state, unsuspend and unhide, MATCH_UNINSTALLED_PACKAGES
                // is added so the lookup can also find packages the framework reports as
                // uninstalled for this user. Without the flag, getApplicationInfo throws
                // NameNotFoundException, which the catch turns into a block.
                if ("pm".equals(commandArgs[0])
                        && Arrays.asList("enable", "default-state", "unsuspend", "unhide").contains(commandArgs[1])) {
                    flags |= PackageManager.MATCH_UNINSTALLED_PACKAGES;
                }
                ApplicationInfo targetInfo = packageManager.getApplicationInfo(targetPackageName, flags);
                // A target whose uid belongs to a different Android user than the caller is
                // refused, even when its package name resolved.
                if (targetInfo.uid / 100000 != callerUid / 100000) {
                    return buildBlockedResult("无法确认当前用户的目标身份");
                }
                // The protected-target test only matters for commands that CommandPolicy classes
                // as destructive; other commands may address protected packages.
                if (CommandPolicy.isDestructiveCommand(commandArgs)
                        && isProtectedTarget(context, targetPackageName, targetInfo, callerUid)) {
                    return buildBlockedResult("目标是系统、桌面、输入法、基础服务或白名单应用");
                }
                // For dpm commands, argument 4 is parsed as a flattened admin component. It must
                // be an active admin, and packages that are device or profile owners are refused.
                if ("dpm".equals(commandArgs[0])) {
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName admin = ComponentName.unflattenFromString(commandArgs[4]);
                    if (dpm == null || admin == null || !dpm.isAdminActive(admin)) {
                        return buildBlockedResult("目标不是当前用户的活动 DA");
                    }
                    if (dpm.isDeviceOwnerApp(targetPackageName) || dpm.isProfileOwnerApp(targetPackageName)) {
                        return buildBlockedResult("介入不撤销设备所有者或资料所有者");
                    }
                }
                // Any command whose second argument is "grant" may only name this app as its
                // target.
                if ("grant".equals(commandArgs[1]) && !selfPackage.equals(targetPackageName)) {
                    return buildBlockedResult("自动授予权限仅用于本应用");
                }
                // In "appops set" the operation is at index 5 and the mode at index 6. Granting
                // "allow" to another package is permitted only for the restricted-settings
                // operation, in either spelling.
                if ("appops".equals(commandArgs[0]) && "set".equals(commandArgs[1]) && "allow".equals(commandArgs[6])) {
                    String operation = commandArgs[5];
                    boolean restrictedSettingsOperation = "android:access_restricted_settings".equals(operation)
                            || "ACCESS_RESTRICTED_SETTINGS".equals(operation);
                    if (!restrictedSettingsOperation && !selfPackage.equals(targetPackageName)) {
                        return buildBlockedResult("自动授予特殊访问权限仅用于本应用");
                    }
                }
            }

            if ("settings".equals(commandArgs[0])) {
                target = "无障碍服务状态";
                // With "--user N" the verb moves from index 1 to index 3. For example, "settings
                // --user 10 put secure enabled_accessibility_services a/b" gives offset 3, the key
                // at 5 and the value at 6.
                int offset = "--user".equals(commandArgs[1]) ? 3 : 1;
                if ("put".equals(commandArgs[offset]) && "enabled_accessibility_services".equals(commandArgs[offset + 2])) {
                    // Compares the live set with the requested set. Every added component must
                    // belong to this app, and no component from a protected package may be
                    // removed, except this app's own.
                    HashSet<ComponentName> current = parseComponentSet(readSecureSetting(context, callerUid, "enabled_accessibility_services"));
                    HashSet<ComponentName> target1 = parseComponentSet(commandArgs[offset + 3]);
                    for (ComponentName component : target1) {
                        if (!current.contains(component) && !selfPackage.equals(component.getPackageName())) {
                            return buildBlockedResult("无障碍恢复只能新增本应用组件");
                        }
                    }
                    for (ComponentName component : current) {
                        if (!target1.contains(component)) {
                            String componentPackage = component.getPackageName();
                            // Looking up a removed component's package throws if that package is
                            // missing, and the catch then blocks the whole command.
                            if (!selfPackage.equals(componentPackage)
                                    && isProtectedTarget(context, componentPackage,
                                            packageManager.getApplicationInfo(componentPackage, PackageManager.MATCH_DISABLED_COMPONENTS),
                                            callerUid)) {
                                return buildBlockedResult("不可移除受保护应用的无障碍服务");
                            }
                        }
                    }
                }
            }

            if ("cmd".equals(commandArgs[0]) && commandArgs.length >= 3 && "deviceidle".equals(commandArgs[1])) {
                target = "电池优化豁免";
                // Only the four-argument form is restricted: its last argument must be "+"
                // followed by this app's package. Other lengths pass this check.
                if (commandArgs.length == 4 && !("+" + selfPackage).equals(commandArgs[3])) {
                    return buildBlockedResult("电池优化豁免仅用于本应用");
                }
            }
            if (commandArgs.length == 6 && "cmd".equals(commandArgs[0]) && "package".equals(commandArgs[1])
                    && "set-home-activity".equals(commandArgs[2])) {
                target = "桌面组件";
                // An unparseable component gives null, which equals no candidate, so valid stays
                // false and the command is blocked.
                ComponentName home = ComponentName.unflattenFromString(commandArgs[5]);
                Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                boolean valid = false;
                for (ResolveInfo candidate : packageManager.queryIntentActivities(query, PackageManager.MATCH_DISABLED_COMPONENTS)) {
                    if (candidate.activityInfo != null && new ComponentName(candidate.activityInfo.packageName, candidate.activityInfo.name).equals(home)) {
                        valid = true;
                    }
                }
                if (!valid) {
                    return buildBlockedResult("恢复目标不是已安装的桌面组件");
                }
            }
            // Reached only when no check returned earlier.
            return new JSONObject().put("ok", true).put("decision", "ALLOW").put("scope", "moonshot_execution");
        } catch (Exception | LinkageError thrown) {
            // Lookup failures, JSON errors, SecurityExceptions from readSecureSetting and linkage
            // errors all end here as a block, never as an allow.
            Log.e("MoonshotCommandGuard", "验证失败：" + target, thrown);
            return buildBlockedResult("无法读取" + target + "（" + thrown.getClass().getSimpleName() + "）");
        }
    }

    public static HashSet<ComponentName> parseComponentSet(String value) {
        HashSet<ComponentName> result = new HashSet<>();
        // Null, empty and the literal "null" all give an empty set. "null" matters because the
        // settings command prints it for an unset key.
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return result;
        }
        // The value is a colon-separated list of flattened components. Duplicates collapse in the
        // set, and a single malformed token fails the whole parse with an exception.
        for (String token : value.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(token);
            if (component == null) {
                throw new IllegalArgumentException("系统无障碍组件格式无效");
            }
            result.add(component);
        }
        return result;
    }

    public static JSONObject buildBlockedResult(String message) {
        // Counted before the JSON is built, so every block is counted even if adding the decision
        // fields fails.
        blockCount.incrementAndGet();
        JSONObject result = ProcessRunner.failureResult(message);
        try {
            // The failure object from ProcessRunner is extended rather than replaced. A put
            // failure is swallowed, so the caller still gets a result.
            result.put("decision", "BLOCK").put("scope", "moonshot_execution");
        } catch (Exception ignored) {
        }
        return result;
    }

    public static boolean isProtectedTarget(Context context, String packageName, ApplicationInfo info, int callerUid) throws JSONException {
        // The cheap checks come first: this app, root managers, packages CommandPolicy lists as
        // system, and any app flagged as system or as an updated system app.
        if (packageName.equals(context.getPackageName())
                || com.garnolio.guard.BasePackages.isRootManager(packageName)
                || CommandPolicy.isSystemPackage(packageName)
                || (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            return true;
        }

        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves the current default launcher, so only that launcher is
        // protected by this check, not every installed home app.
        ResolveInfo defaultHome = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultHome != null && defaultHome.activityInfo != null && packageName.equals(defaultHome.activityInfo.packageName)) {
            return true;
        }

        String inputMethodSetting = readSecureSetting(context, callerUid, "default_input_method");
        ComponentName inputMethod = inputMethodSetting == null ? null : ComponentName.unflattenFromString(inputMethodSetting);
        if (inputMethod != null && packageName.equals(inputMethod.getPackageName())) {
            return true;
        }

        // The whitelist is read from the GuardApp engine only when this process runs as the caller
        // uid; otherwise this step is skipped.
        if (android.os.Process.myUid() == callerUid && ((GuardApp) context.getApplicationContext()).engine.isWhitelisted(packageName)) {
            return true;
        }
        return false;
    }

    public static String readSecureSetting(Context context, int callerUid, String key) throws JSONException {
        // In the caller's own uid the setting is read directly through the ContentResolver. Any
        // other uid reads through the execution service.
        if (android.os.Process.myUid() == callerUid) {
            return Settings.Secure.getString(context.getContentResolver(), key);
        }
        // Only the two keys used by the guard may be read this way; any other key throws.
        if (!"enabled_accessibility_services".equals(key) && !"default_input_method".equals(key)) {
            throw new SecurityException("不支持读取该系统设置");
        }
        // For example, callerUid 1010123 gives "settings --user 10 get secure
        // default_input_method". The command is checked against the same policy before it runs.
        String[] args = new String[] {"settings", "--user", String.valueOf(callerUid / 100000), "get", "secure", key};
        if (!CommandPolicy.isPermittedCommand(args)) {
            throw new SecurityException("系统状态读取不符合参数协议");
        }
        JSONObject probe = new JSONObject(NativeCore.execute(new JSONArray(Arrays.asList(args)).toString(), false));
        if (!probe.optBoolean("ok")) {
            throw new SecurityException("执行服务无法读取系统状态");
        }
        String output = probe.optString("stdout").trim();
        // The settings tool prints "null" for a missing key, and that output is mapped back to a
        // real null for callers.
        return "null".equals(output) ? null : output;
    }
}
