/*
 * Dismiss listener that clears the NativeHomeUi field holding the dismissed dialog. Target 0
 * clears dialog2 and every other target clears shizukuChoice, so later isShowing checks do not
 * find a stale dialog.
 */
package com.garnolio.guard;

public final class HomeDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
  public final int dismissTarget;

  public final NativeHomeUi homeUi;

  public HomeDialogDismissListener(NativeHomeUi homeUi, int dismissTarget) {
    this.dismissTarget = dismissTarget;
    this.homeUi = homeUi;
  }

  @Override public final void onDismiss(android.content.DialogInterface dialog) {
    switch (dismissTarget) {
      case 0: {
        this.homeUi.dialog2= null;
        break;
      }
      case 1: {
        this.homeUi.shizukuChoice= null;
        break;
      }
      default: {
        this.homeUi.shizukuChoice= null;
        break;
      }
    }
  }
}
