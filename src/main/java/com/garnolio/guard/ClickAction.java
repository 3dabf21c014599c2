/*
 * Handles a positive-button tap in one of three dialogs, with kind choosing how the four stored
 * objects are cast back. The three dialogs rename an appearance profile label, pick an appearance
 * preset, or send the states of the uninstall and keep-alive switches. The constructor used must
 * match the kind, since each branch casts owner, source, value and dialog to fixed types.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ClickAction implements View.OnClickListener {
    /**
     * 0 is the profile label edit, 1 the preset pick, and any other value the options request.
     */
    public final int kind;
    public final Object owner;
    public final Object source;
    public final Object value;
    public final Object dialog;

    public ClickAction(Object object, Object object2, TextView textView, AlertDialog alertDialog, int i) {
        this.kind = i;
        this.owner = object;
        this.value = object2;
        this.source = textView;
        this.dialog = alertDialog;
    }

    /**
     * Builds kind 1; the dialog is held in an array and read from index 0 only at tap time.
     */
    public ClickAction(NativeHomeUi nativeHomeUi, SharedPreferences sharedPreferences, String str, AlertDialog[] dialogs) {
        this.kind = 1;
        this.owner = nativeHomeUi;
        this.source = sharedPreferences;
        this.value = str;
        this.dialog = dialogs;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AppearanceProfileUi appearanceProfileUi = (AppearanceProfileUi) this.owner;
                String profileKey = (String) this.value;
                EditText editText = (EditText) this.source;
                AlertDialog profileDialog = (AlertDialog) this.dialog;
                try {
                    // withLabel can throw IllegalArgumentException. In that case its message is
                    // shown as the field's error and the dialog stays open, so the draft is
                    // applied only for an accepted label.
                    appearanceProfileUi.applyDraft(appearanceProfileUi.draft.withLabel(profileKey, editText.getText().toString()));
                    profileDialog.dismiss();
                    return;
                } catch (IllegalArgumentException e) {
                    editText.setError(e.getMessage());
                    return;
                }
            case 1:
                NativeHomeUi nativeHomeUi = (NativeHomeUi) this.owner;
                SharedPreferences sharedPreferences = (SharedPreferences) this.source;
                String presetName = (String) this.value;
                AlertDialog[] dialogs = (AlertDialog[]) this.dialog;
                // apply updates the in-memory preferences at once, so the refresh below already
                // reads the new preset.
                sharedPreferences.edit().putString("appearancePreset", presetName).apply();
                dialogs[0].dismiss();
                nativeHomeUi.autoRefresh = true;
                nativeHomeUi.refreshContent();
                return;
            default:
                NativeHomeUi homeUi = (NativeHomeUi) this.owner;
                CompoundButton uninstallSwitch = (MaterialSwitch) this.value;
                CompoundButton keepAliveSwitch = (MaterialSwitch) this.source;
                AlertDialog optionsDialog = (AlertDialog) this.dialog;
                JSONObject options = NativeHomeUi.jsonOf("uninstall", uninstallSwitch.isChecked());
                Boolean keepAlive = keepAliveSwitch.isChecked();
                try {
                    // A JSONException while adding keepAlive is ignored, and the request then
                    // carries only uninstall.
                    options.put("keepAlive", keepAlive);
                } catch (JSONException ignored) {
                }
                // The options dialog is not dismissed here; it is handed to KeyCollector with code
                // 3.
                homeUi.sendRequest("setEvmefenOptions", options, new KeyCollector(3, optionsDialog));
                return;
        }
    }
}
