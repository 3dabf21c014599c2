/*
 * Decides whether to freeze apps, based on the checking app's own identity and a list of matched
 * identities. decide returns NONE unless protection is on and self passes isEligible. isEligible
 * needs a non-empty name and signature and rejects system, hidden and suspended apps. Each
 * Decision holds an unmodifiable copy of its target list.
 */
package com.garnolio.guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

abstract class InterventionTargetRule {

    public enum Action {
        NONE,
        FREEZE,
        UNINSTALL
    }

    public static final class Identity {
        public final String packageName;
        public final String label;
        public final String signature;
        public final boolean isSystemApp;
        public final boolean isHidden;
        public final boolean isSuspended;

        public Identity(String packageName,
                        String label,
                        String signature,
                        boolean isSystemApp,
                        boolean isHidden,
                        boolean isSuspended) {
            // Nulls become empty strings, so isEligible rejects them with isEmpty rather than null
            // checks.
            this.packageName = packageName == null ? "" : packageName;
            this.label = label == null ? "" : label;
            this.signature = signature == null ? "" : signature;
            this.isSystemApp = isSystemApp;
            this.isHidden = isHidden;
            this.isSuspended = isSuspended;
        }
    }

    public static final class Decision {
        public final Action action;
        public final List<Identity> targets;

        public Decision(Action action, List<Identity> targets) {
            this.action = action;
            this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
        }
    }

    public static boolean isEligible(Identity identity) {
        return !identity.packageName.isEmpty()
                && !identity.signature.isEmpty()
                && !identity.isSystemApp
                && !identity.isHidden
                && !identity.isSuspended;
    }

    public static Decision decide(Identity self, boolean protectionEnabled, List<Identity> matches) {
        if (self == null || !protectionEnabled
                || !isEligible(self)) {
            return new Decision(Action.NONE, Collections.emptyList());
        }
        // With this self package, a null match list still yields FREEZE, but with no targets.
        if ("mio.terminal.deity".equals(self.packageName)) {
            if (matches == null) {
                return new Decision(Action.FREEZE, new ArrayList<>());
            }
            // Keyed by package name in insertion order. A later match with the same name replaces
            // the stored identity but keeps the first position.
            LinkedHashMap<String, Identity> unknownVariants = new LinkedHashMap<>();
            for (Identity match : matches) {
                if (match == null) {
                    continue;
                }
                String variantLabel = match.label;
                String variantName = match.packageName;
                if (!isEligible(match)) {
                    continue;
                }
                boolean shellRenameVariant = "mio.android.shell".equals(variantName);
                boolean proRenameVariant =
                        "mio.terminaldeity.pro".equals(variantName) && "Shell".equals(variantLabel);
                // Only two variants are kept: mio.android.shell with any label, and
                // mio.terminaldeity.pro labelled Shell. For example, mio.terminaldeity.pro
                // labelled anything else is skipped.
                if ((!shellRenameVariant && !proRenameVariant)
                        || ("mio.terminaldeity.pro".equals(variantName)
                        && "终末神明Pro".equals(variantLabel))) {
                    continue;
                }
                unknownVariants.put(variantName, match);
            }
            return new Decision(Action.FREEZE, new ArrayList<>(unknownVariants.values()));
        }
        // A self that is the pro package with exactly this label gets FREEZE with no targets; any
        // other self gets NONE.
        if ("mio.terminaldeity.pro".equals(self.packageName)
                && "终末神明Pro".equals(self.label)) {
            return new Decision(Action.FREEZE, Collections.emptyList());
        }
        return new Decision(Action.NONE, Collections.emptyList());
    }
}
