/*
 * Handles a tap: when enabled is true it sends the owner a setBuiltinAdbEnabled request carrying
 * the negation of flag (flag true sends false); otherwise it opens the builtin-activation section
 * instead.
 */
package com.garnolio.guard;

import android.view.View;

public final class BuiltinActivationClickListener implements View.OnClickListener {
    public final NativeHomeUi owner;
    public final boolean enabled;
    public final boolean flag;

    public BuiltinActivationClickListener(NativeHomeUi owner, boolean enabled, boolean flag) {
        this.owner = owner;
        this.enabled = enabled;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        NativeHomeUi owner = this.owner;
        if (enabled) {
            owner.sendRequest("setBuiltinAdbEnabled", NativeHomeUi.jsonOf("enabled", !flag), null);
        } else {
            owner.openSection("builtin-activation");
        }
    }
}
