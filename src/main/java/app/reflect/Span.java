/*
 * Immutable holder of a start bound and an end bound, both y0_2, plus an int of flags.
 */
package app.reflect;

import e4.y0_2;

public final class Span {
    public final y0_2 start;
    public final y0_2 end;
    public final int flags;

    public Span(y0_2 start, y0_2 end, int flags) {
        this.start = start;
        this.end = end;
        this.flags = flags;
    }
}
