/*
 * Dispatches a dialog button press by mode, casting target to the type that mode expects. Mode 0
 * resets the appearance draft, mode 1 forwards the confirmation to MainActivity, and mode 2
 * finishes MusicActivity. Any other mode removes the "pure-mode-pending" key from the
 * SharedPreferences passed as target.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int currentMode = mode;
        if (currentMode == 0) {
            AppearanceProfileUi ui = (AppearanceProfileUi) target;
            // Rebuilds the draft from its own preset, choosing the dark variant when themeMode is
            // "dark". It then carries over the draft's name and themeMode, with 100 as the middle
            // setting.
            AppearanceProfile current = ui.draft;
            ui.applyDraft(AppearanceProfile.fromPreset(
                    current.preset,
                    "dark".equals(current.themeMode)).withSettings(
                ui.draft.name,
                100,
                ui.draft.themeMode
            ));
        } else if (currentMode == 1) {
            MainActivity ui = (MainActivity) target;
            WeakReference<MainActivity> currentRef = MainActivity.currentActivity;
            ui.onDialogConfirmed();
        } else if (currentMode == 2) {
            MusicActivity ui = (MusicActivity) target;
            int flags = MusicActivity.NO_FLAGS;
            ui.finish();
        } else {
            ((SharedPreferences) target).edit().remove("pure-mode-pending").apply();
        }
    }
}
