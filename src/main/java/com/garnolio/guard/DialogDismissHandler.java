/*
 * Performs cleanup chosen by `kind` when a dialog closes. Kind 0 detaches an island's detail
 * dialog, kind 1 recycles a bitmap, kind 2 cancels a countdown timer, and any other kind exits the
 * app.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.CountDownTimer;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
  public final int kind;
  public final Object target;

  public DialogDismissHandler(int kind, Object target) {
    this.kind = kind; this.target = target;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // The detail dialog reference is cleared first. Auto-hide is rescheduled only while this
    // island is still current, attached and not already dismissing.
    switch (kind) {case 0 -> {((NativeNotice.Island) target).detailDialog = null;
    NativeNotice.Island island = (NativeNotice.Island) target;
    if (NativeNotice.currentIsland == island && island.attached && !island.dismissing)
      island.scheduleAutoHide();
  }

  case 1 -> ((Bitmap) target).recycle();

  case 2 -> ((CountDownTimer) target).cancel();

  default -> {
    MainActivity activity = (MainActivity) target;
    activity.exitApp();
  }}
  }
}
