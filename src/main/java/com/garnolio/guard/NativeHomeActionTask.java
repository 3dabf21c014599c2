/*
 * Maps an integer action code to one home-screen operation on the shared NativeHomeUi: most codes
 * either send a named request with an empty JSON body and no callback, or open a section by name,
 * and several codes map to the same operation. Codes 5, 6 and 8 build Material dialogs whose
 * listeners receive the ui and the values read here. Code 18 hands a new task of this class with
 * code 29 to the Shizuku client chooser, so when that task runs it enters the default branch,
 * which starts Shizuku authorization.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

/** Runs one of the home screen's UI actions, selected by {@code action}. */
public final class NativeHomeActionTask implements Runnable {
    public final NativeHomeUi ui;
    public final int action;

    public NativeHomeActionTask(NativeHomeUi ui, int action) {
        this.ui = ui;
        this.action = action;
    }

    public final void run() {
        switch (action) {
            case 0:
                ui.sendRequest("exportListsFile", new JSONObject(), null);
                break;
            case 1:
                ui.openSection("home");
                break;
            case 2:
                ui.openSection("builtin-settings");
                break;
            case 3:
                ui.openSection("builtin-shortcuts");
                break;
            case 4:
                ui.openSection("builtin-apps");
                break;
            case 5: {
                NativeHomeUi ui = this.ui;
                // A missing fullProtection key counts as true.
                boolean isFullProtection = ui.getSectionConfig("settings").optBoolean("fullProtection", true);
                int checkedItem = isFullProtection ? 1 : 0;
                
                MaterialAlertDialogBuilder builder = ui.createDialogBuilder()
                        .setTitle("\u9632\u62a4\u8303\u56f4");
                String[] items = new String[]{"\u5168\u9762\u9632\u62a4", "\u6307\u5b9a\u5e94\u7528"};
                // Example: fullProtection true gives checkedItem 1, and 1 ^ 1 = 0 preselects the
                // first item; false gives 0 ^ 1 = 1, the second item.
                builder.setSingleChoiceItems(items, checkedItem ^ 1, new SettingsDialogClickListener(ui, 3));
                builder.setNegativeButton("\u53d6\u6d88", null);
                builder.show();
                break;
            }
            case 6: {
                NativeHomeUi ui = this.ui;
                Activity activity = ui.activity;
                // The shake toggle consumer and the show listener both receive this settings
                // object, so choices made in the dialog gather in one place.
                JSONObject settings = NativeHomeUi.copyJson(ui.getSectionConfig("settings"));

                JSONArray triggers = settings.optJSONArray("triggers");
                // Trigger membership is tested by substring on the array's JSON text; for example
                // ["shake"] checks only the shake box, and a missing array yields an empty string
                // so every box starts unchecked.
                String triggersText = triggers == null ? "" : triggers.toString();

                LinearLayout content = ui.createColumn();
                content.setPadding(ui.dp(24), ui.dp(18), ui.dp(24), ui.dp(8));

                TextView title = ui.createTextView(28, "\u4ecb\u5165\u89e6\u53d1\u4e8b\u4ef6", true);
                title.setTextColor(ui.textColor);
                content.addView(title);
                ui.addSpacer(content, 18);

                content.addView(ui.createTitleView("\u89e6\u53d1\u6309\u952e\uff08\u53ef\u591a\u9009\uff09"));
                ui.addSpacer(content, 2);

                MaterialCheckBox volumeUp = ui.addCheckboxRow(content, "\u97f3\u91cf\u52a0", null, triggersText.contains("volume_up_repeat"));
                MaterialCheckBox volumeDown = ui.addCheckboxRow(content, "\u97f3\u91cf\u51cf", null, triggersText.contains("volume_down_repeat"));
                MaterialCheckBox volumeAny = ui.addCheckboxRow(content, "\u4efb\u610f\u97f3\u91cf", "\u5305\u542b\u97f3\u91cf\u52a0\u4e0e\u97f3\u91cf\u51cf", triggersText.contains("volume_any_repeat"));
                MaterialCheckBox shake = ui.addCheckboxRow(content, "\u6447\u6643\u89e6\u53d1", null, triggersText.contains("shake"));
                ui.addDivider(content);

                content.addView(ui.createTitleView("\u70b9\u51fb\u6b21\u6570\uff08\u4ec5\u5bf9\u97f3\u91cf\u952e\u751f\u6548\uff09"));

                LinearLayout triggerCountRow = ui.createRow();
                // Gravity 16 centres the row's children vertically.
                triggerCountRow.setGravity(16);

                Slider volumeCountSlider = new Slider(activity);
                volumeCountSlider.setValueFrom(3.0f);
                volumeCountSlider.setValueTo(5.0f);
                volumeCountSlider.setStepSize(1.0f);
                // The stored triggerCount is clamped into the slider's 3 to 5 range, because a
                // Material Slider rejects a value outside valueFrom..valueTo: a missing value
                // gives 3, 7 gives 5 and 1 gives 3.
                volumeCountSlider.setValue(Math.max(3, Math.min(5, settings.optInt("triggerCount", 3))));
                volumeCountSlider.setContentDescription("\u97f3\u91cf\u89e6\u53d1\u6b21\u6570");

                // Zero width with weight 1 lets the slider take all row width left after the fixed
                // 34dp value label.
                triggerCountRow.addView(volumeCountSlider, new LinearLayout.LayoutParams(
                                0,
                                ui.dp(54),
                                1.0f
                        ));

                // The label starts from the clamped slider value, not the raw setting.
                TextView triggerCountValue = ui.createTextView(18, String.valueOf((int) volumeCountSlider.getValue()), true);
                triggerCountValue.setTextColor(ui.textColor);
                triggerCountValue.setGravity(17);

                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ui.dp(34), ui.dp(54));
                valueParams.leftMargin = ui.dp(8);
                triggerCountRow.addView(triggerCountValue, valueParams);
                content.addView(triggerCountRow);

                volumeCountSlider.addOnChangeListener(new ValueLabelUpdater(triggerCountValue, 0));
                ui.addDivider(content);

                content.addView(ui.createTitleView("\u6447\u6643\u529b\u5ea6"));

                String[] shakeKeys = new String[]{"low", "normal", "high"};
                // A missing shakeSensitivity falls back to "high"; labels and keys are paired by
                // index, so both arrays must stay in the same order.
                String currentShakeSensitivity = settings.optString("shakeSensitivity", "high");
                String[] shakeLabels = new String[]{"\u654f\u611f", "\u5e38\u89c4", "\u7528\u529b"};

                ui.addToggleGroup(content, shakeLabels, shakeKeys, currentShakeSensitivity, new OperationResultConsumer(ui, settings, 4));

                ScrollView scrollView = new ScrollView(activity);
                scrollView.setFillViewport(true);
                scrollView.setClipToPadding(false);
                scrollView.addView(content);

                MaterialAlertDialogBuilder dialogBuilder = ui.createDialogBuilder();
                dialogBuilder.setView(scrollView);
                dialogBuilder.setNegativeButton("\u53d6\u6d88", null);
                // The save handler is attached once the dialog is shown.
                dialogBuilder.setPositiveButton("\u4fdd\u5b58", null);
                // create() rather than show(), so the show listener is in place before the dialog
                // first appears.
                AlertDialog dialog = dialogBuilder.create();
                dialog.setOnShowListener(new DialogShowListener2(volumeUp, volumeDown, volumeAny, shake, ui, dialog, settings, volumeCountSlider));

                dialog.show();
                break;
            }
            case 7:
                ui.openSection("recovery");
                break;
            case 8: {
                NativeHomeUi ui = this.ui;
                // optString returns an empty string for a missing key, so an absent identity or
                // signature value leaves an empty line; the same text is both shown and handed to
                // the copy handler.
                String copiedText = ui.getSectionConfig("installationIdentity").optString("appName")
                        + "\n"
                        + ui.activity.getPackageName()
                        + "\n"
                        + ui.getSectionConfig("signature").optString("fingerprint")
                        + "\n"
                        + ui.getSectionConfig("signature").optString("message");
                
                MaterialAlertDialogBuilder builder = ui.createDialogBuilder()
                        .setTitle("\u5b89\u88c5\u6807\u8bc6");
                builder.setMessage(copiedText);
                builder.setNegativeButton("\u5173\u95ed", null);
                builder.setPositiveButton("\u590d\u5236", new DialogClickHandler2(ui, copiedText, 2));
                builder.show();
                break;
            }
            case 9:
                ui.addDonationSection();
                break;
            case 10:
                ui.sendRequest("group", new JSONObject(), null);
                break;
            case 11:
                ui.openSection("automatic");
                break;
            case 12:
                ui.openSection("whitelist");
                break;
            case 13:
                ui.sendRequest("reviewKnownThreat", new JSONObject(), null);
                break;
            case 14:
                // Ignored while an action is busy; otherwise flips selection mode and clears
                // pending keys so no selection carries across modes, then refreshes.
                if (!ui.actionBusy) {
                    ui.selectionMode = !ui.selectionMode;
                    ui.pendingKeys.clear();
                    ui.autoRefresh = true;
                    ui.refreshContent();
                }
                break;
            case 15:
                ui.openSection("builtin-shortcut-help");
                break;
            case 16:
                ui.openSection("builtin");
                break;
            case 17:
                ui.showNextPendingPrompt();
                break;
            case 18:
                ShizukuManagerChooser.showClientChooser(ui.activity, new NativeHomeActionTask(ui, 29));
                break;
            case 19:
                ui.sendRequest("accessibilitySettings", new JSONObject(), null);
                break;
            case 20:
                ui.openSection("builtin");
                break;
            case 21:
                ui.sendRequest("group", new JSONObject(), null);
                break;
            case 22:
                ui.sendRequest("website", new JSONObject(), null);
                break;
            case 23:
                ui.openSection("automatic");
                break;
            case 24:
                ui.openSection("builtin-shortcuts");
                break;
            case 25:
                ui.openSection("builtin-activation");
                break;
            case 26:
                ui.sendRequest("notifications", new JSONObject(), null);
                break;
            case 27:
                // API 30 is Android 11. Checks run in order: version first, then notification
                // authorization (a missing flag counts as not authorized and sends the
                // notifications request), and only then the wireless ADB start.
                if (Build.VERSION.SDK_INT < 30) {
                    ui.showNotice("\u65e0\u7ebf\u8c03\u8bd5\u9700\u8981 Android 11 \u6216\u66f4\u9ad8\u7248\u672c\uff0c\u8bf7\u9009\u62e9\u6709\u7ebf\u3001Shizuku \u6216 Root");
                } else if (!ui.settings.optBoolean("notificationAuthorized")) {
                    ui.sendRequest("notifications", new JSONObject(), null);
                } else {
                    ui.startBuiltinAuthorization("adb_wireless");
                }
                break;
            case 28:
                ui.startBuiltinAuthorization("adb_usb");
                break;
            case 29:
            default: {
                NativeHomeUi ui = this.ui;
                // Each attempt takes a new number from the counter, and PrivilegeCheckTask
                // receives it.
                int requestId = ++ui.requestId;
                
                // The Shizuku selection and authorizing state are set and the screen refreshed
                // before the settings write is queued.
                ui.authorizationSelection = "shizuku";
                ui.authorizing = true;
                ui.autoRefresh = true;
                ui.refreshContent();
                
                // allowRoot is written as false, and PrivilegeCheckTask mode 0 is passed along
                // with that write.
                JSONObject json = NativeHomeUi.jsonOf("allowRoot", Boolean.FALSE);
                ui.queueSettingsWrite(json, new PrivilegeCheckTask(ui, requestId, 0));
                break;
            }
        }
    }
}
