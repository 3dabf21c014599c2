package com.garnolio.guard;

import android.content.DialogInterface;

import java.util.LinkedHashSet;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final e.f dialog;
    public final NativeHomeUi home;
    public final ShowCallback afterShow;
    public final boolean keepOpen;
    public final LinkedHashSet selection;

    public DialogShowListener(NativeHomeUi nativeHomeUi, e.f alertDialog, LinkedHashSet linkedHashSet, boolean z, ShowCallback showCallback) {
        this.home = nativeHomeUi;
        this.dialog = alertDialog;
        this.selection = linkedHashSet;
        this.keepOpen = z;
        this.afterShow = showCallback;
    }

    /**
     * The positive button exists only once the dialog is shown, so its listener is attached here.
     * It replaces the button's default click handling. The button also ignores touches while
     * another window covers it.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.h(-1).setFilterTouchesWhenObscured(true);
        this.dialog.h(-1).setOnClickListener(new ConfirmClickListener(this.home, this.dialog, this.selection, this.keepOpen));
        this.afterShow.run();
    }
}
