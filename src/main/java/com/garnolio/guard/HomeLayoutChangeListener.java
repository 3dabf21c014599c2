/*
 * Layout listener that tells the home screen's backdrop to update whenever the observed view's
 * width or height changes.
 */
package com.garnolio.guard;

import android.view.View;

public final class HomeLayoutChangeListener
implements View.OnLayoutChangeListener {
    public final NativeHomeUi home;

    public HomeLayoutChangeListener(NativeHomeUi home) {
        this.home = home;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        NativeHomeUi nativeHomeUi = this.home;
        // Only react when the size actually changed
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            nativeHomeUi.backdrop.notifyChanged();
        }
    }
}
