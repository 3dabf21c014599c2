package com.garnolio.guard;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The guard's accessibility service. It hosts the intervention prompt's window, reads the window
 * list for the prompt's coverage checks, and hands its events on: window changes to ServiceTask
 * (risk packages), SignatureMonitor.requestCheck (foreground app) and
 * EmergencyPrompt.scheduleOverlayRaise (windows over the prompt); touches in the system settings
 * to TimedAction kind 1, which records lastInteractionTime.
 */
public final class EmergencyAccessibilityService extends AccessibilityService {
    /** The created service, from onCreate to onDestroy. */
    public static volatile EmergencyAccessibilityService instance;
    /** The service while the system has it connected. */
    public static volatile EmergencyAccessibilityService connectedService;
    /** elapsedRealtime of the user's last confirmed touch in the system settings. */
    public static volatile long lastInteractionTime;
    /** Last app that brought a window to the front (not this app), and when. */
    public static volatile String lastForegroundPackage = "";
    public static volatile long lastForegroundTime;
    /** elapsedRealtime of the last volume key press. */
    public static volatile long lastVolumeKeyTime;

    /** A volume key press this recent counts as the user changing the volume. */
    public static final long VOLUME_KEY_WINDOW_MILLIS = 1500L;
    /** Delay before a settings touch is confirmed against the window list. */
    public static final long INTERACTION_CONFIRM_DELAY_MILLIS = 200L;
    /** Content changes of one package are handed on at most this often. */
    public static final long CONTENT_EVENT_INTERVAL_MILLIS = 500L;

    /** Background thread for window-list scans (UiActionTask) and ServiceTask. */
    public volatile Handler promptHandler;
    /** Package of the system settings app, where the accessibility switch lives. */
    public String settingsPackage = "com.android.settings";
    public volatile JSONObject settings = new JSONObject();
    private HandlerThread promptThread;
    private String lastContentPackage = "";
    private long lastContentEventAt;

    /** Result of one scan of the windows above the prompt (UiActionTask mode 1). */
    public static final class PromptLayerSnapshot {
        /** The prompt window was found and nothing unconfirmed lies over it. */
        public final boolean visible;
        /** Other apps' packages with windows over the prompt, top-most order of discovery. */
        public final List<String> layers;
        /** Id of the highest window over the prompt, -1 when none. */
        public final int layerIndex;
        /** elapsedRealtime when the window list was read. */
        public final long capturedAt;

        public PromptLayerSnapshot(boolean visible, Collection<String> layers, int layerIndex, long capturedAt) {
            this.visible = visible;
            this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
            this.layerIndex = layerIndex;
            this.capturedAt = capturedAt;
        }
    }

    public static boolean isVolumeKeyRecent() {
        long last = lastVolumeKeyTime;
        long now = SystemClock.elapsedRealtime();
        return last > 0 && now >= last && now - last <= VOLUME_KEY_WINDOW_MILLIS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        promptThread = new HandlerThread("accessibility-windows");
        promptThread.start();
        promptHandler = new Handler(promptThread.getLooper());
        try {
            ResolveInfo settingsApp = getPackageManager().resolveActivity(new Intent(Settings.ACTION_SETTINGS), 0);
            if (settingsApp != null && settingsApp.activityInfo != null) settingsPackage = settingsApp.activityInfo.packageName;
        } catch (RuntimeException ignored) {
        }
        instance = this;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connectedService = this;
        GuardEngine engine = ((GuardApp) getApplicationContext()).engine;
        JSONObject current = null;
        try {
            if (engine != null) current = engine.currentSettings();
        } catch (Exception | LinkageError e) {
            AppLog.log("WARN", "accessibility", "读取设置失败：" + e.getMessage());
        }
        applySettings(current == null ? settings : current);
        AppLog.log("INFO", "accessibility", "无障碍服务已连接");
    }

    /** Keeps the settings and sets what the service listens to: content changes only with full protection. */
    public void applySettings(JSONObject settings) {
        this.settings = settings == null ? new JSONObject() : settings;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) return;
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED
                | AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_TOUCH_INTERACTION_START
                | (this.settings.optBoolean("fullProtection", true) ? AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED : 0);
        info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || connectedService != this) return;
        int type = event.getEventType();
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        long now = SystemClock.elapsedRealtime();
        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            EmergencyPrompt.scheduleOverlayRaise(this);
            return;
        }
        // A touch in the system settings counts once the settings window is confirmed showing; a
        // touch event without a source checks for any settings window.
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED || type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) {
            Handler handler = promptHandler;
            if (handler != null && (packageName.isEmpty() || packageName.equals(settingsPackage))) {
                handler.postDelayed(new TimedAction(this, packageName.isEmpty() ? -1 : event.getWindowId(), now, 1),
                        INTERACTION_CONFIRM_DELAY_MILLIS);
            }
            return;
        }
        if (packageName.isEmpty()) return;
        if (packageName.equals(getPackageName())) return;
        boolean contentChanged = type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The system UI (shade, volume panel) is no foreground app.
            if (!"com.android.systemui".equals(packageName) && !"android".equals(packageName)) {
                lastForegroundPackage = packageName;
                lastForegroundTime = now;
                GuardEngine engine = ((GuardApp) getApplicationContext()).engine;
                if (engine != null) engine.foregroundPackage = packageName;
                SignatureMonitor.requestCheck(this, packageName);
            }
            EmergencyPrompt.scheduleOverlayRaise(this);
        } else if (contentChanged) {
            if (packageName.equals(lastContentPackage) && now - lastContentEventAt < CONTENT_EVENT_INTERVAL_MILLIS) return;
            lastContentPackage = packageName;
            lastContentEventAt = now;
        } else {
            return;
        }
        Handler handler = promptHandler;
        if (handler != null) handler.post(new ServiceTask(this, packageName, event.getWindowId(), contentChanged));
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_MUTE)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            lastVolumeKeyTime = SystemClock.elapsedRealtime();
        }
        // Keys are only observed, never consumed.
        return false;
    }

    /** A window of packageName is on screen: the one with windowId, or any when windowId is negative. */
    public boolean isWindowShowing(int windowId, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        for (AccessibilityWindowInfo window : windowList()) {
            if (windowId >= 0 && window.getId() != windowId) continue;
            if (packageName.equals(packageOf(window))) return true;
        }
        return false;
    }

    /** The active window (the one the user interacts with) belongs to packageName. */
    public boolean hasActiveWindowOf(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        for (AccessibilityWindowInfo window : windowList()) {
            if (window.isActive() && packageName.equals(packageOf(window))) return true;
        }
        return false;
    }

    /**
     * The app in front: the active (else focused) application window that is not this app's, or
     * the last foreground package when the window list has none.
     */
    public String foregroundPackage() {
        String focused = null;
        for (AccessibilityWindowInfo window : windowList()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            String packageName = packageOf(window);
            if (packageName == null || packageName.equals(getPackageName())) continue;
            if (window.isActive()) return packageName;
            if (focused == null && window.isFocused()) focused = packageName;
        }
        if (focused != null) return focused;
        String last = lastForegroundPackage;
        return last.isEmpty() ? null : last;
    }

    private List<AccessibilityWindowInfo> windowList() {
        try {
            List<AccessibilityWindowInfo> windows = getWindows();
            return windows == null ? Collections.emptyList() : windows;
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static String packageOf(AccessibilityWindowInfo window) {
        AccessibilityNodeInfo root = window.getRoot();
        if (root == null) return null;
        try {
            return root.getPackageName() == null ? null : root.getPackageName().toString();
        } finally {
            root.recycle();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (connectedService == this) connectedService = null;
        AppLog.log("WARN", "accessibility", "无障碍服务已断开");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (connectedService == this) connectedService = null;
        if (instance == this) instance = null;
        Handler handler = promptHandler;
        promptHandler = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (promptThread != null) promptThread.quitSafely();
        super.onDestroy();
    }
}
