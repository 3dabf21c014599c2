/*
 * Deferred dialog step: kind 0 makes the dialog cancel on an outside touch, and any other kind
 * dismisses it.
 */
package com.garnolio.guard;

import android.app.Dialog;

public final class DialogAction implements Runnable {

    public final int kind;
    public final Dialog dialog;

    public DialogAction(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (this.kind) { case 0: this.dialog.setCanceledOnTouchOutside(true); break; default: this.dialog.dismiss(); break; }
    }
}
