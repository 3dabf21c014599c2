package com.garnolio.guard;

import android.content.DialogInterface;

/**
 * Dialog button listener for AppearanceProfileUi, body selected by kind.
 * kind 0: commits the profile
 * other kinds: marks the UI busy, cancels its pending task and hands the
 *          profile to the background executor
 */
public final class ProfileDialogClickListener2 implements DialogInterface.OnClickListener {
    public final AppearanceProfileUi ui;
    public final AppearanceProfile profile;
    public final int kind;

    public ProfileDialogClickListener2(AppearanceProfileUi ui, AppearanceProfile profile, int kind) {
        this.kind = kind;
        this.ui = ui;
        this.profile = profile;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                this.ui.confirmApply(this.profile);
                break;
            }
            default: {
                // The flags are set and the queued task removed before the hand-off, so the
                // delayed task cannot also run alongside the background apply.
                ui.filePending = true;
                ui.applying = true;
                ui.mainHandler.removeCallbacks(ui.refreshTask);
                ui.executor.execute(new TaskDispatcher(ui, 0, profile));
                break;
            }
        }
    }
}
