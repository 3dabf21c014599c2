/*
 * Accessor that returns text either from a FullItem's body or from a string it holds directly.
 */
package app.items;

import base.ValueSourceBase;

public final class ValueSource extends ValueSourceBase {
    public final int kind;
    public final Object source;

    public ValueSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    // 0: the full item's body, otherwise the source is the string itself
    @Override
    public final String getText() {
        switch (kind) {
            case 0:
                FullItem fullItem = (FullItem) source;
                return fullItem.body;
            default:
                // Any kind other than 0 casts the source to String, so the source must then be a
                // String or null.
                return (String) source;
        }
    }
}
