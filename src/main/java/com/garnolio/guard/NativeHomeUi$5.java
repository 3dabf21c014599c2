/*
 * ScrollView that caps its height at 85% of the screen with an AT_MOST spec, ignoring the parent's
 * height; on a 2000-pixel screen it grows to at most 1700.
 */
package com.garnolio.guard;

import android.content.Context;
import android.widget.ScrollView;

class NativeHomeUi$5 extends ScrollView {
    public final NativeHomeUi ui;

    public NativeHomeUi$5(NativeHomeUi ui, Context context) {
        super(context);
        this.ui = ui;
    }

    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((float) ui.activity.getResources().getDisplayMetrics().heightPixels) * 0.85f), Integer.MIN_VALUE));
    }
}
