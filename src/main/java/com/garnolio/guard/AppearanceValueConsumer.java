package com.garnolio.guard;

import java.util.function.Consumer;

/**
 * Kind picks which argument of ui.update receives the value; every other argument is passed as
 * null.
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
            // id and name. For example, 12.5f rounds to 13.
            case 0:
                Float value = (Float) second;
                ui.applyProfile(ui.profile.withValue(ui.profile.id,
                        Math.round(value),
                        ui.profile.name));
                return;
            case 1:
                Float value2 = (Float) second;
                ui.applyProfile(ui.profile.withValue(ui.profile.id,
                        Math.round(value2),
                        ui.profile.name));
                return;
            case 2:
                // Kinds 2 to 4 pass an Integer in positions 1 to 3, and kinds 5 and 6 pass a Float
                // in positions 4 and 5. Kind 7 and the default round into positions 7 and 8.
                // Position 6 is never set here.
                ui.update((Integer) second,
                        null, null, null,
                        null, null, null,
                        null);
                return;
            case 3:
                ui.update(null,
                        (Integer) second, null, null,
                        null, null, null,
                        null);
                return;
            case 4:
                ui.update(null, null,
                        (Integer) second, null,
                        null, null, null,
                        null);
                return;
            case 5:
                ui.update(null, null, null,
                        (Float) second,
                        null, null, null,
                        null);
                return;
            case 6:
                ui.update(null, null,
                        null, null,
                        (Float) second,
                        null, null,
                        null);
                return;
            case 7:
                ui.update(null, null, null, null, null, null,
                        Math.round((Float) second),
                        null);
                return;
            default:
                ui.update(null, null, null,
                        null, null,
                        null,
                        null,
                        Math.round((Float) second));
        }
    }
}
