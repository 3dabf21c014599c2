/*
 * Forwards each vertical scroll offset of the watched view to the home UI so its header can follow
 * the scroll; horizontal and old offsets are ignored.
 */
package com.garnolio.guard;

import android.view.View;

public final class ScrollPositionListener implements View.OnScrollChangeListener {
    public final NativeHomeUi host;

    public ScrollPositionListener(NativeHomeUi host) {
        this.host = host;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        host.updateHeaderForScroll(scrollY);
    }
}
