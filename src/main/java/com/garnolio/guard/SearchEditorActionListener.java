/*
 * Starts a search in MusicActivity when the keyboard's search action is pressed.
 */
package com.garnolio.guard;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final MusicActivity activity;

    public SearchEditorActionListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView field, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            activity.startSearch(false);
            return true;
        }
        // Other actions return false so the field's default handling still applies.
        return false;
    }
}
