package com.garnolio.guard;

import android.content.DialogInterface;

public final class DialogButtonBinder implements DialogInterface.OnShowListener {
  public final NativeHomeUi home;
  public final e.f dialog;
  public final j3.a_2 firstHolder;

  public final j3.a_2 secondHolder;

  public DialogButtonBinder(final NativeHomeUi home, final e.f dialog, final j3.a_2 firstHolder, final j3.a_2 secondHolder) {
    this.home = home;
    this.dialog = dialog;
    this.firstHolder = firstHolder;
    this.secondHolder = secondHolder;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    e.f dialog = this.dialog;
    // The click handler is bound in onShow, once the dialog is displayed, and gets both holders,
    // the dialog and handler kind 2.
    dialog.h(-1).setOnClickListener(new ButtonClickListener(home,
        firstHolder,
        secondHolder, dialog,
        2));
  }
}
