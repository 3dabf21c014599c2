/*
 * Reacts to shared-preference changes by posting an AppearanceEditorAction in mode 0 to the
 * owner's main handler, so the follow-up runs on that handler's thread.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;

public final class AppearanceProfileListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final AppearanceProfileUi owner;

    public AppearanceProfileListener(AppearanceProfileUi owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        AppearanceProfileUi outer = owner;
        // Android can pass a null key when the preferences are cleared, so that case also triggers
        // the refresh.
        if (key == null || "appearanceFilePendingResult".equals(key)) {
            outer.mainHandler.post(new AppearanceEditorAction(outer, 0));
        }
    }
}
