/*
 * Decides which shell commands may run, in two ways: isPermittedCommand accepts only a fixed set
 * of exact argument shapes, and evaluate grades any command as ALLOW, NEED_CONFIRM or BLOCK with a
 * message and a category. Both start with validArguments and strip a leading /system/bin/ from the
 * head. evaluate and the destructive, target and accessibility checks all see a command through
 * segments, which splits shell lines and interpreter wrappers into simple commands so each part is
 * judged on its own. Package checks combine the name pattern with the system list, the vendor
 * prefixes and the root-manager list.
 */
package com.garnolio.guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Command rules shared by the app and the privileged server: name checks, the fixed argument
 * protocol of the execution service, and the risk verdict of a shell command (allow, confirm or
 * block) with its message and category.
 */
public abstract class CommandPolicy {
    public enum Decision { ALLOW, NEED_CONFIRM, BLOCK }

    /**
     * Verdict returned by evaluate; needsConfirm is derived from decision in the constructor, so
     * the two cannot disagree.
     */
    public static final class Result {
        public final Decision decision;
        public final String message;
        public final boolean needsConfirm;
        /** Risk kind: normal, system, admin, bulk or unknown. */
        public final String category;

        public Result(Decision decision, String message, String category) {
            this.decision = decision;
            this.message = message;
            this.category = category;
            this.needsConfirm = decision == Decision.NEED_CONFIRM;
        }
    }

    /** At most 32 arguments, each at most 4096 characters, 16384 in all. */
    public static final int MAX_ARGUMENTS = 32;
    public static final int MAX_ARGUMENT_LENGTH = 4096;
    public static final int MAX_TOTAL_LENGTH = 16384;

    /**
     * Requires at least two dot-separated parts, each starting with a letter: com.example.app
     * matches, while app and 1x.y do not.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * An optional leading dot allows the short ".MainActivity" form, and $ allows nested class
     * names such as Outer$Inner.
     */
    private static final Pattern CLASS = Pattern.compile("\\.?[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    /**
     * Decimal with no leading zero and at most six digits: 0, 10 and 999999 match, 01 does not.
     */
    private static final Pattern USER_ID = Pattern.compile("0|[1-9][0-9]{0,5}");
    /**
     * Used for settings keys, op names and permission names: 1 to 256 characters of letters,
     * digits, _ . : and -, so no spaces or shell characters get through.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.:-]{1,256}");
    /**
     * Anchored and followed by a dot, so com.samsung.app matches while com.samsungx.app does not.
     */
    private static final Pattern OEM_PREFIX = Pattern.compile("^(com\\.android|com\\.google\\.android|com\\.qualcomm|com\\.mediatek|com\\.miui|com\\.xiaomi|com\\.huawei|com\\.honor|com\\.oppo|com\\.coloros|com\\.vivo|com\\.bbk|com\\.oneplus|com\\.oplus|com\\.realme|com\\.meizu|com\\.samsung|com\\.sec)\\.");
    /**
     * Exact names only; packages under the OEM prefixes do not need to be listed here.
     */
    private static final Set<String> SYSTEM_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "android", "com.android.settings", "com.android.systemui", "com.android.packageinstaller",
            "com.google.android.packageinstaller", "com.android.permissioncontroller",
            "com.google.android.permissioncontroller", "com.android.providers.settings",
            "com.android.shell", "com.android.phone", "com.android.server.telecom",
            "com.android.providers.telephony", "com.android.mms", "com.android.providers.contacts",
            "com.android.providers.media", "com.android.documentsui", "com.android.vending",
            "com.android.launcher3", "com.android.bluetooth", "com.android.nfc",
            "com.android.wifi", "com.android.se", "com.android.networkstack",
            "com.android.inputmethod.latin", "com.android.keychain", "com.google.android.gms",
            "com.google.android.gsf")));
    /** pm verbs of the protocol that take "--user N package". */
    private static final List<String> PM_PACKAGE_VERBS = Arrays.asList("enable", "disable", "disable-user",
            "default-state", "suspend", "unsuspend", "hide", "unhide", "uninstall", "clear");
    /** Verbs that take something away from an app: stop, disable, suspend, hide, remove, revoke. */
    private static final List<String> PM_DESTRUCTIVE = Arrays.asList("disable", "disable-user",
            "disable-until-used", "suspend", "hide", "uninstall", "clear", "revoke", "reset-permissions",
            "set-distracting-restriction", "set-inactive");
    /**
     * am verbs, also reached as "cmd activity", that count as destructive in the same way as
     * PM_DESTRUCTIVE.
     */
    private static final List<String> AM_DESTRUCTIVE = Arrays.asList("force-stop", "kill", "stop-app",
            "crash", "set-inactive", "set-standby-bucket", "set-bg-restriction-level");
    /**
     * appops modes that make a set command destructive when they are its last word.
     */
    private static final List<String> APPOPS_DENY = Arrays.asList("deny", "ignore", "errored");
    /**
     * A segment whose head is in this list is read-only whatever its arguments.
     */
    private static final List<String> READ_ONLY_TOOLS = Arrays.asList("id", "getprop", "ps", "pidof",
            "dumpsys", "cat", "ls", "echo", "whoami", "uname", "date", "df", "top", "stat", "wc", "head",
            "tail", "grep", "logcat");
    private static final List<String> ACCESSIBILITY_KEYS = Arrays.asList("enabled_accessibility_services",
            "accessibility_enabled");
    /**
     * A head in this list makes segments treat the arguments as shell text, and these words are
     * also stripped from the front of each split piece.
     */
    private static final List<String> INTERPRETERS = Arrays.asList("sh", "bash", "ash", "zsh", "mksh", "su",
            "toybox", "busybox", "env", "nohup", "setsid", "xargs", "eval", "exec", "app_process", "run-as");

    public static boolean isValidPackageName(String name) {
        // The 255-character cap is checked before the pattern runs.
        return name != null && name.length() <= 255 && PACKAGE.matcher(name).matches();
    }

    public static boolean isValidUserId(String userId) {
        return userId != null && USER_ID.matcher(userId).matches();
    }

    /** "package/class" where class is either ".Name" or a full class name. */
    public static boolean isValidComponent(String component) {
        // The slash must not be first, so "/.Main" fails; only the first slash splits, and a
        // second slash makes the class part fail its pattern.
        if (component == null || component.length() > 512) return false;
        int slash = component.indexOf('/');
        return slash > 0 && isValidPackageName(component.substring(0, slash))
                && CLASS.matcher(component.substring(slash + 1)).matches();
    }

    /** An empty list or components joined by ':'. */
    public static boolean isValidAccessibilityList(String value) {
        if (value == null) return false;
        if (value.isEmpty()) return true;
        // Limit -1 keeps empty pieces, so "com.a/.S:" or "::" fails instead of having the empty
        // items dropped.
        for (String item : value.split(":", -1)) {
            if (!isValidComponent(item)) return false;
        }
        return true;
    }

    /** A listed system package, or one under a platform or vendor prefix. */
    public static boolean isSystemPackage(String packageName) {
        // find on the anchored pattern tests only the start of the name.
        return packageName != null && (SYSTEM_PACKAGES.contains(packageName)
                || OEM_PREFIX.matcher(packageName).find());
    }

    /** System packages and root / Shizuku managers, which no command or install may target. */
    public static boolean isProtectedPackage(String packageName) {
        return isSystemPackage(packageName) || BasePackages.isRootManager(packageName);
    }

    /** Whether the privileged server may hand its binder to this package. */
    public static boolean allowsPackage(String packageName) {
        // A valid name is required as well, so null or malformed names are refused outright.
        return isValidPackageName(packageName) && !isProtectedPackage(packageName);
    }

    /** Non-null, 1 to 32 arguments, none null, no NUL, within the length limits. */
    public static boolean validArguments(String[] command) {
        // Null, empty and over-long argument arrays fail before any element is read.
        if (command == null || command.length == 0 || command.length > MAX_ARGUMENTS) return false;
        int total = 0;
        for (String part : command) {
            if (part == null || part.length() > MAX_ARGUMENT_LENGTH || part.indexOf('\0') >= 0) return false;
            total += part.length();
        }
        // The total is checked after the loop: 32 arguments of 600 characters each pass the
        // per-argument limit but sum to 19200 and fail; a head made only of spaces fails as well.
        return total <= MAX_TOTAL_LENGTH && !command[0].trim().isEmpty();
    }

    private static String bare(String head) {
        // Only this one prefix is cut, so /system/xbin/pm or /vendor/bin/pm keep their path, which
        // evaluate then blocks.
        return head != null && head.startsWith("/system/bin/") ? head.substring("/system/bin/".length()) : head;
    }

    /**
     * The fixed protocol of the execution service: exact command shapes with validated arguments.
     * Example: pm suspend --user 0 com.example.app.
     */
    public static boolean isPermittedCommand(String[] a) {
        if (!validArguments(a)) return false;
        // Heads that still hold a path, and all unknown heads, fall to default and are refused.
        String head = bare(a[0]);
        int n = a.length;
        switch (head) {
            case "pm":
                // pm VERB --user N package, exactly five arguments.
                if (n == 5 && PM_PACKAGE_VERBS.contains(a[1])) return userPackage(a, 2);
                // grant adds a sixth argument, the permission, which must match KEY.
                if (n == 6 && "grant".equals(a[1])) return userPackage(a, 2) && KEY.matcher(a[5]).matches();
                if (n == 3 && "path".equals(a[1])) return isValidPackageName(a[2]);
                return false;
            case "am":
                return n == 5 && "force-stop".equals(a[1]) && userPackage(a, 2);
            case "appops":
                if (n == 6 && "get".equals(a[1])) return userPackage(a, 2) && KEY.matcher(a[5]).matches();
                // set needs a seventh argument from a fixed mode list, which does not include
                // errored.
                return n == 7 && "set".equals(a[1]) && userPackage(a, 2) && KEY.matcher(a[5]).matches()
                        && Arrays.asList("allow", "deny", "ignore", "default", "foreground").contains(a[6]);
            case "settings": {
                // An optional --user N may come before the verb: "settings --user 0 put secure k
                // v" gives offset 3, and "settings put secure k v" gives offset 1.
                int offset = n > 2 && "--user".equals(a[1]) ? 3 : 1;
                if (offset == 3 && !isValidUserId(a[2])) return false;
                // The namespace at offset+1 and the key at offset+2 are checked for every verb
                // before the verb itself is looked at.
                if (n < offset + 3 || !Arrays.asList("secure", "global", "system").contains(a[offset + 1])
                        || !KEY.matcher(a[offset + 2]).matches()) return false;
                String verb = a[offset];
                if ("get".equals(verb) || "delete".equals(verb)) return n == offset + 3;
                // put takes exactly one value, which may contain spaces but no newline.
                return "put".equals(verb) && n == offset + 4 && a[offset + 3].indexOf('\n') < 0;
            }
            case "dpm":
                return n == 5 && "remove-active-admin".equals(a[1]) && "--user".equals(a[2])
                        && isValidUserId(a[3]) && isValidComponent(a[4]);
            case "cmd":
                // A bare whitelist only lists entries; with a fourth argument only "+package" is
                // accepted, so removals written with "-" fail.
                if (n >= 3 && "deviceidle".equals(a[1]) && "whitelist".equals(a[2])) {
                    return n == 3 || (n == 4 && a[3].length() > 1 && a[3].charAt(0) == '+'
                            && isValidPackageName(a[3].substring(1)));
                }
                return n == 6 && "package".equals(a[1]) && "set-home-activity".equals(a[2])
                        && "--user".equals(a[3]) && isValidUserId(a[4]) && isValidComponent(a[5]);
            case "kill":
                // Only signal -9 and a PID of 1 to 10 digits without a leading zero.
                return n == 3 && "-9".equals(a[1]) && a[2].matches("[1-9][0-9]{0,9}");
            case "ps":
                return n == 4 && "-A".equals(a[1]) && "-o".equals(a[2]) && "UID,PID,PPID,ARGS".equals(a[3]);
            case "cat":
                return n == 2 && a[1].matches("/proc/[1-9][0-9]{0,9}/stat");
            case "id":
                return n == 2 && "-u".equals(a[1]);
            case "dumpsys":
                if (n == 2) return "audio".equals(a[1]);
                if (n == 3 && "window".equals(a[1])) return "windows".equals(a[2]);
                return n == 3 && "package".equals(a[1]) && isValidPackageName(a[2]);
            default:
                return false;
        }
    }

    private static boolean userPackage(String[] a, int index) {
        // index is the position of --user; every caller checks n first, so index+2 is always in
        // range.
        return "--user".equals(a[index]) && isValidUserId(a[index + 1]) && isValidPackageName(a[index + 2]);
    }

    /** Whether the command takes something away from its target app (see the verb lists). */
    public static boolean isDestructiveCommand(String[] command) {
        // True if any segment is destructive, so a read command joined by ";" to a pm disable
        // still counts.
        for (List<String> segment : segments(command)) {
            if (destructive(segment)) return true;
        }
        return false;
    }

    /**
     * The package a command acts on: the first package-like argument after the verb, skipping
     * "--user N" and other flags. A component gives its package, "+pkg" / "-pkg" the package.
     * Example: "pm disable-user --user 0 com.foo.app" gives com.foo.app. Null if none.
     */
    public static String extractTargetPackage(String[] command) {
        if (command == null || command.length < 2) return null;
        for (int i = 1; i < command.length; i++) {
            String item = command[i];
            if (item == null) continue;
            // Skips the value after --user, so a user id is never read as the package; other flags
            // simply fail packageOf.
            if ("--user".equals(item)) { i++; continue; }
            String candidate = packageOf(item);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Removes, in order, a "package:" prefix, one leading + or -, and everything from the first
     * slash: package:com.a.b, +com.a.b and com.a.b/.Main all give com.a.b.
     */
    private static String packageOf(String token) {
        String value = token;
        if (value.startsWith("package:")) value = value.substring("package:".length());
        if (value.length() > 1 && (value.charAt(0) == '+' || value.charAt(0) == '-')) value = value.substring(1);
        int slash = value.indexOf('/');
        if (slash > 0) value = value.substring(0, slash);
        return isValidPackageName(value) ? value : null;
    }

    /** Whether a harmful segment of the command names this package (also as a component). */
    public static boolean mutatesPackage(String[] command, String packageName) {
        // A null or empty name never matches, so evaluate with a null ownPackage skips its
        // self-check here.
        if (packageName == null || packageName.isEmpty()) return false;
        for (List<String> segment : segments(command)) {
            // Only tokens of destructive segments count, so naming the package in a read command
            // is not a mutation.
            if (!destructive(segment)) continue;
            for (String token : segment) {
                if (packageName.equals(packageOf(token))) return true;
            }
        }
        return false;
    }

    /** A settings write that drops ownPackage's accessibility services or turns accessibility off. */
    public static boolean stripsAccessibility(String[] command, String ownPackage) {
        for (List<String> segment : segments(command)) {
            // Only segments headed by settings are examined; segments has already cut a path from
            // the head.
            if (segment.isEmpty() || !"settings".equals(segment.get(0))) continue;
            int offset = segment.size() > 2 && "--user".equals(segment.get(1)) ? 3 : 1;
            if (segment.size() < offset + 3) continue;
            String verb = segment.get(offset);
            String key = segment.get(offset + 2);
            // A reset verb counts whatever key it names; other verbs need one of the two
            // accessibility keys.
            if (!ACCESSIBILITY_KEYS.contains(key) && !"reset".equals(verb)) continue;
            if ("delete".equals(verb) || "reset".equals(verb)) return true;
            if (!"put".equals(verb)) continue;
            // A put without a value is treated as an empty value, which removes every listed
            // service.
            String value = segment.size() > offset + 3 ? segment.get(offset + 3) : "";
            // accessibility_enabled must be put to exactly "1"; for the service list the value,
            // with a ':' in front, must contain ':' + ownPackage + '/', so "com.x/.S:me.app/.A"
            // keeps me.app. A null ownPackage makes every list write count.
            if ("accessibility_enabled".equals(key) ? !"1".equals(value)
                    : ownPackage == null || !(":" + value).contains(":" + ownPackage + "/")) return true;
        }
        return false;
    }

    /**
     * Risk verdict for a command sent by a client, a shortcut or an extension. ownPackage is this
     * app; protectedPackages are packages the user protects. Blocks: invalid arguments, commands
     * with their own path, anything that harms this app or a protected / system package, writes
     * that strip accessibility, device-admin and device-wide destructive commands. Read-only
     * commands are allowed; everything else needs confirmation.
     */
    public static Result evaluate(String[] argv, String ownPackage, Set<String> protectedPackages) {
        if (!validArguments(argv)) return new Result(Decision.BLOCK, "命令参数无效或超出限制", "unknown");
        String head = bare(argv[0]);
        // After bare, any head still holding a slash, such as /data/local/tmp/pm, is refused.
        if (head.contains("/")) return new Result(Decision.BLOCK, "命令不接受自带路径：" + head, "unknown");
        // Self-protection is checked before every other rule, so no confirmation step can ever
        // allow these commands.
        if (mutatesPackage(argv, ownPackage) || stripsAccessibility(argv, ownPackage)) {
            return new Result(Decision.BLOCK, "禁止操作 Moonshot 本体（剥夺无障碍、强停、挂起、隐藏、卸载等一律不允许）", "system");
        }
        // Every package-like argument of every segment, without duplicates and in order of
        // appearance.
        List<String> targets = targets(argv);
        for (String target : targets) {
            // A protected or system target blocks only when a destructive segment names it;
            // reading it is still allowed.
            if ((protectedPackages != null && protectedPackages.contains(target)) || isProtectedPackage(target)) {
                if (mutatesPackage(argv, target)) return new Result(Decision.BLOCK, "禁止修改受保护应用（" + target + "）", "system");
            }
        }
        Decision decision = Decision.ALLOW;
        String message = "只读命令";
        String category = "normal";
        // A hard block in any segment ends the loop at once; otherwise each segment that is not
        // read-only raises the verdict to NEED_CONFIRM, and the message comes from the last such
        // segment.
        for (List<String> segment : segments(argv)) {
            String blocked = hardBlock(segment);
            if (blocked != null) {
                return new Result(Decision.BLOCK, blocked, segment.get(0).equals("dpm") ? "admin" : "system");
            }
            if (!readOnly(segment)) {
                decision = Decision.NEED_CONFIRM;
                message = destructive(segment) ? "需要确认：该命令会停止、停用、挂起或移除应用" : "需要确认：该命令会改变系统或应用状态";
            }
        }
        if (decision == Decision.NEED_CONFIRM) {
            // Three or more distinct targets make the category bulk; otherwise a settings or svc
            // head makes it system. head is argv[0], so for "sh -c ..." only the target count can
            // change the category.
            category = targets.size() >= 3 ? "bulk" : "settings".equals(head) || "svc".equals(head) ? "system" : "normal";
        }
        return new Result(decision, message, category);
    }

    /** Device-wide harm a client may never run: reboot, wipe, block devices, admin changes. */
    private static String hardBlock(List<String> s) {
        if (s.isEmpty()) return null;
        String head = s.get(0);
        // The segment is joined with spaces and lowercased, so the substring checks below find key
        // words anywhere in it, in any case.
        String text = String.join(" ", s).toLowerCase(Locale.ROOT);
        // svc power with stayon passes this check; other svc power forms are blocked here.
        if ("reboot".equals(head) || "shutdown".equals(head) || "halt".equals(head) || "poweroff".equals(head)
                || ("svc".equals(head) && text.startsWith("svc power ") && !text.contains("stayon"))
                || ("setprop".equals(head) && text.contains("sys.powerctl"))) {
            return "禁止重启或关闭设备";
        }
        if (text.contains("master_clear") || text.contains("factory_reset") || text.contains("--wipe_data")
                || "mkfs".equals(head) || head.startsWith("mkfs.") || text.contains("/dev/block/")) {
            return "禁止擦除设备数据";
        }
        // A recursive rm is any flag starting with - that contains r, such as -r, -rf or -fr; each
        // token, with one trailing slash removed, is then compared with the listed roots.
        if ("rm".equals(head) && s.stream().anyMatch(t -> t.startsWith("-") && t.contains("r"))) {
            for (String t : s) {
                String path = t.endsWith("/") && t.length() > 1 ? t.substring(0, t.length() - 1) : t;
                if (Arrays.asList("/", "/data", "/sdcard", "/storage", "/storage/emulated",
                        "/storage/emulated/0", "/system", "/vendor", "/data/data", "/data/user/0",
                        "/data/media/0", "*", "/*", "/sdcard/*", "/storage/emulated/0/*").contains(path)) {
                    return "禁止批量删除系统或存储目录";
                }
            }
        }
        // Every dpm verb not starting with list is blocked here, so remove-active-admin never
        // reaches NEED_CONFIRM in evaluate.
        if ("dpm".equals(head) && s.size() > 1 && !s.get(1).startsWith("list")) {
            return "禁止更改设备管理员或设备所有者";
        }
        if (("pm".equals(head) || "cmd".equals(head)) && (text.contains("remove-user") || text.contains("create-user")
                || text.contains("set-user-restriction"))) {
            return "禁止更改 Android 用户";
        }
        return null;
    }

    private static boolean readOnly(List<String> s) {
        // An empty segment is read-only and never raises the verdict.
        if (s.isEmpty()) return true;
        String head = s.get(0);
        if (READ_ONLY_TOOLS.contains(head)) return true;
        int n = s.size();
        if ("settings".equals(head)) {
            int offset = n > 2 && "--user".equals(s.get(1)) ? 3 : 1;
            // settings get and list, after the same optional --user N offset as the other settings
            // checks.
            return n > offset && ("get".equals(s.get(offset)) || "list".equals(s.get(offset)));
        }
        // pm and "cmd package" share one list of read verbs, found at index 1 or index 2
        // respectively.
        if ("pm".equals(head) || ("cmd".equals(head) && n > 1 && "package".equals(s.get(1)))) {
            int verb = "pm".equals(head) ? 1 : 2;
            return n > verb && Arrays.asList("list", "path", "dump", "resolve-activity", "query-activities",
                    "has-feature", "get-install-location").contains(s.get(verb));
        }
        if ("appops".equals(head)) return n > 1 && ("get".equals(s.get(1)) || "query-op".equals(s.get(1)));
        return false;
    }

    private static boolean destructive(List<String> s) {
        // A verb is needed, so a lone head is never destructive.
        if (s.size() < 2) return false;
        String head = s.get(0);
        String verb = s.get(1);
        if ("pm".equals(head)) return PM_DESTRUCTIVE.contains(verb);
        if ("am".equals(head)) return AM_DESTRUCTIVE.contains(verb);
        if ("dpm".equals(head)) return "remove-active-admin".equals(verb);
        // The last word is the mode: "appops set com.a RUN_IN_BACKGROUND ignore" is destructive,
        // while the same command ending in allow is not.
        if ("appops".equals(head)) return "set".equals(verb) && APPOPS_DENY.contains(s.get(s.size() - 1));
        if ("cmd".equals(head) && s.size() > 2) {
            String service = verb;
            String action = s.get(2);
            if ("package".equals(service)) return PM_DESTRUCTIVE.contains(action);
            if ("activity".equals(service)) return AM_DESTRUCTIVE.contains(action);
            if ("appops".equals(service)) return "set".equals(action) && APPOPS_DENY.contains(s.get(s.size() - 1));
            if ("deviceidle".equals(service)) {
                // Removing "-package" from the deviceidle whitelist counts as destructive; adding
                // "+package" does not.
                for (String token : s) if (token.length() > 1 && token.charAt(0) == '-' && isValidPackageName(token.substring(1))) return true;
            }
        }
        return false;
    }

    private static List<String> targets(String[] command) {
        List<String> result = new ArrayList<>();
        for (List<String> segment : segments(command)) {
            // Index 0, the head, is skipped.
            for (int i = 1; i < segment.size(); i++) {
                String candidate = packageOf(segment.get(i));
                if (candidate != null && !result.contains(candidate)) result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Splits a command into simple commands. Arguments are kept as given unless the command runs
     * a shell or a single argument holds a whole command line: then the text is split on ; & | and
     * new lines, and each part on white space, with quotes removed. Paths are cut from the heads.
     */
    static List<List<String>> segments(String[] command) {
        List<List<String>> out = new ArrayList<>();
        if (command == null || command.length == 0) return out;
        // A null head counts as an empty head, which matches no interpreter.
        String head = command[0] == null ? "" : bare(command[0].trim());
        // A single argument with an inner space, such as {"pm disable-user com.a"}, is taken as a
        // whole command line.
        boolean line = command.length == 1 && command[0] != null && command[0].trim().indexOf(' ') > 0;
        // Only the last path part of the head is compared, so /system/xbin/su counts as su.
        boolean shell = INTERPRETERS.contains(head.substring(head.lastIndexOf('/') + 1));
        // Plain commands keep their arguments unsplit, with nulls dropped and only the
        // /system/bin/ prefix cut from the head.
        if (!line && !shell) {
            List<String> plain = new ArrayList<>();
            for (String part : command) if (part != null) plain.add(part);
            if (!plain.isEmpty()) plain.set(0, bare(plain.get(0)));
            out.add(plain);
            return out;
        }
        StringBuilder text = new StringBuilder();
        // All arguments are joined with spaces, so sh -c "a; b" becomes one line of text before
        // splitting.
        for (String part : command) if (part != null) text.append(part).append(' ');
        // Separators are runs of ; & | newline, backtick and parentheses, and also "$(": "id; pm
        // clear com.a" gives the two pieces "id" and "pm clear com.a".
        for (String piece : text.toString().split("[;&|\\n`()]+|\\$\\(")) {
            List<String> words = new ArrayList<>();
            for (String word : piece.trim().split("\\s+")) {
                // Quotes are deleted rather than parsed, so 'pm' becomes pm and quoted spaces
                // still split words.
                String clean = word.replace("\"", "").replace("'", "");
                if (!clean.isEmpty()) words.add(clean);
            }
            // Interpreter prefixes ("sh -c", "su -c", "nohup", "env") are dropped to reach the real
            // command.
            while (!words.isEmpty()) {
                String first = words.get(0).substring(words.get(0).lastIndexOf('/') + 1);
                // Also drops variable assignments such as FOO=1, lowercase flags such as -c, and
                // bare numbers: in "su 0 pm clear com.a" both su and 0 are removed.
                if (INTERPRETERS.contains(first) || "-c".equals(first) || first.matches("[A-Z_]+=.*")
                        || ("su".equals(first)) || first.matches("-[a-z]+") || first.matches("[0-9]+")) {
                    words.remove(0);
                } else {
                    // The remaining head has its path cut, as in the plain branch.
                    words.set(0, first);
                    break;
                }
            }
            // Pieces that were empty, or held only prefixes, add no segment.
            if (!words.isEmpty()) out.add(words);
        }
        return out;
    }
}
