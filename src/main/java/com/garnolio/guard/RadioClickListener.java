/*
 * Click handler that forwards a click on some view, such as a row, to a radio button; both modes
 * behave the same.
 */
package com.garnolio.guard;

import android.view.View;
import android.widget.RadioButton;

public final class RadioClickListener implements View.OnClickListener {

    public final int mode;
    public final RadioButton radioButton;

    public RadioClickListener(RadioButton radioButton, int mode) {
        this.mode = mode;
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // performClick runs the radio button's own click handling, so it responds as if
                // tapped directly.
                this.radioButton.performClick();
                return;
            default:
                this.radioButton.performClick();
                return;
        }
    }
}
