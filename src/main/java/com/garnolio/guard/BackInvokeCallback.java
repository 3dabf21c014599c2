/*
 * Forwards the platform's back-invoked callback to the owning activity's onBackPressed, so both
 * paths share one handler.
 */
package com.garnolio.guard;

import android.window.OnBackInvokedCallback;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokeCallback(MainActivity activity) { this.activity = activity; }
    @Override public final void onBackInvoked() { activity.onBackPressed(); }
}
