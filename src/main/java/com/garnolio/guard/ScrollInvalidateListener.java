/*
 * On any scroll in the observed tree, asks liquid-glass cards to redraw so their backdrop follows
 * the new scroll position.
 */
package com.garnolio.guard;

import android.view.ViewTreeObserver;

import java.util.Set;

public final class ScrollInvalidateListener implements ViewTreeObserver.OnScrollChangedListener {

    public final NativeLiquidGlassCard.Backdrop backdrop;

    public ScrollInvalidateListener(NativeLiquidGlassCard.Backdrop backdrop) {
        this.backdrop = backdrop;
    }

    @Override
    public final void onScrollChanged() {
        for (NativeLiquidGlassCard nativeLiquidGlassCard : (Set<NativeLiquidGlassCard>) this.backdrop.cards.keySet()) {
            // Only enabled cards that are shown and at least partly visible are redrawn;
            // getLocalVisibleRect also fills visibleRect.
            if (nativeLiquidGlassCard.enabled && nativeLiquidGlassCard.isShown() && nativeLiquidGlassCard.getLocalVisibleRect(nativeLiquidGlassCard.visibleRect)) {
                nativeLiquidGlassCard.postInvalidateOnAnimation();
            }
        }
    }
}
