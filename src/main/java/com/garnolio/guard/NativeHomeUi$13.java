package com.garnolio.guard;

import android.content.Context;

class NativeHomeUi$13 extends d3.b {
    public CharSequence title;
    public final NativeHomeUi ui;

    public NativeHomeUi$13(NativeHomeUi ui, Context context) {
        this.ui = ui;
        super(context, 0);
    }

    public final a2.c_2 v(String value) {
        w(value);
        return this;
    }

    /**
     * The title field keeps the value as given. The dialog parameters get the localized text when
     * it is an appearance title. Null passes through unchanged.
     */
    public final d3.b w(CharSequence value) {
        this.title = value;
        e.b dialogParams = (e.b) this.d;
        if (value != null) {
            if (AppearanceProfileTheme.isAppearanceTitle(value.toString())) {
                value = ui.localize(value.toString());
            }
        }
        dialogParams.d = value;
        return this;
    }

    public final e.f b() {
        e.f dialog = super.b();
        // Listening on the decor view ties the follow-up work to the dialog window actually
        // attaching.
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new NativeHomeUi$13$1(this, dialog));
        return dialog;
    }
}
