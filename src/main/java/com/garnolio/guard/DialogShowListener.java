/*
 * Installs the real positive-button handler once an AlertDialog is shown, because getButton
 * returns the button only after show. Setting a click listener on the button replaces the default
 * click, which would dismiss the dialog. The mode picks the handler: crop confirm (0), a confirm
 * held disabled for five seconds (1), a selection confirm (3), or an EditText confirm for any
 * other mode. The handlers are AppItemClickListener or ConfirmClickListener, built from the fields
 * this listener keeps.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.LinkedHashSet;
import androidx.appcompat.app.AlertDialog;

/**
 * Installs the positive-button handler when the dialog is shown. The mode decides how target and
 * extra are cast, so the constructor arguments must match the mode; mode 3 is the selection
 * confirm built by the five-argument constructor.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Object target;
    public final Object extra;
    public final int mode;
    public final NativeHomeUi home;
    public final DialogTask afterShow;
    public final boolean keepOpen;
    public final LinkedHashSet selection;

    /**
     * Builds mode 3: target and extra stay null, and afterShow runs once the confirm handler is
     * installed.
     */
    public DialogShowListener(NativeHomeUi nativeHomeUi, AlertDialog alertDialog, LinkedHashSet linkedHashSet, boolean z, DialogTask showCallback) {
        this.home = nativeHomeUi;
        this.dialog = alertDialog;
        this.selection = linkedHashSet;
        this.keepOpen = z;
        this.afterShow = showCallback;
        this.target = null;
        this.extra = null;
        this.mode = 3;
    }

    /**
     * Builds mode 1 from a home UI and a preferences object, which become target and extra.
     */
    public DialogShowListener(NativeHomeUi target, AlertDialog dialog, SharedPreferences extra) {
        mode = 1;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
        this.home = null;
        this.afterShow = null;
        this.keepOpen = false;
        this.selection = null;
    }

    /**
     * Mode 0 expects a BubbleIconEditor.CropView target with a MainActivity extra. Any mode other
     * than 0, 1 or 3 expects an EditText target with an ActiveToggleListener extra.
     */
    public DialogShowListener(AlertDialog dialog, View target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
        this.home = null;
        this.afterShow = null;
        this.keepOpen = false;
        this.selection = null;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                BubbleIconEditor.CropView target = (BubbleIconEditor.CropView) this.target;
                MainActivity activity = (MainActivity) this.extra;
                AlertDialog dialog = this.dialog;
                View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new AppItemClickListener(target, activity, dialog, 0));
                return;
            }
            case 1: {
                NativeHomeUi target = (NativeHomeUi) this.target;
                SharedPreferences extra = (SharedPreferences) this.extra;
                AlertDialog dialog = this.dialog;
                View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // 确认按钮先禁用五秒
                button.setEnabled(false);
                // The re-enable is posted to the main looper so it runs on the UI thread after the
                // delay.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    button.setEnabled(true);
                }, 5000L);
                // The listener is attached at once, but taps have no effect until the button is
                // re-enabled.
                button.setOnClickListener(new AppItemClickListener(target, extra, dialog, 2));
                return;
            }
            case 3:
                break;
            default: {
                EditText target = (EditText) this.target;
                ActiveToggleListener extra = (ActiveToggleListener) this.extra;
                AlertDialog dialog = this.dialog;
                View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Touches are discarded while another visible window covers the button, so it
                // cannot be tapped through an overlay.
                button.setFilterTouchesWhenObscured(true);
                button.setOnClickListener(new AppItemClickListener(target, dialog, extra));
                return;
            }
        }
        // getButton(-1) returns the positive button; -1 is the value of BUTTON_POSITIVE.
        this.dialog.getButton(-1).setFilterTouchesWhenObscured(true);
        this.dialog.getButton(-1).setOnClickListener(new ConfirmClickListener(this.home, this.dialog, this.selection, this.keepOpen));
        // afterShow runs only in mode 3, and only after the confirm listener is in place.
        this.afterShow.run();
    }
}
