package com.garnolio.guard;

import android.view.View;

import widgets.CheckableControl;

/**
 * Every mode toggles the checkbox the same way; mode does not change what happens on a click.
 */
public final class CheckToggleClickListener implements View.OnClickListener{
    public final int mode;
    public final CheckableControl checkBox;

    public CheckToggleClickListener(CheckableControl checkBox, int mode) {
        this.mode = mode;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                CheckableControl checkBox = this.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
            case 1: {
                CheckableControl checkBox = this.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
            default: {
                CheckableControl checkBox = this.checkBox;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
        }
    }
}
