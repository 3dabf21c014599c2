/*
 * Dialog click handler for the home screen's appearance settings, chosen by mode. Mode 0 stores
 * the picked color index, mode 1 stores a theme name, mode 2 asks for or removes a background
 * image, and any other mode resets color, theme and background. The color and theme branches
 * dismiss the dialog, re-enable auto refresh and reapply the theme.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class HomeThemeDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final NativeHomeUi home;
    public final SharedPreferences preferences;

    public HomeThemeDialogListener(NativeHomeUi home, SharedPreferences preferences, int mode) {
        this.mode = mode;
        this.home = home;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // The item index is stored directly as the color value, so it must match the order
                // of the dialog's items.
                preferences.edit().putInt("color", which).apply();
                dialog.dismiss();
                home.autoRefresh = true;
                home.applyTheme();
                return;
            case 1:
                // Index 0, 1 and 2 map to system, light and dark; any other index throws.
                preferences.edit().putString("theme", (new String[]{"system", "light", "dark"})[which]).apply();
                dialog.dismiss();
                home.autoRefresh = true;
                home.applyTheme();
                return;
            case 2:
                // Item 0 requests a background image; any other item deletes the stored uri and
                // clears the current background.
                if (which == 0) {
                    home.sendRequest("droketBackgroundImage", new JSONObject(), null);
                } else {
                    preferences.edit().remove("backgroundUri").apply();
                    home.clearBackground();
                }
                return;
            default:
                preferences.edit().remove("color").remove("theme").remove("backgroundUri").apply();
                home.clearBackground();
                return;
        }
    }
}
