/*
 * Copies a preset color into three sliders when the view is clicked, then runs a follow-up task.
 * Slider 0 gets the red channel, 1 green and 2 blue, each 0 to 255 from Color, so the array must
 * hold at least three sliders.
 */
package com.garnolio.guard;

import android.graphics.Color;
import android.view.View;
import com.google.android.material.slider.Slider;

public final class ColorPresetClickListener implements View.OnClickListener {
    public final Slider[] sliders;
    public final int presetColor;
    public final GuardDispatchTask onApplied;

    public ColorPresetClickListener(Slider[] sliderArr, int i, GuardDispatchTask guardDispatchTask) {
        this.sliders = sliderArr;
        this.presetColor = i;
        this.onApplied = guardDispatchTask;
    }

    @Override
    public final void onClick(View view) {
        Slider[] channelSliderArr = this.sliders;
        channelSliderArr[0].setValue(Color.red(this.presetColor));
        channelSliderArr[1].setValue(Color.green(this.presetColor));
        channelSliderArr[2].setValue(Color.blue(this.presetColor));
        // Runs only after all three channels are set, so the task sees the full preset.
        this.onApplied.run();
    }
}
