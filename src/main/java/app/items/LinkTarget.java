/*
 * Accessor that reads a string field from its owner item each time getValue is called, choosing
 * the field by kind.
 */
package app.items;

import base.LinkTargetBase;

public final class LinkTarget extends LinkTargetBase {
    public final int kind;
    public final BaseItem owner;

    public LinkTarget(BaseItem owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    // 0: the full item's title, 1: the full item's link, otherwise the link item's URL
    @Override
    public final String getValue() {
        switch (kind) {
            case 0:
                // Each cast assumes the kind matches the owner type: kinds 0 and 1 need a
                // FullItem, any other kind a LinkItem, or a ClassCastException is thrown.
                FullItem fullItem = (FullItem) owner;
                return fullItem.title;
            case 1:
                FullItem fullElement = (FullItem) owner;
                return fullElement.link;
            default:
                LinkItem linkElement = (LinkItem) owner;
                return linkElement.url;
        }
    }
}
