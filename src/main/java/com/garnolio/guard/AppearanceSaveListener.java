/*
 * Saves the appearance dialog's accent, glass and background choices to the private "ui"
 * preferences when its save button is clicked, then has the home UI redraw. Every value is read
 * from the live widgets and the shared accent array at click time.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

public final class AppearanceSaveListener implements DialogInterface.OnClickListener {
    public final NativeHomeUi home;
    public final Slider brightnessSlider;
    public final Slider transparencySlider;
    public final Slider opacitySlider;
    /**
     * One-element array shared with the dialog's color controls; element 0 is read as the accent
     * when the click happens.
     */
    public final int[] accentHolder;
    public final MaterialSwitch liquidGlassSwitch;

    public AppearanceSaveListener(NativeHomeUi home, int[] accentHolder, Slider transparencySlider, Slider brightnessSlider, MaterialSwitch liquidGlassSwitch, Slider opacitySlider) {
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
        // Slider values are floats and are truncated to int; apply() queues the write without
        // waiting for it to finish.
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
        // The flag is raised before refreshContent so that refresh already runs with it set.
        home.autoRefresh = true;
        home.refreshContent();
    }
}
