/*
 * Handles a change in the auth-mode radio group. It maps the checked button's id to "root",
 * "shizuku" or "builtin" and stores that mode on the shared NativeHomeUi. It also clears the
 * applied flag, bumps the request counter and marks the builtin button's selection. It then flags
 * the settings as changed and redraws.
 */
package com.garnolio.guard;

import android.widget.RadioGroup;
import com.google.android.material.radiobutton.MaterialRadioButton;

/**
 * Yetki kipi seçimini (root, shizuku, builtin) NativeHomeUi'ye yansıtır.
 */
public final class AuthSelectionListener implements RadioGroup.OnCheckedChangeListener {

    public final NativeHomeUi nativeHome;
    public final MaterialRadioButton rootButton;
    public final MaterialRadioButton shizukuButton;
    public final MaterialRadioButton builtinButton;

    public AuthSelectionListener(NativeHomeUi nativeHome, MaterialRadioButton rootButton, MaterialRadioButton shizukuButton, MaterialRadioButton builtinButton) {
        this.nativeHome = nativeHome;
        this.rootButton = rootButton;
        this.shizukuButton = shizukuButton;
        this.builtinButton = builtinButton;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        NativeHomeUi home = this.nativeHome;
        home.authApplied = false;
        // Case 7 of CandidateClickListener captures requestId as a version, so a version captured
        // before this increment no longer matches the current counter.
        home.requestId++;
        // Any id that matches neither the root nor the Shizuku button falls through to "builtin".
        // That includes -1, which RadioGroup reports when the group is cleared.
        String mode = checkedId == rootButton.getId() ? "root" :
                      checkedId == shizukuButton.getId() ? "shizuku" : "builtin";
        home.authMode = mode;
        home.markSelected(builtinButton, checkedId == builtinButton.getId());
        home.settingsChanged = true;
        home.refreshUi();
    }
}
