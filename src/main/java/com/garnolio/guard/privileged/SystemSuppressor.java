/*
 * Takes accessibility-service and overlay rights away from packages, and suspends or resumes
 * packages, for the environment's Android user by running settings, appops and pm commands.
 * suppress applies whichever of the two strips the environment enables and returns one
 * ActionResult per attempt, while suppressionTargets picks the packages from all registry
 * candidates or from the selected list. Every strip, and suspending, first passes isSelfTarget,
 * which skips the app itself, fixed authorised packages, allowlisted packages, managers, system
 * apps and any package whose identity cannot be read. The last accessibility write is kept in two
 * volatile fields, and overlay outcomes are cached per package.
 */
package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SystemSuppressor {
    private static final String SECURE = "secure";
    private static final String ACCESSIBILITY_ENABLED = "accessibility_enabled";
    private static final String ACCESSIBILITY_SERVICES = "enabled_accessibility_services";
    private final ServerEnvironment environment;
    private final ClientRegistry registry;
    /**
     * Wall-clock millis of the last successful accessibility rewrite, zero until one happens;
     * volatile so other threads read it without locking.
     */
    private volatile long lastAccessibilityAt;
    /**
     * The list last written; it is also empty after a rewrite that removed every entry, so check
     * lastAccessibilityAt to tell that case from never.
     */
    private volatile String lastAccessibilityDigest = "";
    /**
     * 每个目标包上一次撤销 SYSTEM_ALERT_WINDOW 的结果；结果未变时不重复记日志。
     */
    private final Map<String, Boolean> overlayOutcome = Collections.synchronizedMap(new HashMap<>());

    public SystemSuppressor(ServerEnvironment environment, ClientRegistry registry) {
        this.environment = environment;
        this.registry = registry;
    }

    public long lastAccessibilityAt() {
        return lastAccessibilityAt;
    }

    public String lastAccessibilityDigest() {
        return lastAccessibilityDigest;
    }

    /**
     * Returns appops output for the package's overlay op; a non-ok exit or any Throwable gives an
     * empty string, so an error looks the same as no output.
     */
    public String overlayState(String packageName) {
        try {
            SystemCommand.Output output = SystemCommand.run("appops", "get", "--user", String.valueOf(environment.userId()), packageName, "SYSTEM_ALERT_WINDOW");
            return output.ok() ? output.combined() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * settings prints the literal null for an unset key; that and a missing line both become an
     * empty string.
     */
    public String readAccessibilityServices() {
        String value = SystemCommand.firstLine("settings", "--user", String.valueOf(environment.userId()), "get", SECURE, ACCESSIBILITY_SERVICES);
        if (value == null) return "";
        value = value.trim();
        return "null".equals(value) ? "" : value;
    }

    /**
     * Returns the number of removed components; 0 covers a protected target, an empty list, no
     * match and a list changed by someone else since it was read.
     */
    public int stripAccessibility(String packageName) {
        if (!CommandPolicy.isValidPackageName(packageName)) throw new SecurityException("无障碍目标包名无效");
        if (isSelfTarget(packageName)) return 0;
        String current = readAccessibilityServices();
        if (current.isEmpty()) return 0;
        Set<String> kept = new LinkedHashSet<>();
        int removed = 0;
        // Limit -1 keeps empty pieces, which the next line drops, and the LinkedHashSet removes
        // duplicate kept entries while keeping order. Example: com.a/.X::com.b/.Y:com.a/.Z with
        // target com.a gives removed 2 and updated com.b/.Y.
        for (String item : current.split(":", -1)) {
            if (item.isEmpty()) continue;
            if (belongsTo(item, packageName)) {
                removed++;
                continue;
            }
            kept.add(item);
        }
        if (removed == 0) return 0;
        String updated = kept.isEmpty() ? "" : String.join(":", kept);
        // 写入前核对改写结果合法，且列表自本轮读取后未被改动，否则放弃。
        if (!CommandPolicy.isValidAccessibilityList(updated)) throw new SecurityException("无障碍列表改写后不合法，已放弃");
        if (!current.equals(readAccessibilityServices())) return 0;
        // 写入前再确认一次目标不是自身或授权组件。
        if (isSelfTarget(packageName)) return 0;
        // writeAccessibilityServices throws on failure, so the fields below are updated only after
        // a successful write.
        writeAccessibilityServices(updated);
        // 列表清空后一并关闭无障碍总开关。
        if (kept.isEmpty()) setAccessibilityEnabled(false);
        lastAccessibilityDigest = updated;
        lastAccessibilityAt = System.currentTimeMillis();
        ServerLog.info("已摘除无障碍服务：" + packageName + "（移除 " + removed + " 项）");
        return removed;
    }

    /**
     * Failures are logged and swallowed, so a failed switch-off does not undo the list that was
     * already written.
     */
    private void setAccessibilityEnabled(boolean enabled) {
        try {
            SystemCommand.run("settings", "--user", String.valueOf(environment.userId()), "put", SECURE, ACCESSIBILITY_ENABLED, enabled ? "1" : "0");
        } catch (Exception exception) {
            ServerLog.warn("关闭无障碍开关失败：" + SystemContexts.rootCause(exception));
        }
    }

    /**
     * 把目标包的 SYSTEM_ALERT_WINDOW 置为 deny；与上次结果相同时不重复记日志。
     */
    public boolean stripOverlay(String packageName) {
        if (!CommandPolicy.isValidPackageName(packageName)) throw new SecurityException("悬浮窗目标包名无效");
        if (isSelfTarget(packageName)) return false;
        try {
            if (isSelfTarget(packageName)) return false;
            SystemCommand.Output output = SystemCommand.run("appops", "set", "--user", String.valueOf(environment.userId()), packageName, "SYSTEM_ALERT_WINDOW", "deny");
            boolean success = output.ok();
            // put returns null on a package's first attempt, so a log line is written on the first
            // try and whenever success flips.
            Boolean previous = overlayOutcome.put(packageName, success);
            if (previous == null || previous != success) {
                ServerLog.info((success ? "已撤销悬浮窗：" : "撤销悬浮窗失败：") + packageName + (success ? "" : " " + output.combined()));
            }
            return success;
        } catch (Exception exception) {
            ServerLog.warn("撤销悬浮窗异常 " + packageName + "：" + SystemContexts.rootCause(exception));
            return false;
        }
    }

    /**
     * A protected target returns an empty list without running any command; otherwise each enabled
     * strip adds exactly one result.
     */
    public List<ActionResult> suppress(String packageName) {
        List<ActionResult> results = new ArrayList<>();
        if (isSelfTarget(packageName)) return results;
        if (environment.stripAccessibility()) {
            try {
                int removed = stripAccessibility(packageName);
                results.add(new ActionResult("accessibility", packageName, removed > 0, "移除 " + removed + " 项"));
            } catch (Throwable exception) {
                // Any Throwable, including the SecurityException for an invalid name, becomes a
                // failed result whose detail is the root cause.
                results.add(new ActionResult("accessibility", packageName, false, SystemContexts.rootCause(exception)));
            }
        }
        if (environment.stripOverlay()) {
            boolean changed = false;
            try {
                changed = stripOverlay(packageName);
            } catch (Throwable exception) {
                ServerLog.warn("悬浮窗剥夺异常 " + packageName + "：" + SystemContexts.rootCause(exception));
            }
            // A result is added even after a caught exception, then with changed false.
            results.add(new ActionResult("overlay", packageName, changed, changed ? "已置为 deny" : "未生效"));
        }
        return results;
    }

    /**
     * Both branches build a new list and sort it by package name.
     */
    public List<String> suppressionTargets() {
        if ("all".equals(environment.suppressionMode())) {
            List<String> targets = new ArrayList<>();
            for (String candidate : registry.candidates()) {
                // all 模式下另外排除系统应用；显式选择的包不做此过滤。
                if (isSelfTarget(candidate) || registry.isSystem(candidate)) continue;
                targets.add(candidate);
            }
            Collections.sort(targets);
            return targets;
        }
        List<String> targets = new ArrayList<>();
        for (String packageName : environment.selectedPackages()) {
            if (isSelfTarget(packageName)) continue;
            targets.add(packageName);
        }
        Collections.sort(targets);
        return targets;
    }

    public boolean suspend(String packageName) {
        return suspendState(packageName, true);
    }

    public boolean unsuspend(String packageName) {
        return suspendState(packageName, false);
    }

    /**
     * Suspending a protected target quietly returns false, but unsuspending skips isSelfTarget;
     * the own package and the two fixed packages throw in both directions.
     */
    private boolean suspendState(String packageName, boolean suspended) {
        if (!CommandPolicy.isValidPackageName(packageName)) throw new SecurityException("冻结目标包名无效");
        if (suspended && isSelfTarget(packageName)) return false;
        // 显式拒绝对自身或授权组件执行冻结或解冻。
        if (registry.isOwnPackage(packageName)
                || "moe.shizuku.privileged.api".equals(packageName)
                || "com.rosan.evmefen".equals(packageName)) {
            throw new SecurityException("拒绝对自身或授权组件执行冻结");
        }
        try {
            // 执行命令前再确认一次。
            if (suspended && isSelfTarget(packageName)) return false;
            SystemCommand.Output out = SystemCommand.run("pm", suspended ? "suspend" : "unsuspend",
                    "--user", String.valueOf(environment.userId()), packageName);
            boolean ok = out.ok();
            ServerLog.info((ok ? (suspended ? "已冻结：" : "已解冻：")
                    : (suspended ? "冻结失败：" : "解冻失败：")) + packageName
                    + (ok ? "" : " " + out.combined()));
            return ok;
        } catch (Exception exception) {
            ServerLog.warn("冻结操作异常 " + packageName + "：" + SystemContexts.rootCause(exception));
            return false;
        }
    }

    // 自身、授权组件、放行名单中的包，以及身份中任一包受保护的目标都不作为剥夺目标；
    // 无法确认身份时同样跳过。
    private boolean isSelfTarget(String packageName) {
        if (packageName == null || packageName.isEmpty()) return true;
        if (registry.isOwnPackage(packageName)
                || "moe.shizuku.privileged.api".equals(packageName)
                || "com.rosan.evmefen".equals(packageName)) {
            return true;
        }
        if (environment.isAllowed(packageName)) return true;
        try {
            ClientRegistry.Identity identity = registry.installedIdentity(packageName);
            if (identity == null || identity.manager || identity.system) return true;
            for (String pkg : identity.packages) {
                if (environment.isAllowed(pkg) || registry.isOwnPackage(pkg) || registry.isSystem(pkg)) return true;
            }
            return false;
        } catch (RuntimeException | LinkageError uninspectable) {
            ServerLog.warn("无法确认剥夺目标身份，已跳过：" + packageName);
            return true;
        }
    }

    /**
     * Compares only the text before the first slash; no slash or a leading slash never matches.
     * Example: com.a/.Svc matches com.a, com.ab/.Svc does not.
     */
    private static boolean belongsTo(String component, String packageName) {
        int separator = component.indexOf('/');
        if (separator <= 0) return false;
        return packageName.equals(component.substring(0, separator));
    }

    /**
     * SecurityException passes through unchanged; any other failure, including a non-ok exit,
     * becomes IllegalStateException carrying the root cause.
     */
    private void writeAccessibilityServices(String services) {
        try {
            SystemCommand.Output output = SystemCommand.run("settings", "--user", String.valueOf(environment.userId()),
                    "put", SECURE, ACCESSIBILITY_SERVICES, services);
            if (!output.ok()) throw new IllegalStateException(output.combined());
        } catch (SecurityException rejected) {
            throw rejected;
        } catch (Exception exception) {
            throw new IllegalStateException("写入无障碍列表失败：" + SystemContexts.rootCause(exception));
        }
    }

    /**
     * One row per attempted action: action is accessibility or overlay, changed tells whether
     * anything took effect, and detail holds a count, a state or an error cause.
     */
    public static final class ActionResult {
        final String action;
        final String target;
        final boolean changed;
        final String detail;

        public ActionResult(String action, String target, boolean changed, String detail) {
            this.action = action;
            this.target = target;
            this.changed = changed;
            this.detail = detail;
        }
    }
}
