/*
 * Validates command arguments run from shortcuts and binds an approved command to a plan that is
 * re-checked before it runs. createPlan applies CommandPolicy and the rule that any --user
 * argument names the active user. For commands that need confirmation, it also captures the target
 * package and its publisher key. verifyPlan later requires the same signature, an unchanged key
 * for the target, a fresh passing validation, and explicit confirmation whenever the policy asks
 * for it. Every rejection is thrown as an IllegalArgumentException carrying the user-facing
 * message.
 */
package com.garnolio.guard;

import java.util.HashSet;

abstract class ShortcutExecutionPolicy {
    public static CommandPolicy.Result validateCommand(String[] argv, String packageName,
                                                HashSet<String> sensitivePackages, String activeUserId) {
        // The user id is checked first so that no policy is evaluated for an unknown user.
        if (!CommandPolicy.isValidUserId(activeUserId)) {
            throw new IllegalArgumentException("无法确认当前 Android 用户");
        }
        CommandPolicy.Result policy = CommandPolicy.evaluate(argv, packageName, sensitivePackages);
        // Only BLOCK rejects here; other decisions are returned so callers can act on
        // needsConfirm.
        if (policy.decision == CommandPolicy.Decision.BLOCK) {
            throw new IllegalArgumentException(policy.message);
        }
        // Starts at 1 so argv[0] is never treated as a flag; every "--user" must be followed by
        // the active id, so with active "0" both "--user 10" and a trailing "--user" are rejected.
        for (int i = 1; i < argv.length; i++) {
            if ("--user".equals(argv[i])
                    && (i + 1 >= argv.length || !activeUserId.equals(argv[i + 1]))) {
                throw new IllegalArgumentException("快捷指令只能作用于当前 Android 用户");
            }
        }
        return policy;
    }

    public static Plan createPlan(String shortcutId, String signature, String[] argv, String ownPackage,
                           HashSet<String> sensitivePackages, String activeUserId,
                           String publisherKey) {
        if (shortcutId.isEmpty()) {
            throw new IllegalArgumentException("快捷指令已失效");
        }
        CommandPolicy.Result policy = validateCommand(argv, ownPackage, sensitivePackages,
                activeUserId);
        // The target is extracted only when confirmation is needed; otherwise packageName stays
        // null and verifyPlan skips the key comparison.
        String target = policy.needsConfirm ? CommandPolicy.extractTargetPackage(argv) : null;
        if (policy.needsConfirm && (target == null || publisherKey == null || publisherKey.isEmpty())) {
            throw new IllegalArgumentException("无法确认目标安装身份，本次指令未执行");
        }
        // A null key is stored as an empty string so the equals call in verifyPlan never
        // dereferences null.
        return new Plan(shortcutId, signature, target,
                publisherKey == null ? "" : publisherKey, argv, policy);
    }

    public static void verifyPlan(Plan plan, String signature, String installedKey, String ownPackage,
                           HashSet<String> sensitivePackages, String activeUserId,
                           boolean confirmed) {
        if (!plan.signature.equals(signature)) {
            throw new IllegalArgumentException("快捷指令已被修改或删除，请重新执行");
        }
        // A null installedKey never equals the stored key, so it is treated as a changed identity.
        if (plan.packageName != null && !plan.publisherKey.equals(installedKey)) {
            throw new IllegalArgumentException("目标安装身份已变化，请重新执行并确认");
        }
        // Validation receives a copy, so the plan's stored arguments stay exactly as captured.
        CommandPolicy.Result policy = validateCommand(plan.argv.clone(), ownPackage,
                sensitivePackages, activeUserId);
        // Rejects when confirmation is needed now but was not given, or is needed now although the
        // plan was created without requiring it.
        if (policy.needsConfirm && (!confirmed || !plan.policy.needsConfirm)) {
            throw new IllegalArgumentException("本次指令尚未确认，未执行");
        }
    }

    public static final class Plan {
        public final String shortcutId;
        public final String signature;
        public final String packageName;
        public final String publisherKey;
        public final String[] argv;
        public final CommandPolicy.Result policy;
        // Shown by the confirmation prompt (ShortcutRunTask): the target package and the policy's
        // description of the command.
        public final String targetLabel;
        public final String summary;

        public Plan(String shortcutId, String signature, String packageName, String publisherKey,
             String[] argv, CommandPolicy.Result policy) {
            this.shortcutId = shortcutId;
            this.signature = signature;
            this.packageName = packageName;
            this.publisherKey = publisherKey;
            // Copies the array so later changes by the caller cannot alter the planned command.
            this.argv = argv.clone();
            this.policy = policy;
            this.targetLabel = packageName == null ? "" : packageName;
            this.summary = policy.message == null || policy.message.isEmpty() ? "此指令需要确认后执行" : policy.message;
        }

        public final String describeArgs() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < argv.length; i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                // Each argument goes on its own numbered line with inner quotes escaped; for
                // example, {"am", "say \"hi\""} renders as 0："am" and 1："say \"hi\"".
                builder.append(i).append("：\"").append(argv[i].replace("\"", "\\\"")).append('"');
            }
            return builder.toString();
        }
    }
}
