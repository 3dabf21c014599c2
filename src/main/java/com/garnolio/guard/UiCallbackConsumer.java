/*
 * Serves as a single Consumer callback for three UI jobs, chosen by mode. Mode 0 applies a typed
 * hex colour to a swatch, the ARGB sliders and a result handler. Mode 1 rebuilds an app list
 * filtered by a query. Mode 2 forwards a JSON result to the UI thread as a PermissionPromptTask.
 * The fields are untyped and are cast back by mode, so each caller's argument order decides what
 * each field holds.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.slider.Slider;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class UiCallbackConsumer implements Consumer {
    public final Object flags;
    public final KeyEvent.Callback view;
    public final Object input;
    public final Object state;
    public final Object sliders;
    public final Object callback;
    public final int mode;

    /**
     * Fixes mode 2; note that state takes the HomeUiAction, input the once field and sliders the
     * always field.
     */
    public UiCallbackConsumer(Activity flags, AlertDialog view, HomeUiAction state, EditText input, EditText sliders,
                         MaterialButton callback) {
        this.mode = 2;
        this.flags = flags;
        this.view = view;
        this.state = state;
        this.input = input;
        this.sliders = sliders;
        this.callback = callback;
    }

    /**
     * Used for modes 0 and 1, with the caller supplying mode and the matching object layout.
     */
    public UiCallbackConsumer(Object flags, View view, Object input, Object state, Object sliders, Object callback, int mode) {
        this.mode = mode;
        this.flags = flags;
        this.view = view;
        this.input = input;
        this.state = state;
        this.sliders = sliders;
        this.callback = callback;
    }

    @Override
    public final void accept(Object argument) {
        switch (mode) {
            case 0 -> {
                // Parses the typed hex colour and syncs the swatch and the ARGB sliders.
                boolean[] chosen = (boolean[]) flags;
                View swatch = (View) view;
                TextView hexInput = (EditText) input;
                int[] current = (int[]) state;
                Slider[] argbSliders = (Slider[]) sliders;
                AppSelectionHandler result = (AppSelectionHandler) callback;
                String colorHex = (String) argument;
                // While chosen[0] is true, typed text is ignored entirely.
                if (!chosen[0]) {
                    try {
                        int color = AppearanceProfile.parseColor(colorHex);
                        swatch.setBackgroundColor(color);
                        hexInput.setError(null);
                        // current and the sliders share the index order A, R, G, B: 0x80FF0000
                        // gives 128, 255, 0, 0.
                        current[0] = Color.alpha(color);
                        current[1] = Color.red(color);
                        current[2] = Color.green(color);
                        current[3] = Color.blue(color);
                        for (int index = 0; index < 4; index++) argbSliders[index].setValue(current[index]);
                        result.accept(color);
                    } catch (IllegalArgumentException error) {
                        // A parse failure only shows the message on the field; the swatch, sliders
                        // and handler keep their previous state.
                        hexInput.setError(error.getMessage());
                    }
                }
            }
            case 1 -> {
                NativeHomeUi self = (NativeHomeUi) flags;
                LinearLayout container = (LinearLayout) view;
                LinkedHashMap<String, String> apps = (LinkedHashMap<String, String>) input;
                HashSet<String> enabled = (HashSet<String>) state;
                LinkedHashSet<String> rememberedAllow = (LinkedHashSet<String>) sliders;
                DispatchedTask rows = (DispatchedTask) callback;
                // The query is also stored as lastEditedShortcutId before filtering.
                String query = self.lastEditedShortcutId = (String) argument;
                container.removeAllViews();
                String normalized = query.toLowerCase(Locale.ROOT);
                for (Map.Entry<String, String> entry : apps.entrySet()) {
                    String packageName = entry.getKey();
                    String label = entry.getValue();
                    // Matching is a case-insensitive substring over the label joined directly to
                    // the package name, so a query can span the join: label "Mail" plus "com.x" is
                    // searched as "mailcom.x".
                    String identity = label + packageName;
                    if (!identity.toLowerCase(Locale.ROOT).contains(normalized)) continue;
                    // With errorFlag set, apps not yet enabled become check rows; otherwise
                    // enabled apps get a permanent-exemption suffix and no action, and the rest
                    // get a decision task.
                    if (self.errorFlag && !enabled.contains(packageName)) {
                        self.addCheckRow(container, label, packageName, rememberedAllow, rows);
                    } else {
                        self.addMenuRow(container, label, packageName + (enabled.contains(packageName)
                                        ? " · 永久豁免"
                                        : ""), enabled.contains(packageName) ? null
                                : new NativeHomeDecisionTask(self, packageName, 0));
                    }
                }
                // Runs after the list is rebuilt, including when no app matched.
                rows.run();
            }
            default -> {
                Activity activity = (Activity) flags;
                AlertDialog dialog = (AlertDialog) view;
                HomeUiAction self = (HomeUiAction) state;
                EditText onceInput = (EditText) input;
                EditText alwaysInput = (EditText) sliders;
                MaterialButton clear = (MaterialButton) callback;
                JSONObject data = (JSONObject) argument;
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise.
                activity.runOnUiThread(new PermissionPromptTask(activity, dialog, data, self, onceInput, alwaysInput, clear));
            }
        }
    }
}
