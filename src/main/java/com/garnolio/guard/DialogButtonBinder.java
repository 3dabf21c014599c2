/*
 * Binds the dialog's positive button once the dialog is shown, handing both switches and the
 * dialog to a ButtonClickListener of kind 2.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class DialogButtonBinder implements DialogInterface.OnShowListener {
  public final NativeHomeUi home;
  public final AlertDialog dialog;
  public final MaterialSwitch firstHolder;

  public final MaterialSwitch secondHolder;

  public DialogButtonBinder(final NativeHomeUi home, final AlertDialog dialog, final MaterialSwitch firstHolder, final MaterialSwitch secondHolder) {
    this.home = home;
    this.dialog = dialog;
    this.firstHolder = firstHolder;
    this.secondHolder = secondHolder;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    AlertDialog dialog = this.dialog;
    // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only after show, and setting its
    // listener directly replaces the default handler, so a press no longer dismisses the dialog by
    // itself.
    dialog.getButton(-1).setOnClickListener(new ButtonClickListener(home,
        firstHolder,
        secondHolder, dialog,
        2));
  }
}
