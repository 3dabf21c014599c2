/*
 * Scroll view for a bottom sheet whose height is capped at 78% of the screen. It lets the sheet be
 * dragged only by a gesture that starts while the content is scrolled to the top.
 */
package com.garnolio.guard;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

class NativeHomeUi$8 extends NestedScrollView {
    public boolean atTop;
    public final NativeHomeUi ui;
    public final BottomSheetDialog dialog;

    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((float) ui.activity.getResources().getDisplayMetrics().heightPixels) * 0.78f), Integer.MIN_VALUE));
    }

    public NativeHomeUi$8(NativeHomeUi ui, Context ctx, BottomSheetDialog dialog) {
        super(ctx, null);
        this.ui = ui;
        this.dialog = dialog;
    }

    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Any scroll away from the top turns sheet dragging off, so the content scrolls instead of
        // the sheet moving.
        if (t > 0) {
            this.atTop = false;
            this.dialog.getBehavior().setDraggable(false);
        }
    }

    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == 0) {
            boolean z = getScrollY() == 0;
            this.atTop = z;
            this.dialog.getBehavior().setDraggable(z);
        }
        boolean dispatched = super.dispatchTouchEvent(event);
        // After ACTION_UP or ACTION_CANCEL dragging is off again, so each new gesture must qualify
        // again on its down event.
        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
            this.atTop = false;
            this.dialog.getBehavior().setDraggable(false);
        }
        return dispatched;
    }
}
