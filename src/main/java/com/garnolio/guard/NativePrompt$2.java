/*
 * Runs the confirm button's countdown: each one-second tick relabels the button with the whole
 * seconds left, and finishing restores the plain label and enables the button.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 确认按钮倒计时：计时期间在按钮文字后显示剩余秒数，结束后恢复文字并启用按钮。
 */
class NativePrompt$2 extends CountDownTimer {
  public final Button button;
  public final String text;
  public final Dialog dialog;

  public NativePrompt$2(final long millisInFuture, final Button positiveButton, final String positiveText, final Dialog promptDialog) {
    super(millisInFuture, 1000);
    button = positiveButton;
    text = positiveText;
    dialog = promptDialog;
  }

  @Override
  public final void onTick(final long millisUntilFinished) {
    // Rounds up, so 2500 ms left shows 3 seconds and 1 ms left shows 1 second.
    button.setText(text + "（" + ((millisUntilFinished + 999) / 1000) + "秒）");
  }

  @Override
  public final void onFinish() {
    // 弹窗已关闭时不再修改按钮。
    if (!dialog.isShowing()) return;
    // Reached only while the dialog is still showing.
    button.setText(text);
    button.setEnabled(true);
  }
}
