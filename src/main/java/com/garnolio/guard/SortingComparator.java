/*
 * Comparator whose order value, fixed at construction, picks one of three rules: chooser
 * candidates, JSON records by time, or JSON app records.
 */
package com.garnolio.guard;

import java.util.Comparator;

import org.json.JSONObject;

public final class SortingComparator implements Comparator {

    public final int order;

    public SortingComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (order) {
            case 0:
                ShizukuManagerChooser.Candidate left
                        = (ShizukuManagerChooser.Candidate) first;
                ShizukuManagerChooser.Candidate right
                        = (ShizukuManagerChooser.Candidate)
                        second;
                // Preferred candidates come first, then labels compared ignoring case. So
                // preferred "zeta" precedes "Alpha", and "alpha" precedes "Beta".
                if (left.preferred
                        != right.preferred) {
                    if (left.preferred) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return String.CASE_INSENSITIVE_ORDER.compare(left.label,
                        right.label);
            case 1:
                // The arguments are swapped to sort newest first; a missing time reads as 0 and
                // sorts last.
                return Long.compare(
                        ((JSONObject) second).optLong("time"),
                        ((JSONObject) first).optLong("time"));
            default:
                JSONObject leftApp = (JSONObject) first;
                JSONObject rightApp = (JSONObject) second;
                // An app counts as inactive if any one of the three flags is true. Inactive apps
                // sort before active ones, then by name ignoring case, with a missing name reading
                // as an empty string and sorting first.
                boolean disabled = leftApp.optBoolean("disabled")
                        || leftApp.optBoolean("suspended")
                        || leftApp.optBoolean("hidden");
                boolean otherDisabled = rightApp.optBoolean("disabled")
                        || rightApp.optBoolean("suspended")
                        || rightApp.optBoolean("hidden");
                if (disabled != otherDisabled) {
                    if (disabled) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return leftApp.optString("name")
                        .compareToIgnoreCase(rightApp.optString("name"));
        }
    }
}
