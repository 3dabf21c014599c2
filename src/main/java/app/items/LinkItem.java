/*
 * Item holding an id and a URL, reported as kind 9.
 */
package app.items;

import base.LinkTargetBase;
import elements.LinkElement;

public final class LinkItem extends BaseItem implements LinkElement {
    public final String url;

    public LinkItem(int id, String url) {
        super(id);
        this.url = url;
    }

    @Override
    public final LinkTargetBase getUrlSource() {
        // Without a URL no accessor is created; otherwise kind 2 makes LinkTarget read this item's
        // url.
        if (url == null) {
            return null;
        } else {
            return new LinkTarget(this, 2);
        }
    }

    @Override
    public final int getKind() {
        return 9;
    }

    @Override
    public final String getUrl() {
        return this.url;
    }
}
