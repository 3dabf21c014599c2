/*
 * Wires the save action of an alert dialog once it is shown, passing the stored draft, switch,
 * label, flag and index array on to a TreatmentActionSaveListener.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final NativeHomeUi owner;
    public final AlertDialog dialog;
    public final TreatmentActionDraft draft;
    public final String label;
    public final boolean enabled;
    public final MaterialSwitch option;
    public final int[] indexes;

    public DialogShowListener4(NativeHomeUi owner, TreatmentActionDraft draft, AlertDialog dialog,
                        MaterialSwitch option, String label, boolean enabled, int[] indexes) {
        this.owner = owner;
        this.dialog = dialog;
        this.draft = draft;
        this.label = label;
        this.enabled = enabled;
        this.option = option;
        this.indexes = indexes;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        AlertDialog saveDialog = this.dialog;
        // The positive button is only available from getButton after the dialog is shown, which is
        // why this runs in onShow; setting the button's own click listener means a tap does not
        // dismiss the dialog unless the save listener does so.
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new TreatmentActionSaveListener(owner, draft, saveDialog, option, label, enabled, indexes));
    }
}
