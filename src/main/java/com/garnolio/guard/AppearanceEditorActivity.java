/*
 * Runs the appearance editor screen: it applies the saved theme mode and privacy flag, then hands
 * display and state to an AppearanceProfileUi built on this activity, which shows the draft
 * profile. Each later lifecycle callback forwards to that object, and the chosen preview page
 * survives recreation through the saved-state bundle.
 */
package com.garnolio.guard;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatActivity;

public final class AppearanceEditorActivity extends AppCompatActivity {
    /**
     * Null until onCreate builds it, so every other callback checks it before use.
     */
    public AppearanceProfileUi profileUi;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (profileUi != null) profileUi.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String theme = getSharedPreferences("ui", MODE_PRIVATE)
            .getString("theme", "system");
        // 2 为夜间模式，1 为日间模式，-1 为跟随系统
        getDelegate().setLocalNightMode(
            "dark".equals(theme)
                ? 2
                : "light".equals(theme)
                    ? 1
                    : -1
        );
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and recordings, and is added only when
        // privacyMode is true.
        if (getSharedPreferences("ui", MODE_PRIVATE).getBoolean("privacyMode", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        profileUi = new AppearanceProfileUi(this);
        if (savedInstanceState != null) {
            String page = savedInstanceState.getString("previewPage", "home");
            // Only settings and automatic are kept; any other stored value becomes home.
            profileUi.page = "settings".equals(page)
                ? "settings"
                : "automatic".equals(page) ? "automatic" : "home";
        }
        AppCompatActivity host = profileUi.context;
        // 宿主不是编辑页时改为打开编辑页
        if (!(host instanceof AppearanceEditorActivity)) {
            host.startActivity(new Intent(host, AppearanceEditorActivity.class));
            return;
        }
        profileUi.showEditor(AppearanceProfileFiles.loadDraftProfile(host));
    }

    @Override
    public final void onDestroy() {
        if (profileUi != null) profileUi.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (profileUi != null) {
            profileUi.active = false;
            // Removing the posted callback and then running it directly does the deferred work
            // once, synchronously, before the pause completes.
            profileUi.mainHandler.removeCallbacks(profileUi.refreshTask);
            profileUi.refreshTask.run();
            if (profileUi.homeUi != null) profileUi.homeUi.dismissAll();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Until the UI reports alive, active stays false and no preview work runs.
        if (profileUi == null || !profileUi.isAlive()) return;
        profileUi.active = true;
        profileUi.handleResult();
        if (profileUi.homeUi != null) profileUi.homeUi.startAnimations();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profileUi != null) outState.putString("previewPage", profileUi.page);
    }
}
