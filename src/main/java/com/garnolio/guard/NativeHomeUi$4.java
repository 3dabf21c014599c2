/*
 * Ties the home background to a view's attachment: attaching triggers refreshBackground, and
 * detaching releases everything that refresh may hold.
 */
package com.garnolio.guard;

import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ThreadPoolExecutor;

class NativeHomeUi$4 implements View.OnAttachStateChangeListener {
    public final NativeHomeUi ui;

    public NativeHomeUi$4(NativeHomeUi ui) {
        this.ui = ui;
    }

    public void onViewAttachedToWindow(View v) {
        ui.refreshBackground();
    }

    public void onViewDetachedFromWindow(View v) {
        NativeHomeUi ui = this.ui;
        NativeLiquidGlassCard.Backdrop backdrop = ui.backdrop;
        ImageView image = ui.backgroundImage;
        ui.cancelPending();
        ThreadPoolExecutor executor = ui.executor;
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; nulling the field means
            // a later detach does not shut the same executor down again.
            executor.shutdownNow();
            ui.executor = null;
        }
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        ui.rootLayout.setBackground(null);
        // The first notify fires only if an override was set. The second fires after the snapshot
        // and blur fields are reset, so listeners see the cleared state.
        if (backdrop.overrideDrawable != null) {
            backdrop.overrideDrawable = null;
            backdrop.notifyChanged();
        }
        backdrop.snapshot = null;
        backdrop.sourceDrawable = null;
        backdrop.snapshotGeneration = -1;
        backdrop.blurredSnapshot = null;
        backdrop.blurredGeneration = -1;
        backdrop.notifyChanged();
        AppearanceProfileTheme.Scene scene = ui.scene;
        if (scene != null) {
            scene.recycle();
            ui.scene = null;
            ui.sceneSource = null;
            ui.sceneId = "";
        }
        ui.appliedKey = null;
    }
}
