/*
 * Applies a choice made in a profile or home dialog. Modes 0 and 2 use which to index the array
 * held in data, mode 1 ignores which, and the last mode reads the EditText's text. Changes are
 * routed through AppearanceProfileUi so its draft and controls stay in step.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Mode 0 picks a role, 1 restores a label's original text, 2 picks a material, and any other mode
 * checks a phrase. owner and data must match the casts of their mode.
 */
public final class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object data;

    public ProfileDialogClickListener(Object owner, int mode, Object data) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        Object owner = this.owner;
        Object data = this.data;

        switch (mode) {
            case 0:
                AppearanceProfileUi profileUi = (AppearanceProfileUi)owner;
                AppearanceProfile.Role[] roles = (AppearanceProfile.Role[])data;

                // which must be a valid index into roles; the title text is updated only if the
                // component button exists.
                profileUi.role = roles[which];
                TextView editorTitle = profileUi.componentButton;
                if (editorTitle != null) {
                    editorTitle.setText("编辑组件 · " + profileUi.role.label);
                }
                profileUi.refreshComponentControls();
                dialog.dismiss();
                break;
            case 1:
                profileUi = (AppearanceProfileUi)owner;
                String labelKey = (String)data;
                // The whole draft returned by withLabel is applied; unlike modes 0 and 2, this
                // mode does not dismiss the dialog here.
                profileUi.applyDraft(profileUi.draft.withLabel(labelKey, null));
                break;
            case 2:
                profileUi = (AppearanceProfileUi)owner;
                AppearanceProfile.Material[] materials = (AppearanceProfile.Material[])data;
                AppearanceProfile.Component component = profileUi.draft.component(profileUi.role);
                // Choosing FROSTED sets blur to 60 only when the component has no blur yet;
                // otherwise blur is passed as null.
                Integer blur = materials[which] == AppearanceProfile.Material.FROSTED && component.blur == 0
                        ? Integer.valueOf(60) : null;
                AppearanceProfile.Material material = materials[which];
                AppearanceProfile.Material materialSolid = AppearanceProfile.Material.SOLID;
                // Opacity is set only when leaving SOLID from a fully opaque 100: LIQUID gets 0
                // and any other material gets 30. Example: SOLID at 100 with blur 0 switched to
                // FROSTED gives opacity 30 and blur 60.
                Integer opacity = material != materialSolid && component.material == materialSolid && component.opacity == 100
                        ? Integer.valueOf(material == AppearanceProfile.Material.LIQUID ? 0 : 30) : null;

                // Only material, opacity and blur are supplied; the five leading arguments are
                // null.
                profileUi.updateComponent(null, null, null, null, null, materials[which], opacity, blur);
                profileUi.refreshComponentControls();
                dialog.dismiss();
                break;
            default:
                NativeHomeUi homeUi = (NativeHomeUi)owner;
                EditText phraseInput = (EditText)data;
                String input = phraseInput.getText().toString().trim();
                // The length test rejects inputs where the two ends overlap, e.g. "#*#*#*#" has
                // both ends but only 7 characters.
                if (input.startsWith("#*#*") && input.endsWith("*#*#") && input.length() >= 8) {
                    homeUi.putAndOpen("inputGuardPhrase", input);
                } else {
                    // Any input that fails a test gets a notice stating the required prefix and
                    // suffix instead.
                    homeUi.showNotice("短语必须以 #*#* 开头、*#*# 结尾");
                }
        }
    }
}
