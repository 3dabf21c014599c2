/*
 * Receives one numeric value from a control and writes it into an AppearanceProfileUi, with the
 * kind fixed at construction choosing which setting changes. Kinds 0 and 1 rebuild the whole draft
 * through withSettings and applyDraft. Kinds 2 to 4 pass an Integer unchanged into
 * updateComponent, and kinds 5 and 6 pass a Float unchanged. Kind 7 and every other kind round a
 * Float first. The cast in each branch assumes the value type that belongs to its kind.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

/**
 * Kind picks which argument of ui.updateComponent receives the value; every other argument is
 * passed as null.
 */
public final class AppearanceValueConsumer implements Consumer {

    public final int kind;
    public final AppearanceProfileUi ui;

    public AppearanceValueConsumer(AppearanceProfileUi ui, int i) {
        this.kind = i;
        this.ui = ui;
    }

    @Override
    public final void accept(Object second) {
        switch (kind) {
            // Kinds 0 and 1 behave the same: round the value and rebuild the profile, keeping its
            // name and theme mode. For example, 12.5f rounds to 13.
            case 0:
                // Math.round unboxes the Float, so a null value throws NullPointerException before
                // the draft is touched.
                Float value = (Float) second;
                ui.applyDraft(ui.draft.withSettings(ui.draft.name,
                        Math.round(value),
                        ui.draft.themeMode));
                return;
            case 1:
                Float value2 = (Float) second;
                ui.applyDraft(ui.draft.withSettings(ui.draft.name,
                        Math.round(value2),
                        ui.draft.themeMode));
                return;
            case 2:
                ui.updateComponent((Integer) second,
                        null, null, null,
                        null, null, null,
                        null);
                return;
            case 3:
                ui.updateComponent(null,
                        (Integer) second, null, null,
                        null, null, null,
                        null);
                return;
            case 4:
                ui.updateComponent(null, null,
                        (Integer) second, null,
                        null, null, null,
                        null);
                return;
            case 5:
                ui.updateComponent(null, null, null,
                        (Float) second,
                        null, null, null,
                        null);
                return;
            case 6:
                ui.updateComponent(null, null,
                        null, null,
                        (Float) second,
                        null, null,
                        null);
                return;
            case 7:
                // Math.round on a float rounds halves upward: 3.5f becomes 4 and -2.5f becomes -2.
                ui.updateComponent(null, null, null, null, null, null,
                        Math.round((Float) second),
                        null);
                return;
            default:
                // Reached by any kind outside 0 to 7, including negative ones.
                ui.updateComponent(null, null, null,
                        null, null,
                        null,
                        null,
                        Math.round((Float) second));
        }
    }
}
