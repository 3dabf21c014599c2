/*
 * On dismissal, cancels two actions posted to the home UI's main handler and stops tracking the
 * dialog.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

public final class DialogDismissCleanup implements DialogInterface.OnDismissListener {
  public final DialogAction firstCleanup;
  public final NativeHomeUi ui;
  public final Dialog dialog;
  public final DialogAction secondCleanup;

  public DialogDismissCleanup(final NativeHomeUi ui, final DialogAction firstCleanup, final DialogAction secondCleanup, final Dialog dialog) {
    this.ui = ui;
    this.firstCleanup = firstCleanup;
    this.secondCleanup = secondCleanup;
    this.dialog = dialog;
  }

  @Override
  public final void onDismiss(final DialogInterface dialogInterface) {
    final NativeHomeUi ui = this.ui;
    final Handler handler = ui.mainHandler;
    // Removing both actions stops them from running after the dialog is gone. Removing an action
    // that was never posted has no effect.
    handler.removeCallbacks(this.firstCleanup);
    handler.removeCallbacks(this.secondCleanup);
    // Cleared only when the UI still refers to this dialog, so a newer dialog shown in the
    // meantime stays tracked.
    if (ui.dialog == dialog) {
      ui.dialog = null;
    }
  }
}
