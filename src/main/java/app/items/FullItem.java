/*
 * Immutable item with a number, title, body and link, exposed as a FullElement of fixed kind 3.
 * Besides the plain getters, three methods hand out an accessor object that reads one field back
 * from this item when asked. The body goes through ValueSource kind 0, the title through
 * LinkTarget kind 0 and the link through LinkTarget kind 1.
 */
package app.items;

import base.LinkTargetBase;
import elements.FullElement;
import sources.TextSource;

public final class FullItem extends BaseItem implements FullElement {
    public final String body;
    public final String link;
    public final int number;
    public final String title;

    public FullItem(int id, int number, String title, String body, String link) {
        super(id);
        this.number = number;
        this.title = title;
        this.body = body;
        this.link = link;
    }

    @Override
    public final String getBody() {
        return this.body;
    }

    @Override
    public final int getNumber() {
        return this.number;
    }

    @Override
    public final int getKind() {
        return 3;
    }

    @Override
    public final String getName() {
        // The name reported to callers is the title field.
        return this.title;
    }

    @Override
    public final TextSource getBodySource() {
        // A null field yields no accessor at all, so callers must check for null before reading
        // through it.
        if (body == null) {
            return null;
        } else {
            return new ValueSource(0, this);
        }
    }

    @Override
    public final LinkTargetBase getTitleSource() {
        if (title == null) {
            return null;
        } else {
            return new LinkTarget(this, 0);
        }
    }

    @Override
    public final String getLink() {
        return this.link;
    }

    @Override
    public final LinkTargetBase getLinkSource() {
        if (link == null) {
            return null;
        } else {
            return new LinkTarget(this, 1);
        }
    }
}
