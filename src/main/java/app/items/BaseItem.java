/*
 * Holds the final id shared by every item subclass and returns it from getId.
 */
package app.items;

import elements.IdItem;

public abstract class BaseItem implements IdItem {
    public final int id;

    public BaseItem(int id) {
        this.id = id;
    }

    @Override
    public final int getId() {
        return id;
    }
}
