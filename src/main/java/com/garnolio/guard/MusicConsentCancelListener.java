package com.garnolio.guard;

import android.content.DialogInterface;

/** Cancelling the consent dialog (back key) declines it, which closes the music screen. */
public final class MusicConsentCancelListener implements DialogInterface.OnCancelListener {
    public final MusicActivity activity;

    public MusicConsentCancelListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
