/*
 * Orders process entries by ancestor-chain length from findAncestorChain, longest first, since
 * compare passes the second entry's size first. For example, chains of 1 and 3 compare as
 * positive, so the 3-chain sorts first.
 */
package com.garnolio.guard;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

public final class EntryComparator implements Comparator {
    public final Map counts;
    public final int depth;
    public final HashSet visited;

    public EntryComparator(Map map, int i, HashSet hashSet) {
        this.counts = map;
        this.depth = i;
        this.visited = hashSet;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        TargetProcessAnalysis.Entry entry = (TargetProcessAnalysis.Entry) obj;
        return Integer.compare(TargetProcessAnalysis.findAncestorChain(this.counts, ((TargetProcessAnalysis.Entry) obj2).pid, this.depth, this.visited).size(), TargetProcessAnalysis.findAncestorChain(this.counts, entry.pid, this.depth, this.visited).size());
    }
}
