/*
 * Click listener that flips the checked state of one MaterialCheckBox, so that a nearby view, such
 * as a row's text column, can toggle the box beside it.
 */
package com.garnolio.guard;

import android.view.View;

import com.google.android.material.checkbox.MaterialCheckBox;

public final class CheckToggleClickListener implements View.OnClickListener{
    public final int mode;
    public final MaterialCheckBox checkBox;

    public CheckToggleClickListener(MaterialCheckBox checkBox, int mode) {
        this.mode = mode;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // Every mode, including unknown values, runs the same toggle, so the mode value does not
        // change the result.
        switch (mode) {
            case 0: {
                MaterialCheckBox checkBox = this.checkBox;
                // setChecked fires the box's own checked-change listener when the state changes,
                // so clicks routed through here reach that listener as well.
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
            case 1: {
                MaterialCheckBox checkBox = this.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
            default: {
                MaterialCheckBox checkBox = this.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
        }
    }
}
