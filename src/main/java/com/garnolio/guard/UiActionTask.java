/*
 * Runs one of four UI jobs chosen by mode, reusing target, extra, value and callback for each
 * job's own arguments. Mode 0 builds a color picker dialog with a text field and four channel
 * sliders that share one channels array. Mode 1 scans the accessibility windows layered above the
 * emergency prompt and reports a PromptLayerSnapshot. Mode 2 shows a theme choice dialog, and any
 * other mode, such as the 3 set by the page constructor, restores a saved scroll offset.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

public final class UiActionTask implements Runnable {
    public final int mode;
    /**
     * Cast per mode: AppearanceProfileUi in mode 0, EmergencyAccessibilityService in mode 1,
     * NativeHomeUi otherwise.
     */
    public final Object target;
    /**
     * Initial color in mode 0, window id in mode 1, selected index in mode 2, scroll offset
     * otherwise.
     */
    public final int value;
    /**
     * Dialog title, prompt bounds Rect, theme names array or page name, by mode.
     */
    public final Object extra;
    /**
     * Color consumer, snapshot consumer, SharedPreferences or request key, by mode.
     */
    public final Object callback;

    /**
     * The page goes into extra and the message into callback, which the default mode reads as the
     * request key.
     */
    public UiActionTask(NativeHomeUi owner, String page, String message, int offset) {
        this.mode = 3;
        this.target = owner;
        this.extra = page;
        this.callback = message;
        this.value = offset;
    }

    public UiActionTask(Object target, Serializable extra, int value, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.value = value;
        this.callback = callback;
    }

    public UiActionTask(EmergencyAccessibilityService service, int windowId, Rect promptBounds, PromptSnapshotConsumer callback) {
        this.mode = 1;
        this.target = service;
        this.value = windowId;
        this.extra = promptBounds;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AppearanceProfileUi owner = (AppearanceProfileUi) target;
                String title = (String) extra;
                // Holds alpha, red, green and blue in that order, each 0 to 255; for example
                // 0x80FF0000 gives 128, 255, 0, 0.
                int[] channels = new int[4];
                int initialColor = value;
                Consumer<AppearanceProfile> callback = (Consumer<AppearanceProfile>) this.callback;
                // The same handler, wrapping the caller's consumer, is given to every slider
                // callback and to the text sync.
                AppSelectionHandler handler = new AppSelectionHandler(owner, 1, callback);
                LinearLayout page = owner.createColumn();
                page.setPadding(owner.dp(20), owner.dp(8), owner.dp(20), 0);
                View preview = new View(owner.context);
                preview.setBackgroundColor(initialColor);
                page.addView(preview, new LinearLayout.LayoutParams(-1, owner.dp(40)));
                // The field starts with formatColor of the initial color, so it matches the
                // preview and the channels.
                EditText field = owner.createEditText("#AARRGGBB", 9, AppearanceProfile.formatColor(initialColor));
                page.addView(field);
                channels[0] = Color.alpha(initialColor);
                channels[1] = Color.red(initialColor);
                channels[2] = Color.green(initialColor);
                channels[3] = Color.blue(initialColor);
                final Slider[] controls = new Slider[4];
                // Guards against feedback loops between the text field and the sliders.
                final boolean[] updating = {false};
                String[] names = {"\u900f\u660e\u901a\u9053", "\u7ea2", "\u7eff", "\u84dd"};
                for (int i = 0; i < 4; i++) {
                    final int channel = i;
                    // Each slider starts at its channel's value and gets its own
                    // ColorChannelCallback over the shared channels, updating flag, field and
                    // preview.
                    controls[i] = owner.createSlider(page, names[i], channels[i], 255, 1, "", new ColorChannelCallback(channels, channel, updating, field, preview, handler));
                }
                // sync shares updating, channels and controls with the slider callbacks, so text
                // edits and slider moves act on the same state.
                UiCallbackConsumer sync = new UiCallbackConsumer(updating, preview, field, channels, controls, handler, 0);
                field.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable editable) {
                        // Every edit hands the whole field text to sync, not just the changed
                        // part.
                        sync.accept(editable.toString());
                    }
                });
                MaterialAlertDialogBuilder dialog = owner.newDialogBuilder();
                dialog.setTitle(title);
                dialog.setView(page);
                // The positive button has no listener, so it only closes the dialog.
                dialog.setPositiveButton("完成", null);
                dialog.show();
                return;
            }
            case 1: {
                EmergencyAccessibilityService service = (EmergencyAccessibilityService) target;
                int windowId = value;
                Rect promptBounds = (Rect) extra;
                PromptSnapshotConsumer callback = (PromptSnapshotConsumer) this.callback;
                // checkedAt is taken up front and again right after getWindows, so when the scan
                // gets that far the snapshot's time is when the window list was read.
                long checkedAt = SystemClock.elapsedRealtime();
                LinkedHashSet<String> knownProtected = new LinkedHashSet<>();
                // Stays -1 when no window above the prompt is chosen.
                int topWindowId = -1;
                boolean promptVisible = false;
                try {
                    // Only the live service instance scans; a stale service reports an empty set
                    // with the prompt not visible.
                    if (EmergencyAccessibilityService.instance == service) {
                        List<AccessibilityWindowInfo> windows = service.getWindows();
                        checkedAt = SystemClock.elapsedRealtime();
                        // A null list or more than 256 windows skips the scan, also reporting the
                        // prompt as not visible.
                        if (windows != null && windows.size() <= 256) {
                            boolean foundPrompt = false;
                            int promptLayer = Integer.MAX_VALUE;
                            for (AccessibilityWindowInfo window : windows) {
                                if (window.getId() == windowId) {
                                    promptLayer = window.getLayer();
                                    foundPrompt = true;
                                    break;
                                }
                            }
                            // If windowId is not in the list, promptVisible stays false and
                            // nothing else is inspected.
                            if (foundPrompt) {
                                promptVisible = true;
                                int topLayer = Integer.MIN_VALUE;
                                // Inspect every window layered above the prompt that overlaps its bounds.
                                for (AccessibilityWindowInfo window : windows) {
                                    // Only layers strictly above the prompt count; a window on the
                                    // same layer is skipped.
                                    if (window.getLayer() <= promptLayer) {
                                        continue;
                                    }
                                    Rect windowBounds = new Rect();
                                    window.getBoundsInScreen(windowBounds);
                                    // A window that doesn't intersect the prompt bounds can't
                                    // cover it, so it is ignored.
                                    if (!Rect.intersects(promptBounds, windowBounds)) {
                                        continue;
                                    }
                                    AccessibilityNodeInfo root = window.getRoot();
                                    // A higher overlapping window whose content can't be read
                                    // marks the prompt as not visible.
                                    if (root == null) {
                                        promptVisible = false;
                                        // An accessibility overlay without readable content still counts as the top window.
                                        if (window.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY && window.getLayer() > topLayer) {
                                            topLayer = window.getLayer();
                                            topWindowId = window.getId();
                                        }
                                        continue;
                                    }
                                    String topPackage;
                                    try {
                                        topPackage = root.getPackageName() == null ? "" : root.getPackageName().toString();
                                    } finally {
                                        // The root node is recycled in finally, even if reading
                                        // the package name throws.
                                        root.recycle();
                                    }
                                    // A null package name becomes an empty string, and an invalid
                                    // name hides the prompt.
                                    if (!CommandPolicy.isValidPackageName(topPackage)) {
                                        promptVisible = false;
                                        continue;
                                    }
                                    ApplicationInfo application;
                                    try {
                                        application = service.getPackageManager().getApplicationInfo(topPackage, 512);
                                    } catch (Exception appLookupFailure) {
                                        promptVisible = false;
                                        continue;
                                    }
                                    // Compares the uids divided by 100000; for example 10123 and
                                    // 10456 both give 0 and pass, while 1010123 gives 10 and hides
                                    // the prompt.
                                    if (application.uid / 100000 != android.os.Process.myUid() / 100000) {
                                        promptVisible = false;
                                        continue;
                                    }
                                    // This app and apps with any bit of mask 129 set leave
                                    // promptVisible unchanged and aren't recorded; any other app
                                    // is added to knownProtected and, if its layer is the highest
                                    // so far, becomes topWindowId, while promptVisible stays as it
                                    // was.
                                    if (!topPackage.equals(service.getPackageName()) && (application.flags & 129) == 0) {
                                        knownProtected.add(topPackage);
                                        if (window.getLayer() > topLayer) {
                                            topLayer = window.getLayer();
                                            topWindowId = window.getId();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception | LinkageError scanFailure) {
                    // An Exception or LinkageError during the scan reports the prompt as not
                    // visible, keeping whatever was collected so far.
                    promptVisible = false;
                } catch (Throwable fatal) {
                    // Other throwables still deliver a snapshot of what was gathered before being
                    // rethrown, so the callback runs on every exit.
                    callback.accept(new EmergencyAccessibilityService.PromptLayerSnapshot(promptVisible, knownProtected, topWindowId, checkedAt));
                    throw fatal;
                }
                callback.accept(new EmergencyAccessibilityService.PromptLayerSnapshot(promptVisible, knownProtected, topWindowId, checkedAt));
                return;
            }
            case 2: {
                NativeHomeUi owner = (NativeHomeUi) target;
                String[] names = (String[]) extra;
                int currentIndex = value;
                SharedPreferences appearance = (SharedPreferences) this.callback;
                MaterialAlertDialogBuilder dialog = owner.createDialogBuilder().setTitle("Droket 配色");
                // Choosing an item goes to a HomeThemeDialogListener of kind 0 with the appearance
                // preferences; currentIndex preselects the current entry.
                dialog.setSingleChoiceItems(names, currentIndex, new HomeThemeDialogListener(owner, appearance, 0));
                dialog.setNegativeButton("取消", null);
                dialog.show();
                return;
            }
            default: {
                NativeHomeUi owner = (NativeHomeUi) target;
                String page = (String) extra;
                String requestKey = (String) this.callback;
                int offset = value;
                ScrollView viewport = owner.scrollView;
                // Restore the scroll only if the same page and request are still shown.
                if ((page.equals(owner.currentPage)) && requestKey.equals(owner.currentRequestKey)) {
                    viewport.scrollTo(0, offset);
                    // The offset actually reached is remembered, not the requested one; for
                    // example, asking for 900 on content that scrolls only to 600 stores 600.
                    owner.rememberScroll(viewport.getScrollY());
                }
                return;
            }
        }
    }
}
