/*
 * Keeps a label in sync with a Material slider as it moves, in one of two display formats chosen
 * by mode.
 */
package com.garnolio.guard;

import android.widget.TextView;

import java.io.Serializable;
import java.util.function.Consumer;

import com.google.android.material.slider.Slider;

/**
 * Mode 0 shows the value as a formatted label and forwards user changes to a Consumer. Any other
 * mode shows the truncated integer and may run a preview task.
 */
public final class ProgressTextUpdater implements Slider.OnChangeListener {
    public final int mode;
    public final TextView view;
    public final String prefix;
    public final Serializable suffixOrArgs;
    public final Object callback;

    /**
     * suffixOrArgs and callback must match the mode, or the casts in onValueChange fail. Mode 0
     * needs a String and a Consumer; any other mode needs a Slider array of at least three slots
     * and a Runnable.
     */
    public ProgressTextUpdater(TextView view, String prefix, Serializable suffixOrArgs, Object callback, int mode) {
        this.mode = mode;
        this.view = view;
        this.prefix = prefix;
        this.suffixOrArgs = suffixOrArgs;
        this.callback = callback;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (mode) {
            case 0: {
                String suffix = (String) this.suffixOrArgs;
                Consumer callback = (Consumer) this.callback;
                String text = new StringBuilder().append(prefix).append(" · ").append(AppearanceProfileUi.formatValue(value)).append(suffix).toString();
                view.setText(text);
                // Only user drags are forwarded, so setting the value from code updates the label
                // without calling back.
                if (fromUser) {
                    callback.accept(value);
                }
                break;
            }
            default: {
                Slider[] sliders = (Slider[]) this.suffixOrArgs;
                Runnable callback = (Runnable) this.callback;
                // The cast truncates toward zero, so a value of 7.9 shows as the prefix, a
                // full-width colon, then 7.
                String text = new StringBuilder().append(prefix).append("：").append((int) value).toString();
                view.setText(text);
                // The preview runs only once the third slot of the shared array has been filled.
                if (sliders[2] != null) {
                    callback.run();
                }
                break;
            }
        }
    }

}
