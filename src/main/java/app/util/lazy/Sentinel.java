/*
 * Marker objects compared by identity. UNINITIALIZED flags a lazy value not yet computed, UNIT
 * prints as kotlin.Unit, and any other tag falls back to Object's default text.
 */
package app.util.lazy;

public final class Sentinel {
    public static final Sentinel UNINITIALIZED = new Sentinel(0x0);
    public static final Sentinel UNIT = new Sentinel(0x1);
    public final int tag;

    public Sentinel(int val) {
        tag = val;
    }

    @Override
    public String toString() {
        switch (tag) {
            case 1: return "kotlin.Unit";
            default: return super.toString();
        }
    }
}
