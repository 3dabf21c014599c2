/*
 * Item holding only an id and a line number; getKind returns the fixed tag 10 and getLineNumber
 * returns the stored value.
 */
package app.items;

import elements.LineElement;

public final class LineItem extends BaseItem implements LineElement {
    public final int lineNumber;

    public LineItem(int id, int lineNumber) {
        super(id);
        this.lineNumber = lineNumber;
    }

    @Override
    public final int getKind() {
        return 10;
    }

    @Override
    public final int getLineNumber() {
        return this.lineNumber;
    }
}
