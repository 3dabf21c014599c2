/*
 * Confirms a risky action only after a three-second wait and an exactly typed sentence, then
 * dismisses the dialog and runs the action once.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfirmTextClickListener implements View.OnClickListener {
    public final long startTime;
    public final EditText etCountdowntext;
    public final TextView warningText;
    public final AtomicBoolean confirmed;
    public final Dialog dialog;
    public final ActivityTask confirmAction;

    public ConfirmTextClickListener(long startTime, EditText input, TextView warning, AtomicBoolean confirmed, Dialog dialog, ActivityTask confirmAction) {
        this.startTime = startTime;
        this.etCountdowntext = input;
        this.warningText = warning;
        this.confirmed = confirmed;
        this.dialog = dialog;
        this.confirmAction = confirmAction;
    }

    @Override
    public void onClick(View v) {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // startTime must come from SystemClock.elapsedRealtime; taps in the first 3000 ms are
        // silently ignored.
        if (elapsed < 3000)
            return;
        String text = etCountdowntext.getText().toString();
        String confirmText = "我清楚这个功能的不稳定性，但我确认使用";
        // Only surrounding whitespace is tolerated; a mismatch shows the expected sentence again
        // and clears the field.
        if (text == null || !confirmText.equals(text.trim())) {
            warningText.setText("输入不正确，请重新输入以下确认语句：\n" + confirmText);
            etCountdowntext.setText("");
            etCountdowntext.requestFocus();
            return;
        }
        // The flag shared with the dialog makes repeated taps run confirmAction at most once.
        if (confirmed.compareAndSet(false, true)) {
            dialog.dismiss();
            confirmAction.run();
        }
    }
}
