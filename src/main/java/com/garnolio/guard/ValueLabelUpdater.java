/*
 * Writes a slider's value into a TextView on every change, truncated to an integer; 42.7 shows as
 * 42. Mode 0 shows the bare number, mode 1 a surface-transparency percentage, and any other mode a
 * background-brightness percentage.
 */
package com.garnolio.guard;

import android.widget.TextView;
import com.google.android.material.slider.Slider;

public final class ValueLabelUpdater implements Slider.OnChangeListener {
    public final int mode;
    public final TextView label;

    public ValueLabelUpdater(TextView textView, int i) {
        this.mode = i;
        this.label = textView;
    }

    @Override
    public final void onValueChange(Slider slider, float f, boolean z) {
        switch (this.mode) {
            case 0:
                label.setText(String.valueOf((int) f));
                break;
            case 1:
                label.setText("表面透明度：" + ((int) f) + "%");
                break;
            default:
                label.setText("背景亮度：" + ((int) f) + "%");
                break;
        }
    }
}
