/*
 * Click handler that expands or collapses a details panel, animating the change over the root
 * layout when animations are enabled. It keeps the arrow's rotation and the toggle row's spoken
 * description in step with the new state.
 */
package com.garnolio.guard;

public final class DetailsToggleClickListener
        implements android.view.View.OnClickListener {
  public final NativeHomeUi homeUi;

  public final android.widget.LinearLayout detailsPanel;

  public final android.widget.ImageView arrowIcon;

  public final android.widget.LinearLayout toggleRow;

  public final android.widget.LinearLayout rootLayout;

  public DetailsToggleClickListener(
      NativeHomeUi homeUi,
      android.widget.LinearLayout rootLayout,
      android.widget.LinearLayout detailsPanel,
      android.widget.ImageView arrowIcon,
      android.widget.LinearLayout toggleRow
  ) {
    this.homeUi = homeUi;
    this.rootLayout = rootLayout;
    this.detailsPanel = detailsPanel;
    this.arrowIcon = arrowIcon;
    this.toggleRow = toggleRow;
  }

  @Override
  public final void onClick(android.view.View view) {
    if (com.garnolio.guard.NativeMotion.animationsEnabled(this.homeUi.activity)) {
      androidx.transition.AutoTransition transition = new androidx.transition.AutoTransition();
      transition.setDuration(160L);
      // The delayed transition must begin before the visibility change, so that it captures both
      // the old and the new layout.
      androidx.transition.TransitionManager.beginDelayedTransition(this.rootLayout, transition);
    }
    // 0 is View.VISIBLE, so a hidden or gone panel is shown and a visible panel is collapsed.
    boolean showing = this.detailsPanel.getVisibility() != 0;
    this.detailsPanel.setVisibility(showing ? android.view.View.VISIBLE : android.view.View.GONE);
    this.arrowIcon.setRotation(showing ? 180f : 0f);
    this.toggleRow.setContentDescription("Droket风格，高级，"
        + (showing ? "点击收起" : "点击展开"));
  }
}
