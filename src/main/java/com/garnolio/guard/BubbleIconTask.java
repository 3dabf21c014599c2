/*
 * Runs one of two steps for a custom bubble icon bitmap that this task owns. Mode 0 saves it, sets
 * the custom-icon flag with a revision time in milliseconds, refreshes the bubble and UI, and
 * reports success or failure. Any other mode shows a crop dialog around it. Every path recycles
 * the bitmap: through finally in mode 0, on an early return, or through the DialogDismissHandler
 * kind 1 when the crop dialog is dismissed.
 */
package com.garnolio.guard;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class BubbleIconTask implements Runnable {
  public final MainActivity activity;
  public final Bitmap bitmap;
  public final int mode;

  public BubbleIconTask(MainActivity activity, Bitmap bitmap, int mode) {
    this.mode = mode; this.activity = activity; this.bitmap = bitmap;
  }

  @Override
  public final void run() {
    switch (mode) {case 0 -> {
    try {
      BubbleIconEditor.saveBubbleIcon(this.activity, bitmap);
      this.activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
          .putBoolean("bubble-custom-icon", true)
          .putLong("bubble-icon-revision", System.currentTimeMillis()).apply();
      InterventionBubble.refresh(this.activity);
      this.activity.refreshUi();
      NativeNotice.showNotice(this.activity, "悬浮球图标已更换", "success", false);
    } catch (Exception error) {
      NativeNotice.showNotice(this.activity, "图标保存失败，请重试", "error", false);
    } finally {
      // The bitmap is recycled whether saving succeeded or threw.
      bitmap.recycle();
    }
  }

  default -> {
    MainActivity activity = this.activity;
    // If the activity is finishing or destroyed, no dialog is shown, so the bitmap is recycled
    // here instead of by the dismiss listener.
    if (activity.isFinishing() || activity.isDestroyed()) {
      bitmap.recycle();
      return;
    }
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    // Padding is 20 dp converted to pixels. At density 2.75 that is 55 px, and the hint gets half
    // of it on top.
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    BubbleIconEditor.CropView cropView = new BubbleIconEditor.CropView(activity, bitmap);
    body.addView(cropView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        Math.round(280 * activity.getResources().getDisplayMetrics().density)));
    TextView hint = new TextView(activity);
    hint.setText("拖动图片，双指缩放");
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, pad / 2, 0, 0);
    body.addView(hint);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
    builder.setTitle("裁剪悬浮球图标");
    builder.setView(body);
    builder.setNegativeButton("取消", null);
    // The positive button has no click listener here. The show listener receives the dialog, crop
    // view and activity.
    builder.setPositiveButton("使用", null);
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogDismissHandler(1, bitmap));
    dialog.setOnShowListener(new DialogShowListener(dialog, cropView, activity, 0));
    dialog.show();
  }}
  }
}
