/*
 * Toggles strong protection on a long press. It sends setStrongProtection with the opposite of the
 * section's current "enabled" value.
 */
package com.garnolio.guard;

import android.view.View;

import org.json.JSONObject;

public final class StrongProtectionLongClickListener implements View.OnLongClickListener {
    public final NativeHomeUi ui;

    public StrongProtectionLongClickListener(NativeHomeUi ui) {
        this.ui = ui;
    }

    @Override
    public boolean onLongClick(View view) {
        NativeHomeUi ui = this.ui;
        // When not armed, the press is still consumed by returning true, but nothing changes.
        if (!ui.settings.optBoolean("armed")) return true;
        JSONObject section = ui.getSectionConfig("strongProtection");
        ui.runAction(
                "setStrongProtection", NativeHomeUi.jsonOf(
                "enabled",
                !section.optBoolean("enabled")), null);
        return true;
    }
}
