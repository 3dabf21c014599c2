/*
 * Show listener for a settings dialog with four check boxes and a slider. When the dialog appears,
 * it installs a positive-button handler that receives these controls, the home UI, the dialog and
 * the settings object. If the window exists and animations are enabled, it also fades and scales
 * the window in.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.slider.Slider;

public final class DialogShowListener2
implements DialogInterface.OnShowListener {
    public final NativeHomeUi home;
    public final AlertDialog dialog;
    public final JSONObject settings;
    public final MaterialCheckBox firstCheckable;
    public final MaterialCheckBox secondCheckable;
    public final MaterialCheckBox thirdCheckable;
    public final MaterialCheckBox fourthCheckable;
    public final Slider onConfirm;

    public DialogShowListener2(MaterialCheckBox firstCheckable, MaterialCheckBox secondCheckable, MaterialCheckBox thirdCheckable, MaterialCheckBox fourthCheckable, NativeHomeUi home, AlertDialog dialog, JSONObject settings, Slider onConfirm) {
        this.home = home;
        this.dialog = dialog;
        this.firstCheckable = firstCheckable;
        this.secondCheckable = secondCheckable;
        this.thirdCheckable = thirdCheckable;
        this.fourthCheckable = fourthCheckable;
        this.onConfirm = onConfirm;
        this.settings = settings;
    }

    /**
     * An AlertDialog's buttons exist only after it has been shown, which is why the positive
     * handler is swapped here rather than when the dialog is built.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replace the positive button's handler so the dialog is not dismissed automatically
        this.dialog.getButton(-1).setOnClickListener(new SaveTriggersClickListener(this.firstCheckable, this.secondCheckable, this.thirdCheckable, this.fourthCheckable, this.home, this.dialog, this.settings, this.onConfirm));
        NativeHomeUi nativeHomeUi = this.home;
        View view = null;
        // getWindow can be null; then only the button handler is installed and the entrance
        // animation is skipped.
        if (this.dialog.getWindow() != null) {
            view = this.dialog.getWindow().getDecorView();
        }
        if (view == null || !NativeMotion.animationsEnabled(nativeHomeUi.activity)) return;
        // The window starts invisible at 96% scale and animates to full opacity and size over 180
        // ms, so a 500 px wide window grows from 480 px.
        view.setAlpha(0.0f);
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(180L).start();
    }
}
