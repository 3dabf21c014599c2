/*
 * Runs the given callback at most once across all cancel events that share one AtomicBoolean,
 * because compareAndSet turns false into true only for the first caller. With a null callback the
 * flag is still set.
 */
package com.garnolio.guard;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelOnceListener implements DialogInterface.OnCancelListener {
    public final AtomicBoolean cancelled;
    public final Runnable onCancel;

    public CancelOnceListener(AtomicBoolean cancelled, Runnable onCancel) {
        this.cancelled = cancelled;
        this.onCancel = onCancel;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        int activeCount = NativePrompt.activeCount;
        if (cancelled.compareAndSet(false, true) && onCancel != null) onCancel.run();
    }
}
