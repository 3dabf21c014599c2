package com.garnolio.guard;

import android.content.SharedPreferences;
import android.view.View;

import java.io.IOException;

/**
 * The consent dialog's confirm button: stores the consent, closes the dialog and runs the action
 * that was waiting for it. If the consent cannot be stored the dialog stays open.
 */
public final class MusicConsentAcceptListener implements View.OnClickListener {
    public final MusicActivity activity;
    public final SharedPreferences preferences;
    public final Runnable action;

    public MusicConsentAcceptListener(MusicActivity activity, SharedPreferences preferences, Runnable action) {
        this.activity = activity;
        this.preferences = preferences;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        try {
            MusicConsent.saveConsent(preferences);
        } catch (IOException e) {
            NativeNotice.showNotice(activity, e.getMessage(), "error", false);
            return;
        }
        if (activity.consentDialog != null) activity.consentDialog.dismiss();
        action.run();
    }
}
