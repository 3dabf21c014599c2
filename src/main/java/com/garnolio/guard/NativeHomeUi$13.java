/*
 * Dialog builder that localizes titles AppearanceProfileTheme.isAppearanceTitle accepts, and hooks
 * each created dialog's decor view so a NativeHomeUi$13$1 listener acts once it attaches.
 */
package com.garnolio.guard;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class NativeHomeUi$13 extends MaterialAlertDialogBuilder {
    public CharSequence title;
    public final NativeHomeUi ui;

    public NativeHomeUi$13(NativeHomeUi ui, Context context) {
        super(context, 0);
        this.ui = ui;
    }

    @Override
    public final MaterialAlertDialogBuilder setTitle(CharSequence value) {
        // Keeps the title exactly as passed, before any localization; a null title is passed
        // through unchanged.
        this.title = value;
        if (value != null) {
            if (AppearanceProfileTheme.isAppearanceTitle(value.toString())) {
                value = ui.localize(value.toString());
            }
        }
        return super.setTitle(value);
    }

    @Override
    public final AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new NativeHomeUi$13$1(this, dialog));
        return dialog;
    }
}
