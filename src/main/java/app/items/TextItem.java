/*
 * Immutable record of an id, a number, a name, a text and a description, exposed through
 * TextElement getters that return the stored fields unchanged. The id is kept by BaseItem, and
 * getKind reports the fixed tag 5, whereas AltTextItem reports 6 for the same set of fields.
 */
package app.items;

import elements.TextElement;

public final class TextItem extends BaseItem implements TextElement {
    public final String description;
    public final String name;
    public final int number;
    public final String text;

    public TextItem(int id, int number, String name, String text, String description) {
        super(id);
        this.number = number;
        this.name = name;
        this.text = text;
        this.description = description;
    }

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final int getNumber() {
        return this.number;
    }

    @Override
    public final int getKind() {
        return 5;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getDescription() {
        return this.description;
    }
}
