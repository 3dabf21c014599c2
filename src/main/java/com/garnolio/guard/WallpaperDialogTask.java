/*
 * Shows one of two background dialogs: mode 0 lists choosing an image or restoring the default
 * background, and any other mode asks the user to confirm restoring the default appearance. Both
 * hand the choice to a WallpaperChoiceListener with the same preferences, kind 2 for the list and
 * kind 3 for the confirmation.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class WallpaperDialogTask implements Runnable {
  public final NativeHomeUi activity;
  public final SharedPreferences preferences;
  public final int mode;

  public WallpaperDialogTask(final NativeHomeUi activity, final SharedPreferences preferences, final int kind) {
    this.mode = kind;
    this.activity = activity;
    this.preferences = preferences;
  }

  @Override
  public void run() {
    if (mode == 0) {
      NativeHomeUi activity = this.activity;
      final MaterialAlertDialogBuilder builder = activity.createDialogBuilder().setTitle("Droket 背景");
      builder.setItems(new String[] { "选择图片", "恢复默认背景" },
          new WallpaperChoiceListener(activity,
              preferences, 2));
      // Cancel passes a null listener, so it only closes the dialog.
      builder.setNegativeButton("取消", null);
      builder.show();
    } else {
      NativeHomeUi activity = this.activity;
      final MaterialAlertDialogBuilder builder = activity.createDialogBuilder().setTitle("恢复 Droket 默认外观？");
      builder.setNegativeButton("取消", null);
      builder.setPositiveButton("恢复",
          new WallpaperChoiceListener(activity,
              preferences, 3));
      builder.show();
    }
  }
}
