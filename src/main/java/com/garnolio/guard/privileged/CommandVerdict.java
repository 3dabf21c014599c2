/*
 * Turns a shell command or an intercepted Binder transaction into a Verdict, which holds a
 * CommandPolicy decision, a reason for the user, a risk kind and the target packages. For a shell
 * command, evaluate rejects invalid, empty or self-mutating input, lets a trusted manager through,
 * blocks changes to protected packages, and otherwise maps the CommandInterceptor inspection onto
 * a decision. For a Binder call, evaluateBinder starts from BinderTransactionPolicy. Only when
 * that asks for confirmation does it re-read the arguments, expand each target to the packages
 * sharing its UID, and block if any of them is protected.
 */
package com.garnolio.guard.privileged;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.os.Build;
import android.os.Parcel;

import com.garnolio.guard.CommandPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CommandVerdict {
    /**
     * Risk kinds carried in Verdict.kind; kindLabel maps each one to a display label, and any
     * other string gets the unknown label.
     */
    static final String KIND_NORMAL = "normal";
    static final String KIND_SYSTEM = "system";
    static final String KIND_ADMIN = "admin";
    static final String KIND_BULK = "bulk";
    static final String KIND_UNKNOWN = "unknown";

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Matches dotted identifiers with at least three segments, such as com.example.app but not
     * a.b, and extractTargets treats each match as a candidate package name.
     */
    private static final Pattern PACKAGE = Pattern.compile("\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+){2,})\\b");
    /**
     * Exact names that refineKind classifies as system; a name not listed here is caught only if
     * OEM_PREFIX matches it.
     */
    private static final Set<String> SYSTEM_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.android.settings", "com.android.systemui", "com.android.packageinstaller",
            "com.google.android.packageinstaller", "com.android.permissioncontroller",
            "com.google.android.permissioncontroller", "com.android.providers.settings",
            "com.android.shell", "com.android.phone", "com.android.server.telecom",
            "com.android.providers.telephony", "com.android.mms", "com.android.providers.contacts",
            "com.android.providers.media", "com.android.documentsui", "com.android.vending",
            "com.android.launcher3", "com.android.bluetooth", "com.android.nfc",
            "com.android.wifi", "com.android.se", "com.android.networkstack",
            "com.android.inputmethod.latin", "com.android.keychain")));
    /**
     * Anchored namespace prefixes that need a trailing dot, so androidx.core does not match while
     * android.foo does.
     */
    private static final Pattern OEM_PREFIX = Pattern.compile("^(android|com\\.android|com\\.google\\.android|com\\.qualcomm|com\\.mediatek|com\\.miui|com\\.xiaomi|com\\.huawei|com\\.honor|com\\.oppo|com\\.coloros|com\\.vivo|com\\.bbk|com\\.oneplus|com\\.oplus|com\\.realme|com\\.meizu|com\\.smartisan|com\\.sony|com\\.samsung|com\\.sec|com\\.lg|com\\.htc|com\\.motorola|com\\.lenovo|com\\.asus|com\\.nokia|com\\.zte)\\.");

    private CommandVerdict() {}

    /**
     * Holds the result of an evaluation; targets must be non-null because describe calls isEmpty
     * on it, and managerBypass is true only on the trusted-manager allow.
     */
    public static final class Verdict {
        final CommandPolicy.Decision decision;
        final String reason;
        final String kind;
        final List<String> targets;
        final boolean managerBypass;

        public Verdict(CommandPolicy.Decision decision, String reason, String kind,
                       List<String> targets, boolean managerBypass) {
            this.decision = decision;
            this.reason = reason;
            this.kind = kind;
            this.targets = targets;
            this.managerBypass = managerBypass;
        }

        public boolean blocked() {
            return decision == CommandPolicy.Decision.BLOCK;
        }
        public boolean needsConfirmation() {
            return decision == CommandPolicy.Decision.NEED_CONFIRM;
        }
        /**
         * Builds the prompt from the reason (or a generic danger text when it is null or empty),
         * then the targets in full-width parentheses, then the label on a new line. For example,
         * reason R, targets [a.b.c, d.e.f] and label L give R（a.b.c、d.e.f）, a newline, then L.
         */
        public String describe(String label) {
            StringBuilder builder = new StringBuilder();
            builder.append(reason == null || reason.isEmpty() ? "危险操作" : reason);
            if (!targets.isEmpty()) {
                builder.append("（").append(String.join("、", targets)).append("）");
            }
            return builder.append("\n").append(label).toString();
        }
    }

    /**
     * Order matters here. Invalid and empty input is blocked first, and self-mutation is blocked
     * even for a trusted manager. The trusted-manager allow comes before the protected-package
     * loop, so the manager may touch protected apps.
     */
    public static Verdict evaluate(String[] command, String callerPackage,
                                   Set<String> protectedPackages, boolean trustedManager) {
        if (!CommandInterceptor.validArguments(command)) {
            return new Verdict(CommandPolicy.Decision.BLOCK, "命令参数无效或超出限制", KIND_UNKNOWN,
                    Collections.<String>emptyList(), false);
        }
        // render drops null parts and empty strings add nothing, so a command made only of those
        // renders empty and is blocked as empty below.
        String full = render(command);
        if (command == null || command.length == 0 || full.isEmpty()) {
            return new Verdict(CommandPolicy.Decision.BLOCK, "空命令", KIND_UNKNOWN,
                    Collections.<String>emptyList(), false);
        }
        List<String> targets = extractTargets(command);
        if (CommandInterceptor.hardBlockSelfMutation(command, callerPackage)) {
            return new Verdict(CommandPolicy.Decision.BLOCK, "禁止操作 Moonshot 本体（剥夺无障碍、强停、挂起、隐藏、卸载等一律不允许）",
                    KIND_SYSTEM, targets, false);
        }
        if (trustedManager) {
            return new Verdict(CommandPolicy.Decision.ALLOW, "管理端操作", refineKind(command, targets), targets, true);
        }

        // The inspection is computed before the protected-package loop but used only after it, so
        // a protected-package match wins over whatever the inspection decided.
        CommandInterceptor.Inspection inspection = CommandInterceptor.inspect(command, callerPackage, false);
        if (protectedPackages != null) {
            for (String protectedPackage : protectedPackages) {
                // The first protected package that the command mutates becomes the only reported
                // target; when several match, the set's iteration order picks which one.
                if (CommandInterceptor.mutatesProtectedPackage(command, protectedPackage)) {
                    return new Verdict(CommandPolicy.Decision.BLOCK, "禁止修改受保护应用", KIND_SYSTEM,
                            Collections.singletonList(protectedPackage), false);
                }
            }
        }
        CommandPolicy.Decision decision = CommandPolicy.Decision.ALLOW;
        if (inspection.kind == CommandInterceptor.Kind.BLOCK) {
            decision = CommandPolicy.Decision.BLOCK;
        } else if (inspection.kind == CommandInterceptor.Kind.CONFIRM) {
            decision = CommandPolicy.Decision.NEED_CONFIRM;
        }
        // An unknown risk kind from the inspection is replaced by the refineKind heuristic, and
        // any other kind is kept as reported.
        String kind = KIND_UNKNOWN.equals(inspection.riskKind)
                ? refineKind(command, targets) : inspection.riskKind;
        return new Verdict(decision, inspection.reason, kind, targets, false);
    }

    /**
     * The interface token must sit at offset afterInterface in data, because the copy starts there
     * and enforceInterface reads it at position 0. Arguments are read from that copy rather than
     * from data.
     */
    public static Verdict evaluateBinder(String descriptor, int code, Parcel data, int afterInterface,
                                         Set<String> protectedPackages, boolean trustedManager) {
        Verdict verdict = BinderTransactionPolicy.evaluate(descriptor, code, trustedManager);
        // Only non-manager calls that the policy would confirm get the target check; allow and
        // block verdicts pass through unchanged.
        if (trustedManager || !verdict.needsConfirmation()) return verdict;
        String transaction = BinderTransactionPolicy.transactionName(descriptor, code);
        // A code with no known transaction name has no argument layout to parse, so the policy
        // verdict stands.
        if (transaction == null) return verdict;

        // Re-read the transaction arguments to find the packages it targets.
        Parcel source = Parcel.obtain();
        try {
            try {
                source.appendFrom(data, afterInterface, data.dataSize() - afterInterface);
                source.setDataPosition(0);
                source.enforceInterface(descriptor);
            } catch (Exception | LinkageError ignored) {
                return verdict;
            }
            List<String> targets = new ArrayList<>();
            // Records whether the transaction has a known argument layout, which decides below
            // whether a failed target lookup blocks or falls back to the policy verdict.
            boolean parsed = true;
            try {
                if ("android.content.pm.IPackageManager".equals(descriptor)) {
                    if (Arrays.asList("setApplicationEnabledSetting", "setApplicationHiddenSettingAsUser",
                            "setPackageStoppedState", "deletePackage", "deletePackageAsUser",
                            "clearApplicationUserData", "revokeRuntimePermission",
                            "grantRuntimePermission").contains(transaction)) {
                        // These transactions take the package name as their first argument.
                        targets.add(source.readString());
                    } else if ("setComponentEnabledSetting".equals(transaction)) {
                        ComponentName component = source.readTypedObject(ComponentName.CREATOR);
                        if (component == null) throw new IllegalArgumentException("组件为空");
                        targets.add(component.getPackageName());
                    } else if ("deletePackageVersioned".equals(transaction)) {
                        VersionedPackage versioned = source.readTypedObject(VersionedPackage.CREATOR);
                        if (versioned == null) throw new IllegalArgumentException("目标为空");
                        targets.add(versioned.getPackageName());
                    } else if ("setComponentEnabledSettings".equals(transaction)
                            && Build.VERSION.SDK_INT >= 33) {
                        ArrayList<PackageManager.ComponentEnabledSetting> settings =
                                source.createTypedArrayList(PackageManager.ComponentEnabledSetting.CREATOR);
                        // A null list or more than 256 entries throws, which lands in the catch
                        // below and blocks the call.
                        if (settings == null || settings.size() > 256) throw new IllegalArgumentException("组件列表无效");
                        for (PackageManager.ComponentEnabledSetting setting : settings) {
                            if (setting == null) throw new IllegalArgumentException("组件为空");
                            targets.add(setting.getComponentName().getPackageName());
                        }
                    } else if ("setPackagesSuspendedAsUser".equals(transaction)
                            || "setDistractingPackageRestrictionsAsUser".equals(transaction)) {
                        String[] packages = source.createStringArray();
                        if (packages == null || packages.length > 256) throw new IllegalArgumentException("目标列表无效");
                        Collections.addAll(targets, packages);
                    } else {
                        parsed = false;
                    }
                } else if ("android.app.IActivityManager".equals(descriptor)
                        && Arrays.asList("forceStopPackage", "killBackgroundProcesses",
                                "clearApplicationUserData").contains(transaction)) {
                    targets.add(source.readString());
                } else if ("android.permission.IPermissionManager".equals(descriptor)
                        && Arrays.asList("revokeRuntimePermission", "grantRuntimePermission",
                                "revokePostNotificationPermissionWithoutKillForTest").contains(transaction)) {
                    targets.add(source.readString());
                } else if ("com.android.internal.app.IAppOpsService".equals(descriptor)) {
                    if ("setMode".equals(transaction)) {
                        // Skips the op code, then reads the uid and the package; the uid's owners
                        // are added as well, so both a mismatched uid and a mismatched package get
                        // checked.
                        source.readInt();
                        int uid = source.readInt();
                        targets.add(source.readString());
                        addUidPackages(targets, uid);
                    } else if ("setUidMode".equals(transaction)) {
                        source.readInt();
                        addUidPackages(targets, source.readInt());
                    } else if ("resetAllModes".equals(transaction)) {
                        source.readInt();
                        String packageName = source.readString();
                        // A null package means a reset of every package, which is blocked
                        // outright.
                        if (packageName == null) {
                            return blockedBinder("禁止批量重置受保护应用的权限", targets);
                        }
                        targets.add(packageName);
                    } else {
                        parsed = false;
                    }
                } else if ("android.content.IContentProvider".equals(descriptor)
                        && "call".equals(transaction) && Build.VERSION.SDK_INT >= 29) {
                    // The argument layout depends on the SDK level. From 31 an AttributionSource
                    // comes first; below that a calling-package string comes first, plus one more
                    // string from 30. Authority, method and argument follow in every case.
                    if (Build.VERSION.SDK_INT >= 31) {
                        source.readTypedObject(AttributionSource.CREATOR);
                    } else {
                        source.readString();
                        if (Build.VERSION.SDK_INT >= 30) source.readString();
                    }
                    String authority = source.readString();
                    String method = source.readString();
                    String argument = source.readString();
                    // Blocks any secure reset on the settings provider, and secure puts or deletes
                    // of the two accessibility keys. Other provider calls leave no targets, so the
                    // policy verdict is returned.
                    if ("settings".equals(authority) && method != null
                            && (method.equals("PUT_secure") || method.equals("DELETE_secure")
                            || method.equals("RESET_secure"))
                            && (method.equals("RESET_secure")
                            || "enabled_accessibility_services".equals(argument)
                            || "accessibility_enabled".equals(argument))) {
                        return blockedBinder("禁止撤销或覆盖管理端无障碍配置", targets);
                    }
                } else {
                    parsed = false;
                }
            } catch (Exception | LinkageError ignored) {
                // Any read failure inside a known layout blocks with no targets.
                return blockedBinder("系统操作目标无法确认，已拒绝执行", Collections.<String>emptyList());
            }
            // Each target must be a valid package name and is expanded to every package sharing
            // its UID. So a named app that shares a UID with a protected package blocks the call
            // even though the protected package was never named.
            try {
                List<String> unique = new ArrayList<>();
                for (String target : targets) {
                    if (!CommandPolicy.isValidPackageName(target)) {
                        throw new IllegalArgumentException("目标包名无法确认");
                    }
                    if (!unique.contains(target)) unique.add(target);
                    Context context = SystemContexts.acquire();
                    if (context == null) throw new IllegalStateException("系统上下文不可用");
                    addUidPackages(unique, context.getPackageManager()
                            .getApplicationInfo(target, 0).uid);
                }
                for (String target : unique) {
                    if (protectedPackages != null && protectedPackages.contains(target)) {
                        return blockedBinder("禁止修改受保护应用的系统状态或权限", unique);
                    }
                }
            } catch (Exception | LinkageError ignored) {
                // Lookup failures block only for parsed layouts; an unknown layout gets the
                // confirm verdict.
                if (parsed) return blockedBinder("系统操作目标无法确认，已拒绝执行", Collections.<String>emptyList());
            }
            return verdict;
        } finally {
            // Runs on every path, including the early returns inside the try.
            source.recycle();
        }
    }

    private static Verdict blockedBinder(String reason, List<String> targets) {
        return new Verdict(CommandPolicy.Decision.BLOCK, reason, KIND_SYSTEM, targets, false);
    }

    /**
     * Throws instead of adding nothing when the context or the uid's packages are missing, so
     * callers treat an unresolved UID as unconfirmable.
     */
    private static void addUidPackages(List<String> targets, int uid) {
        Context context = SystemContexts.acquire();
        if (context == null) throw new IllegalStateException("系统上下文不可用");
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) throw new IllegalStateException("UID 归属无法确认");
        Collections.addAll(targets, packages);
    }

    /**
     * Collects up to 8 distinct package-like names and skips framework namespaces. The limit
     * counts only names that are kept, so android.intent.action.VIEW is skipped without using a
     * slot.
     */
    public static List<String> extractTargets(String[] command) {
        String full = render(command);
        if (full.isEmpty()) return Collections.emptyList();
        Matcher matcher = PACKAGE.matcher(full);
        List<String> out = new ArrayList<>();
        while (matcher.find() && out.size() < 8) {
            String pkg = matcher.group(1);
            if (pkg.startsWith("android.") || pkg.startsWith("java.") || pkg.startsWith("com.android.internal")) continue;
            if (!out.contains(pkg)) out.add(pkg);
        }
        return out;
    }

    /**
     * Checks in priority order. First come admin keywords as substrings of the lowercased text, so
     * dpm inside a longer word also matches. Then comes any system or vendor target, then three or
     * more targets as bulk, and otherwise normal.
     */
    public static String refineKind(String[] command, List<String> targets) {
        String full = render(command).toLowerCase(Locale.ROOT);
        if (full.contains("dpm") || full.contains("device_policy") || full.contains("set-user-restriction")
                || full.contains("remove-user") || full.contains("create-user")) {
            return KIND_ADMIN;
        }
        for (String pkg : targets) {
            if (SYSTEM_PACKAGES.contains(pkg) || OEM_PREFIX.matcher(pkg).find()
                    || "android".equals(pkg)) {
                return KIND_SYSTEM;
            }
        }
        if (targets.size() >= 3) return KIND_BULK;
        return KIND_NORMAL;
    }

    public static String kindLabel(String kind) {
        if (KIND_ADMIN.equals(kind)) return "设备管理员级";
        if (KIND_SYSTEM.equals(kind)) return "系统组件级";
        if (KIND_BULK.equals(kind)) return "批量操作级";
        if (KIND_NORMAL.equals(kind)) return "普通应用级";
        return "未知级别";
    }

    /**
     * Joins non-null parts with spaces and wraps any part containing a space in double quotes,
     * with inner quotes backslash-escaped. For example {am, start, a b} gives am start "a b". The
     * final collapse also squeezes whitespace inside quoted parts.
     */
    public static String render(String[] command) {
        if (command == null) return "";
        StringBuilder builder = new StringBuilder();
        for (String part : command) {
            if (part == null) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(part.indexOf(' ') >= 0 ? "\"" + part.replace("\"", "\\\"") + "\"" : part);
        }
        return WHITESPACE.matcher(builder).replaceAll(" ").trim();
    }

}
