package com.garnolio.guard;

import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

/** Applies the snow density picked on a slider and stores it. */
public final class SnowDensitySlider implements Slider.OnChangeListener {
    public final NativeHomeUi ui;
    public final SharedPreferences prefs;
    public SnowDensitySlider(NativeHomeUi ui, SharedPreferences prefs) {
        this.ui = ui; this.prefs = prefs;
    }
    /**
     * Only user drags are applied, so setting the slider from code changes neither the overlay nor
     * prefs.
     */
    @Override public final void onValueChange(Slider slider, float value, boolean fromUser) { if (fromUser) {
        NativeHomeUi.SnowOverlay overlay = ui.snowOverlay;
        int density = (int) value;
        // Map the 0..100 slider value onto the overlay's 8..36 range.
        int level = Math.round(Math.max(0, Math.min(100, density)) * 28 / 100.0F) + 8;
        // For example, 50 gives round(14.0) + 8 = 22 and 100 gives 36. A redraw happens only when
        // the level changes.
        if (overlay.densityLevel != level) {
            overlay.densityLevel = level;
            overlay.invalidate();
        }
        // The truncated slider value is stored, not the level and not clamped.
        prefs.edit().putInt("snowDensity", density).apply();
    } }
}
