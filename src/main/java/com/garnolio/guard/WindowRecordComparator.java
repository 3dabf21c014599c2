/*
 * Orders window records by index, ascending. With reverseOrder set, records are first ordered by
 * layer, highest first, and index only breaks ties.
 */
package com.garnolio.guard;

import java.util.Comparator;
import java.util.regex.Pattern;

public final class WindowRecordComparator implements Comparator {
    public final boolean reverseOrder;

    public WindowRecordComparator(boolean z) {
        this.reverseOrder = z;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        WmsOverlayPolicy.WindowRecord windowRecord = (WmsOverlayPolicy.WindowRecord) obj;
        WmsOverlayPolicy.WindowRecord windowRecord2 = (WmsOverlayPolicy.WindowRecord) obj2;
        Pattern pattern = WmsOverlayPolicy.windowHeaderPattern;
        if (this.reverseOrder) {
            int i = windowRecord.layer;
            int i2 = windowRecord2.layer;
            if (i != i2) {
                // Arguments are swapped to sort descending: layers 3 and 1 put the layer-3 record
                // first.
                return Integer.compare(i2, i);
            }
        }
        return Integer.compare(windowRecord.index, windowRecord2.index);
    }
}
