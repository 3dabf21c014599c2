package com.garnolio.guard;

import android.content.SharedPreferences;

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
    // Mode 0 offers choosing an image or restoring the default background; other modes confirm
    // restoring the default appearance. Listener kinds 2 and 3 keep the choices apart.
    if (mode == 0) {
      NativeHomeUi activity = this.activity;
      final d3.b builder = activity.createDialogBuilder().w("Droket 背景");
      builder.r(new String[] { "选择图片", "恢复默认背景" },
          new WallpaperChoiceListener(activity,
              preferences, 2));
      builder.s("取消", null);
      builder.p();
    } else {
      NativeHomeUi activity = this.activity;
      final d3.b builder = activity.createDialogBuilder().w("恢复 Droket 默认外观？");
      builder.s("取消", null);
      builder.t("恢复",
          new WallpaperChoiceListener(activity,
              preferences, 3));
      builder.p();
    }
  }
}
