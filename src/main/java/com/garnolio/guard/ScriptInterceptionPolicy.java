/*
 * Pure checks used when handling intercepted script commands. They match the exact argument shapes
 * of am force-stop and of pm suspend, disable-user and uninstall. They also compare dialog records
 * by uid, package and a positive token, accept only application uids of the given user that are
 * not protected or suspended, and map action names onto stop, remove or off.
 */
package com.garnolio.guard;

/**
 * Validation helpers for intercepted script commands and dialog records.
 */
abstract class ScriptInterceptionPolicy {
    /**
     * Root command with fixed binaries, package, userId, and argument shape.
     */
    public static boolean isTargetedCommand(String executable, String userId, String[] command) {
        // Only two shapes match: [am, force-stop, --user, userId, pkg] and [pm,
        // suspend|disable-user|uninstall, --user, userId, pkg]. The length check comes before any
        // indexing, but a null command throws.
        return CommandPolicy.isValidPackageName(executable)
                && CommandPolicy.isValidUserId(userId) && command.length == 5
                && "--user".equals(command[2]) && userId.equals(command[3])
                && executable.equals(command[4]) && ((
                "am".equals(command[0]) && "force-stop".equals(command[1])
        ) || "pm".equals(command[0]) && ("suspend".equals(command[1])
                || "disable-user".equals(command[1])
                || "uninstall".equals(command[1])));
    }

    public static boolean isDisablingCommand(String executable, String userId, String[] command) {
        // Narrows the targeted shapes to pm disable-user and pm suspend.
        return isTargetedCommand(executable, userId, command)
                && "pm".equals(command[0]) && ("disable-user".equals(command[1])
                || "suspend".equals(command[1]));
    }

    public static boolean sameRecord(int dialogUid, String dialogPackage, long dialogToken, int packageUid, String packageName, long token) {
        // A token of 0 or below, or an empty package name, never matches, even when both sides are
        // equal.
        return dialogUid == packageUid && dialogPackage != null
                && !dialogPackage.isEmpty() && dialogPackage.equals(packageName)
                && dialogToken > 0L && dialogToken == token;
    }

    /** The uid must belong to userId and lie in the application uid range 10000..19999. */
    public static boolean isSafeUidCommand(String candidate, String guard, int packageUid,
                                    int userId, boolean classSuspended, boolean newSuspended, String[] command) {
        if (!CommandPolicy.isValidPackageName(candidate) || candidate.equals(guard)
                || BasePackages.isRootManager(candidate)
                || CommandPolicy.isSystemPackage(candidate) || classSuspended || newSuspended
                || packageUid / 100000 != userId) return false;
        // The uid's user part is checked first. For example, uid 1010123 gives user 10 and offset
        // 10123, which lies in the accepted range.
        int offset = packageUid % 100000;
        return offset >= 10000
                && offset <= 19999 && command != null
                && command.length == 1 && candidate.equals(command[0]);
    }

    /**
     * Any other value, including null, falls back to "off".
     */
    public static String normalizeAction(String action) {
        if ("stop".equals(action)) return "stop";
        if ("remove".equals(action)) return "remove";
        return "off";
    }
}
