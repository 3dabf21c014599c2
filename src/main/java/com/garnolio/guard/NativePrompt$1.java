/*
 * Caps the prompt body's height and leaves width measuring unchanged, so long text scrolls instead
 * of pushing the buttons off screen.
 */
package com.garnolio.guard;

import android.content.Context;
import android.widget.ScrollView;

/**
 * 限制最大高度的正文滚动区域：普通提示不超过屏高的 78%，带应用身份的提示不超过 60%。
 */
class NativePrompt$1 extends ScrollView {
  public final Context resourceContext;
  public final NativePrompt.AntivirusIdentity identity;

  public NativePrompt$1(final Context activityContext, final Context referencedContext, final NativePrompt.AntivirusIdentity antivirusIdentity) {
    super(activityContext);
    resourceContext = referencedContext;
    identity = antivirusIdentity;
  }

  @Override
  public final void onMeasure(final int w, final int h) {
    // Each pass recomputes the cap from the current display. Example: a 2400 px tall screen gives
    // 1872 px for a plain prompt and 1440 px when an identity block is shown.
    final int maxHeight = (int) (resourceContext.getResources().getDisplayMetrics().heightPixels * (identity == null ? .78f : .60f));
    super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
  }
}
