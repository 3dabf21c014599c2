/*
 * Handles taps on the bottom navigation item that is already selected by re-rendering the chosen
 * page from the top.
 */
package com.garnolio.guard;

import android.view.MenuItem;
import com.google.android.material.navigation.NavigationBarView;

public final class HomeMenuListener implements NavigationBarView.OnItemReselectedListener {
  public final NativeHomeUi home;

  public HomeMenuListener(final NativeHomeUi home) {
    this.home = home;
  }

  // Switches the home screen to the page of the selected menu item.
  public void onNavigationItemReselected(final MenuItem item) {
    final String nextPage;
    if (item.getItemId() == 2) {
      nextPage = "automatic";
    } else if (item.getItemId() == 3) {
      nextPage = "settings";
    } else {
      nextPage = "home";
    }
    home.currentPage = nextPage;
    home.forceRefresh = true;
    home.renderedState = "";
    home.refreshContent();
    // Scrolling happens after the refresh so the rebuilt page starts at its top.
    home.scrollView.scrollTo(0, 0);
  }
}
