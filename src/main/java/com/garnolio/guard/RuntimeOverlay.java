/*
 * Saves the keep-alive and log overlay switches in the "runtime-ui" preferences and reports
 * overlay, permission, service and notification state as JSON. An instance keeps a 1x1
 * transparent, non-touchable overlay window attached while the keep-alive switch is on, the
 * overlay permission is granted and nothing else calls for hiding it. Its updateTask re-runs
 * showOverlay every second on the main-thread handler until stopped is set. getStatus reads the
 * static instance to report whether the overlay is visible and whether the foreground service is
 * running.
 */
package com.garnolio.guard;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/** Runtime overlay switches and the invisible keep-alive overlay window. */
final class RuntimeOverlay {
    static final String KEY_KEEPALIVE_OVERLAY = "keepalive-overlay";
    /** Can never be enabled; a saved value is cleared. */
    static final String KEY_LOG_OVERLAY = "log-overlay";
    private static final String PREFERENCES_NAME = "runtime-ui";
    /**
     * Window and task work is posted to this main-looper handler, so updateTask and the cleanup
     * task run on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because getStatus and setOverlayEnabled read it from whichever thread calls them.
     */
    public static volatile RuntimeOverlay instance;
    /**
     * While this is true, showOverlay detaches the window instead of attaching it.
     */
    public static volatile boolean dialogSwitchRequest;

    /** Saves an overlay switch and returns the updated runtime status. */
    public static JSONObject setOverlayEnabled(MainActivity context, String key,
            boolean enabled) throws JSONException {
        // An unknown key throws before anything is saved.
        if (!KEY_KEEPALIVE_OVERLAY.equals(key) && !KEY_LOG_OVERLAY.equals(key))
            throw new IllegalArgumentException("未知悬浮窗设置");
        if (KEY_LOG_OVERLAY.equals(key) && enabled)
            throw new IllegalArgumentException("请使用导出日志");
        // The overlay permission is only required for enabling, so a switch can always be turned
        // off.
        if (enabled && !Settings.canDrawOverlays(context))
            throw new IllegalStateException("请允许显示悬浮窗后重试");
        // apply() writes asynchronously, but the in-memory value is updated at once, so the next
        // showOverlay tick already sees it.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(key, enabled).apply();
        // getStatus treats a null instance as no foreground service, so enabling starts the
        // keep-alive service.
        if (enabled && instance == null) GuardKeepAliveService.startKeepAlive(context);
        // Disabling refreshes the keep-alive service only while the scan engine is idle.
        if (!enabled && !((GuardApp) context.getApplicationContext()).scanEngine.isRunning())
            GuardKeepAliveService.refreshKeepAlive(context);
        handler.post(new BubbleCleanupTask(15));
        // The reply is the full getStatus object with "ok" added.
        return getStatus(context).put("ok", true);
    }

    /**
     * notificationsEnabled is false when there is no NotificationManager, when app notifications
     * are off, or when the "guard-runtime" channel has importance NONE. A missing channel counts
     * as enabled, and logOverlay is always reported as false.
     */
    public static JSONObject getStatus(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        RuntimeOverlay overlay = instance;
        NotificationChannel channel = notifications == null ? null
                : notifications.getNotificationChannel("guard-runtime");
        return new JSONObject()
                .put("keepaliveOverlay", preferences.getBoolean(KEY_KEEPALIVE_OVERLAY,
                        false))
                .put("logOverlay", false)
                .put("overlayPermission", Settings.canDrawOverlays(context))
                .put("overlayVisible", overlay != null && overlay.overlayAttached)
                .put("foregroundService", overlay != null)
                .put("notificationsEnabled", notifications != null
                        && notifications.areNotificationsEnabled()
                        && (channel == null || channel.getImportance()
                        != NotificationManager.IMPORTANCE_NONE));
    }

    public final Context appContext;
    public final WindowManager windowManager;
    /**
     * Reschedules itself every 1000 ms; because stopped is checked before any work, setting it
     * ends the loop at the next tick.
     */
    public final Runnable updateTask = new Runnable() {
        @Override public final void run() {
            if (stopped) return;
            showOverlay();
            handler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Once true, neither showOverlay nor updateTask does anything more.
     */
    public boolean stopped;
    /**
     * Volatile because getStatus reads it from outside the main thread.
     */
    public volatile boolean overlayAttached;
    public LinearLayout view;
    public WindowManager.LayoutParams layoutParams;

    /**
     * The application context is used for preferences and the window. If windowManager is null,
     * showOverlay never attaches a view.
     */
    public RuntimeOverlay(GuardKeepAliveService service) {
        appContext = service.getApplicationContext();
        windowManager = appContext.getSystemService(WindowManager.class);
    }

    /**
     * Attaches a 1x1 invisible overlay while the keep-alive overlay is enabled
     * and allowed; otherwise detaches it.
     */
    public final void showOverlay() {
        if (stopped) return;
        SharedPreferences preferences = appContext.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean keepaliveOverlay = preferences.getBoolean(KEY_KEEPALIVE_OVERLAY, false);
        if (preferences.getBoolean(KEY_LOG_OVERLAY, false)) {
            // The log overlay cannot be enabled; clear a stale switch.
            preferences.edit().putBoolean(KEY_LOG_OVERLAY, false).apply();
        }
        KeyguardManager keyguard =
                appContext.getSystemService(KeyguardManager.class);
        // Detaches when the switch is off, the permission is revoked, a dialog switch or emergency
        // prompt is active, or the device is locked. A missing KeyguardManager counts as unlocked.
        if (!keepaliveOverlay || !Settings.canDrawOverlays(appContext)
                || dialogSwitchRequest || EmergencyPrompt.active != null
                || keyguard != null && keyguard.isKeyguardLocked()) {
            hideOverlay();
            return;
        }
        // Returning early when already attached keeps the one-second tick from adding duplicate
        // windows.
        if (overlayAttached || windowManager == null) return;
        view = new LinearLayout(appContext);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // At 1x1 pixel, not touchable, not focusable and transparent, the window takes no input
        // and is not visible.
        layoutParams = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.setTitle("Moonshot");
        try {
            windowManager.addView(view, layoutParams);
            overlayAttached = true;
        } catch (RuntimeException error) {
            AppLog.log("WARN", "runtimeOverlay", error.toString());
            hideOverlay();
        }
    }

    /**
     * Can be called repeatedly: removal runs only while attached, removal errors are ignored, and
     * the state is always reset afterwards.
     */
    public final void hideOverlay() {
        if (view != null && windowManager != null && overlayAttached) try {
            windowManager.removeViewImmediate(view);
        } catch (RuntimeException ignored) {
        }
        overlayAttached = false;
        view = null;
    }
}
