/*
 * ScrollView that caps its height at 60% of the screen with an AT_MOST spec, whatever the parent
 * offers; a 2000-pixel screen allows at most 1200.
 */
package com.garnolio.guard;

import android.content.Context;
import android.widget.ScrollView;

class NativeHomeUi$9 extends ScrollView {
    public final NativeHomeUi ui;

    public NativeHomeUi$9(NativeHomeUi ui, Context context) {
        super(context);
        this.ui = ui;
    }

    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((float) ui.activity.getResources().getDisplayMetrics().heightPixels) * 0.6f), Integer.MIN_VALUE));
    }
}
