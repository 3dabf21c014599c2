/*
 * Save handler for the trigger settings dialog. It requires at least one checked trigger, then
 * builds a patch from the checked trigger names, the slider's trigger count and the current shake
 * sensitivity. The patch goes to homeUi.queueSettingsWrite together with a DelayedTask that
 * carries the dialog.
 */
package com.garnolio.guard;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.slider.Slider;

public final class SaveTriggersClickListener implements View.OnClickListener {
    public final MaterialCheckBox volumeUpBox;
    public final MaterialCheckBox volumeDownBox;
    public final MaterialCheckBox volumeAnyBox;
    public final MaterialCheckBox shakeBox;
    public final Slider triggerCountSource;
    public final org.json.JSONObject settings;
    public final NativeHomeUi homeUi;
    public final AlertDialog resultCallback;

    public SaveTriggersClickListener(MaterialCheckBox volumeUpBox, MaterialCheckBox volumeDownBox, MaterialCheckBox volumeAnyBox, MaterialCheckBox shakeBox, NativeHomeUi homeUi, AlertDialog resultCallback, org.json.JSONObject settings, Slider triggerCountSource) {
        this.homeUi = homeUi;
        this.volumeUpBox = volumeUpBox;
        this.volumeDownBox = volumeDownBox;
        this.volumeAnyBox = volumeAnyBox;
        this.shakeBox = shakeBox;
        this.triggerCountSource = triggerCountSource;
        this.settings = settings;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onClick(View view) {
        boolean hasTrigger = volumeUpBox.isChecked() || volumeDownBox.isChecked() || volumeAnyBox.isChecked() || shakeBox.isChecked();
        // With no box checked, it shows a notice and returns, so no settings write is queued.
        if (!hasTrigger) {
            homeUi.showNotice("至少保留一种触发按键");
            return;
        }
        // Array order follows the checkbox order: up, down, any, shake. For example, down plus
        // shake gives ["volume_down_repeat","shake"].
        JSONArray triggers = new JSONArray();
        if (volumeUpBox.isChecked()) {
            triggers.put("volume_up_repeat");
        }
        if (volumeDownBox.isChecked()) {
            triggers.put("volume_down_repeat");
        }
        if (volumeAnyBox.isChecked()) {
            triggers.put("volume_any_repeat");
        }
        if (shakeBox.isChecked()) {
            triggers.put("shake");
        }
        JSONObject patch = NativeHomeUi.jsonOf("triggers", triggers);
        try {
            // The int cast truncates the slider's float, so 3.0 becomes 3 and 2.9 becomes 2. A
            // JSONException is ignored, and the patch is still queued without the count.
            patch.put("triggerCount", (int) triggerCountSource.getValue());
        } catch (org.json.JSONException ignored) {
        }
        // Sensitivity isn't edited in this dialog. The existing value, or "high" when it's absent,
        // is copied so the patch carries it unchanged.
        String sensitivity = settings.optString("shakeSensitivity", "high");
        try {
            patch.put("shakeSensitivity", sensitivity);
        } catch (org.json.JSONException ignored) {
        }
        // The dialog reference travels with the write request inside a DelayedTask built with kind
        // 18.
        homeUi.queueSettingsWrite(patch, new DelayedTask(homeUi, 18, resultCallback));
    }
}
