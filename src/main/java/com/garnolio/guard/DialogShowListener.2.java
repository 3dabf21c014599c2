package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

/**
 * Installs the positive-button handler when the dialog is shown. The mode decides how target and
 * extra are cast, so the constructor arguments must match the mode.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final Object target;
    public final e.f dialog;
    public final Object extra;
    public final int mode;

    public DialogShowListener(NativeHomeUi target, e.f dialog, SharedPreferences extra) {
        mode = 1;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
    }

    /**
     * Mode 0 expects a BubbleIconEditor.CropView target with a MainActivity extra. Any mode other
     * than 0 or 1 expects an EditText target with an ActiveToggleListener extra.
     */
    public DialogShowListener(e.f dialog, View target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
    }

    @Override
    public void onShow(DialogInterface not_used) {
        switch (mode) {
            case 0: {
                BubbleIconEditor.CropView target = (BubbleIconEditor.CropView) this.target;
                MainActivity activity = (MainActivity) this.extra;
                e.f dialog = this.dialog;
                View button = dialog.h(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new AppItemClickListener(target, activity, dialog, 0));
                break;
            }
            case 1: {
                NativeHomeUi target = (NativeHomeUi) this.target;
                SharedPreferences extra = (SharedPreferences) this.extra;
                e.f dialog = this.dialog;
                View button = dialog.h(DialogInterface.BUTTON_POSITIVE);
                // 确认按钮先禁用五秒
                button.setEnabled(false);
                // The re-enable is posted to the main looper after 5000 ms, and nothing cancels it
                // if the dialog closes first.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    button.setEnabled(true);
                }, 5000L);
                button.setOnClickListener(new AppItemClickListener(target, extra, dialog, 2));
                break;
            }
            default: {
                EditText target = (EditText) this.target;
                ActiveToggleListener extra = (ActiveToggleListener) this.extra;
                e.f dialog = this.dialog;
                View button = dialog.h(DialogInterface.BUTTON_POSITIVE);
                // Touches are dropped while another window covers the button, so a covering window
                // cannot press confirm through it.
                button.setFilterTouchesWhenObscured(true);
                button.setOnClickListener(new AppItemClickListener(target, dialog, extra));
                break;
            }
        }
    }
}
