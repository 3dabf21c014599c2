/*
 * Tests strings by passing two captured strings plus the tested value to one of two static
 * filters, picked by kind.
 */
package com.garnolio.guard.privileged;

import java.util.function.Predicate;

// Predicate that forwards to one of two static string-matching lambda bodies, selected by kind.
public final class StringMatchPredicate implements Predicate {
    public final int kind;
    public final String packageName;
    public final String pattern;

    public StringMatchPredicate(String packageName, int kind, String pattern) {
        this.kind = kind;
        this.packageName = packageName;
        this.pattern = pattern;
    }

    @Override
    public final boolean test(Object o) {
        // Kind 0 uses the grant-store filter and any other value the burst-state filter. Both
        // receive packageName, then pattern, then the tested object cast to String, which is the
        // order the two locals hold them in. A non-String input throws ClassCastException.
        switch (kind) {
            case 0: {
                String packageNameCopy = this.pattern;
                String patternCopy = (String) o;
                return CommandGrantStore.revokeManyFilter(this.packageName, packageNameCopy, patternCopy);
            }
            default: {
                String packageNameCopy = this.pattern;
                String patternCopy = (String) o;
                return PrivilegedServer.purgeBurstStateFilter(this.packageName, packageNameCopy, patternCopy);
            }
        }
    }
}
