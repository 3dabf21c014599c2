package com.garnolio.guard.privileged;

import com.garnolio.guard.CommandPolicy;

/**
 * The server's reading of a shell command, on top of CommandPolicy: argument limits, the hard
 * block on anything that harms the manager app, and an inspection giving allow / confirm / block
 * with its reason and risk kind.
 */
final class CommandInterceptor {
    enum Kind { ALLOW, CONFIRM, BLOCK }

    static final class Inspection {
        final Kind kind;
        final String reason;
        /** "unknown" lets CommandVerdict work out the kind from the targets. */
        final String riskKind;

        Inspection(Kind kind, String reason, String riskKind) {
            this.kind = kind;
            this.reason = reason;
            this.riskKind = riskKind;
        }
    }

    private CommandInterceptor() {
    }

    static boolean validArguments(String[] command) {
        return CommandPolicy.validArguments(command);
    }

    /** Stopping, disabling, suspending, hiding, removing the manager or stripping its accessibility. */
    static boolean hardBlockSelfMutation(String[] command, String managerPackage) {
        return CommandPolicy.mutatesPackage(command, managerPackage)
                || CommandPolicy.stripsAccessibility(command, managerPackage);
    }

    static boolean mutatesProtectedPackage(String[] command, String protectedPackage) {
        return CommandPolicy.mutatesPackage(command, protectedPackage);
    }

    /** With managerSide set, what would need confirmation is allowed; blocks stay. */
    static Inspection inspect(String[] command, String managerPackage, boolean managerSide) {
        CommandPolicy.Result result = CommandPolicy.evaluate(command, managerPackage, null);
        Kind kind = result.decision == CommandPolicy.Decision.BLOCK ? Kind.BLOCK
                : result.decision == CommandPolicy.Decision.NEED_CONFIRM && !managerSide ? Kind.CONFIRM
                : Kind.ALLOW;
        String riskKind = "normal".equals(result.category) ? "unknown" : result.category;
        return new Inspection(kind, result.message, riskKind);
    }
}
