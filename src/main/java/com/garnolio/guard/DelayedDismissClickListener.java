/*
 * Dismisses its dialog on click only once SystemClock.elapsedRealtime has reached deadline;
 * earlier clicks do nothing and leave the dialog open.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;

public final class DelayedDismissClickListener implements View.OnClickListener {
    public final long deadline;
    public final Dialog dialog;

    public DelayedDismissClickListener(long deadline, Dialog dialog) {
        this.deadline = deadline;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() >= deadline)
            dialog.dismiss();
    }
}
