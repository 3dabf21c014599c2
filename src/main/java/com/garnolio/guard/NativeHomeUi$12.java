/*
 * Reapplies the CARD role color to the view each time it is attached to a window; detaching does
 * nothing.
 */
package com.garnolio.guard;

import android.view.View;

class NativeHomeUi$12 implements View.OnAttachStateChangeListener {
    public final NativeHomeUi ui;

    public NativeHomeUi$12(NativeHomeUi ui) {
        this.ui = ui;
    }

    public void onViewAttachedToWindow(View v) {
        ui.applyRoleColor(v, AppearanceProfile.Role.CARD);
    }

    public void onViewDetachedFromWindow(View v) {
    }
}
