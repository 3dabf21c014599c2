package com.garnolio.guard;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;

/**
 * Runs once the dialog is shown. It wires the four checkables, the settings and the confirm
 * callback into the positive button, and can also play an entrance animation.
 */
public final class DialogShowListener2
implements DialogInterface.OnShowListener {
    public final NativeHomeUi home;
    public final e.f dialog;
    public final JSONObject settings;
    public final a3.c_2 firstCheckable;
    public final a3.c_2 secondCheckable;
    public final a3.c_2 thirdCheckable;
    public final a3.c_2 fourthCheckable;
    public final u3.g onConfirm;

    public DialogShowListener2(a3.c_2 firstCheckable, a3.c_2 secondCheckable, a3.c_2 thirdCheckable, a3.c_2 fourthCheckable, NativeHomeUi home, e.f dialog, JSONObject settings, u3.g onConfirm) {
        this.home = home;
        this.dialog = dialog;
        this.firstCheckable = firstCheckable;
        this.secondCheckable = secondCheckable;
        this.thirdCheckable = thirdCheckable;
        this.fourthCheckable = fourthCheckable;
        this.onConfirm = onConfirm;
        this.settings = settings;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replace the positive button's handler so the dialog is not dismissed automatically
        this.dialog.h(-1).setOnClickListener(new SaveTriggersClickListener(this.firstCheckable, this.secondCheckable, this.thirdCheckable, this.fourthCheckable, this.home, this.dialog, this.settings, this.onConfirm));
        NativeHomeUi nativeHomeUi = this.home;
        View view = null;
        if (this.dialog.getWindow() != null) {
            view = this.dialog.getWindow().getDecorView();
        }
        // With no window or with animations off, the dialog appears unchanged. Otherwise it starts
        // fully transparent at 96% scale and grows to full size over 180 ms.
        if (view == null || !NativeMotion.animationsEnabled(nativeHomeUi.activity)) return;
        view.setAlpha(0.0f);
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(180L).start();
    }
}
