/*
 * Links a switch to another view: kind 0 dims and slightly shrinks a card while the switch is off,
 * and any other kind enables a slider only while the switch is on.
 */
package com.garnolio.guard;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.google.android.material.slider.Slider;

public final class CardToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final View view;

    /**
     * Kind 0 expects a LinearLayout card; any other kind expects a Slider whose enabled state
     * follows the switch.
     */
    public CardToggleListener(View linear, int i) {
        this.kind = i;
        view = linear;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                LinearLayout reference = (LinearLayout) view;
                // Off means 88% opacity and 99.5% scale, and on sets both back to exactly 1, so
                // repeated toggles never accumulate.
                float result = checked ? 1f : 0.88f;
                reference.setAlpha(result);
                reference.setScaleX(checked ? 1f : 0.995f);
                reference.setScaleY(checked ? 1f : 0.995f);
                return;
            default:
                Slider value = (Slider) view;
                value.setEnabled(checked);
                return;
        }
    }
}
