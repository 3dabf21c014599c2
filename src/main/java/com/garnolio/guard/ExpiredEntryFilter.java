/*
 * Predicate over map entries, using a fixed now. Kind 0 matches evidence entries whose count is 0
 * and whose until time has been reached. Other kinds match Long values more than 10000 older than
 * now; for example, now 25000 and a value of 14000 differ by 11000, which is a match.
 */
package com.garnolio.guard;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryFilter implements Predicate {
    public final long now;
    public final int kind;

    public ExpiredEntryFilter(int i, long j) {
        this.kind = i;
        this.now = j;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.kind;
        Map.Entry entry = (Map.Entry) obj;
        switch (i) {
            case 0:
                if (((InspectionInterventionEvidence.Entry) entry.getValue()).count == 0 && this.now >= ((InspectionInterventionEvidence.Entry) entry.getValue()).until) {
                    return true;
                }
                return false;
            default:
                return this.now - ((Long) entry.getValue()).longValue() > 10_000L;
        }
    }
}
