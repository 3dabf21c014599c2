package com.garnolio.guard;

import android.content.DialogInterface;

/**
 * Writes the appearance dialog's choices under the same "ui" keys that the dialog reads them from.
 */
public final class AppearanceSaveListener implements DialogInterface.OnClickListener {
    public final NativeHomeUi home;
    public final u3.g brightnessSlider;
    public final u3.g transparencySlider;
    public final u3.g opacitySlider;
    public final int[] accentHolder;
    public final j3.a_2 liquidGlassSwitch;

    public AppearanceSaveListener(NativeHomeUi home, int[] accentHolder, u3.g transparencySlider, u3.g brightnessSlider, j3.a_2 liquidGlassSwitch, u3.g opacitySlider) {
        this.home = home;
        this.accentHolder = accentHolder;
        this.transparencySlider = transparencySlider;
        this.brightnessSlider = brightnessSlider;
        this.liquidGlassSwitch = liquidGlassSwitch;
        this.opacitySlider = opacitySlider;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NativeHomeUi home = this.home;
        // Slider values are cast to int, dropping any fraction. apply() updates memory at once and
        // writes to disk in the background.
        home.activity.getSharedPreferences("ui",
                        android.content.Context.MODE_PRIVATE)
                .edit()
                .putInt("accent", accentHolder[0])
                .putInt("glassTransparency", (int) transparencySlider
                        .getValue())
                .putInt("backgroundBrightness", (int) brightnessSlider.getValue())
                .putBoolean("liquidGlass", liquidGlassSwitch.isChecked())
                .putInt("glassOpacity", (int) opacitySlider.getValue())
                .apply();
        // The flag is set before refreshContent, so it is already in place when that runs.
        home.autoRefresh = true;
        home.refreshContent();
    }
}
