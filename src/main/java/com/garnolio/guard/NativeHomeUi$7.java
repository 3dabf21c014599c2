/*
 * ScrollView limited to 65% of the screen height, and also to the parent's height when the parent
 * gives one: on a 2000-pixel screen a parent of 1000 gives 1000, and a parent of 0 gives 1300.
 */
package com.garnolio.guard;

import android.content.Context;
import android.widget.ScrollView;

class NativeHomeUi$7 extends ScrollView {
    public final NativeHomeUi ui;

    public NativeHomeUi$7(NativeHomeUi ui, Context context) {
        super(context);
        this.ui = ui;
    }

    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = (int) (((float) ui.activity.getResources().getDisplayMetrics().heightPixels) * 0.65f);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentHeight > 0 ? Math.min(max, parentHeight) : max, Integer.MIN_VALUE));
    }
}
