/*
 * Waits for a dialog's decor view to attach, then posts a DelayedTask holding the dialog, so that
 * work runs on the UI thread after attachment.
 */
package com.garnolio.guard;

import android.view.View;
import androidx.appcompat.app.AlertDialog;

class NativeHomeUi$13$1 implements View.OnAttachStateChangeListener {
    public final NativeHomeUi$13 builder;
    public final AlertDialog dialog;

    public void onViewDetachedFromWindow(View v) {
    }

    public NativeHomeUi$13$1(NativeHomeUi$13 builder, AlertDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    public void onViewAttachedToWindow(View v) {
        v.post(new DelayedTask(this, 20, dialog));
    }
}
