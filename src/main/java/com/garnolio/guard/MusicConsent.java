/*
 * Records that the user accepted the music notice by writing a consent flag to SharedPreferences
 * synchronously. On failure it tries to restore what was stored before, so a failed save does not
 * leave a half-written flag. The method is synchronized on the class, so two saves cannot
 * interleave their reads, writes and rollback.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;

import java.io.IOException;

abstract class MusicConsent {

    // Stores the consent flag; if the write fails, restores the previous state and reports the failure.
    public static synchronized void saveConsent(SharedPreferences preferences) throws IOException {
        boolean saved;
        // Both the presence and the old value are read before writing, so the rollback can tell an
        // absent flag from a stored false.
        boolean hadConsent = preferences.contains("consent");
        boolean previousConsent = preferences.getBoolean("consent", false);

        try {
            // commit writes synchronously and returns false on failure; a runtime exception is
            // treated the same way.
            saved = preferences.edit().putBoolean("consent", true).commit();
        } catch (RuntimeException ex) {
            saved = false;
        }

        if (saved) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (hadConsent) {
            editor.putBoolean("consent", previousConsent);
        } else {
            editor.remove("consent");
        }

        try {
            // A failed rollback is ignored; the caller still gets the IOException below.
            editor.commit();
        } catch (RuntimeException ignored) {
        }

        throw new IOException("音乐使用说明未保存");
    }
}
