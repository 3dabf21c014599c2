/*
 * Gives each child added to the watched group the CARD role color; removals need no action, so
 * that callback is empty.
 */
package com.garnolio.guard;

import android.view.View;
import android.view.ViewGroup;

class NativeHomeUi$11 implements ViewGroup.OnHierarchyChangeListener {
    public final NativeHomeUi ui;

    public NativeHomeUi$11(NativeHomeUi ui) {
        this.ui = ui;
    }

    public void onChildViewAdded(View parent, View child) {
        ui.applyRoleColor(child, AppearanceProfile.Role.CARD);
    }

    public void onChildViewRemoved(View parent, View child) {
    }
}
