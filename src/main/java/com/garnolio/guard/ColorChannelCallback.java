/*
 * Handles a change to one ARGB channel slider of a color editor. It stores the rounded value in
 * the shared channels array, rebuilds the color, writes its hex text and preview color, and passes
 * the color to the listener.
 */
package com.garnolio.guard;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.util.function.Consumer;

public final class ColorChannelCallback implements Consumer {
    public final int[] channels;
    public final int key;
    public final boolean[] updating;
    public final EditText hexField;
    public final View preview;
    public final AppSelectionHandler listener;

    public ColorChannelCallback(int[] channels, int key, boolean[] guard, EditText hexField, View preview, AppSelectionHandler listener) {
        this.channels = channels;
        this.key = key;
        this.updating = guard;
        this.hexField = hexField;
        this.preview = preview;
        this.listener = listener;
    }

    @Override
    public void accept(Object value) {
        // The slider value arrives as a Float and is rounded before being stored at index key; for
        // example, 127.6 becomes 128.
        int newValue = Math.round(((Float) value).floatValue());
        channels[key] = newValue;
        // Index 0 is alpha, then red, green and blue, matching Color.argb's argument order.
        newValue = Color.argb(channels[0], channels[1], channels[2], channels[3]);
        // Mark the text change as programmatic while the hex field is updated.
        updating[0] = true;
        hexField.setText(AppearanceProfile.formatColor(newValue));
        updating[0] = false;
        preview.setBackgroundColor(newValue);
        listener.accept(newValue);
    }

}
