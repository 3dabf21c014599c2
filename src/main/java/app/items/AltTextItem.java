/*
 * Immutable record of an id, a number, a name, a text and a description, exposed through
 * AltTextElement getters that return the stored fields unchanged. The id is kept by BaseItem, and
 * getKind reports the fixed tag 6, whereas TextItem reports 5 for the same set of fields.
 */
package app.items;

import elements.AltTextElement;

public final class AltTextItem extends BaseItem implements AltTextElement {
    public final String description;
    public final String name;
    public final int number;
    public final String text;

    public AltTextItem(int id, int number, String name, String text, String description) {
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
        return 6;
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
