/*
 * Handles a dialog button by queueing a settings write that sets allowRoot to the stored choice.
 * The write is queued together with a RootCheckTask built from the same position, home UI and
 * choice.
 */
package com.garnolio.guard;

public final class AllowRootConfirmListener
        implements android.content.DialogInterface.OnClickListener {
  public final NativeHomeUi homeUi;

  public final boolean allow;

  public final int position;

  public AllowRootConfirmListener(int position, NativeHomeUi homeUi, boolean allow) {
    this.homeUi = homeUi;
    this.allow = allow;
    this.position = position;
  }

  @Override
  public final void onClick(android.content.DialogInterface dialog, int which) {
    boolean allow = this.allow;
    this.homeUi.queueSettingsWrite(NativeHomeUi.jsonOf("allowRoot", allow),
        new RootCheckTask(this.position, this.homeUi, allow));
  }
}
