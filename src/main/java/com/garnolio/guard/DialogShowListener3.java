/*
 * Finishes setting up a confirmation dialog once it is shown, because an AlertDialog's buttons
 * exist only from that point. The positive button is made to ignore touches while obscured. It
 * also gets an AdbShortcutSaveListener built from all the captured fields.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;
import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final EditText inputField;

    public final EditText repeatField;

    public final boolean flag;

    public final String expected;

    public final MaterialButton confirmButton;

    public final HomeMenuListener owner;

    public final Activity activity;

    public final HomeUiAction handler;

    public DialogShowListener3(Activity activity, EditText inputField, EditText repeatField, MaterialButton confirmButton, HomeMenuListener owner, HomeUiAction handler, AlertDialog dialog, String expected, boolean flag) {
        this.dialog = dialog;
        this.inputField = inputField;
        this.repeatField = repeatField;
        this.flag = flag;
        this.expected = expected;
        this.confirmButton = confirmButton;
        this.owner = owner;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        AlertDialog dialog = this.dialog;
        // Touches are discarded while another window covers the button, so an overlay cannot press
        // it unseen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
        // Setting the listener on the button itself replaces the dialog's built-in button
        // handling, so a press no longer dismisses the dialog on its own.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AdbShortcutSaveListener(activity, inputField, repeatField, confirmButton, owner, handler, dialog, expected, flag));
    }

}
