/*
 * Item with only an id and a mode; getKind returns 8 when mode is 0 and 7 for any other mode.
 */
package app.items;

public final class FlagItem extends BaseItem {
    public final int mode;

    public FlagItem(int id, int mode) {
        super(id);
        this.mode = mode;
    }

    @Override
    public final int getKind() {
        switch (mode) {
            case 0: return 8;
            default: return 7;
        }
    }
}
