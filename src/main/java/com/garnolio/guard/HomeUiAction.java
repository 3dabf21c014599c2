/*
 * Runs one home-screen action chosen by actionId against the shared NativeHomeUi. Most actions are
 * one step: send a named request with an empty JSON body, open a section, set the busy state, or
 * redraw. Some build UI: the scan bottom sheet, the appearance sheet, a two-switch settings dialog
 * and the guard-phrase dialog. Instances are passed around as callbacks; case 0 hands a new action
 * 8 to the client chooser. Any id outside 0 to 28 falls to the default, which exports logs.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.garnolio.astra.hardened.R;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

public final class HomeUiAction implements Runnable {
    /**
     * Picks the branch in run(). Several ids share a result: 13, 18 and 19 each open "builtin"; 6
     * and 23 send "notifications"; 7 and 24 send "batterySettings".
     */
    public final int actionId;
    public final NativeHomeUi ui;

    public HomeUiAction(NativeHomeUi nativeHomeUi, int i) {
        this.actionId = i;
        this.ui = nativeHomeUi;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0:
                NativeHomeUi nativeHomeUi = this.ui;
                // The chooser gets action 8 as its callback. Action 8 sets the appearanceJson
                // field and starts the built-in Shizuku authorization.
                ShizukuManagerChooser.showClientChooser(nativeHomeUi.activity, new HomeUiAction(nativeHomeUi, 8));
                return;
            case 1:
                NativeHomeUi nativeHomeUi2 = this.ui;
                // Sends a stop only while pendingReload is set and no stop is in flight.
                // stoppingTrendScan is set before the send, so repeated taps send one request
                // until something else clears it. HomeUiCallback 10 receives the reply.
                if (nativeHomeUi2.pendingReload && !nativeHomeUi2.stoppingTrendScan) {
                    nativeHomeUi2.stoppingTrendScan = true;
                    nativeHomeUi2.requests.send("trendScanStop", new JSONObject(), new HomeUiCallback(nativeHomeUi2, 10));
                    return;
                }
                return;
            case 2:
                this.ui.openSection("builtin-about");
                return;
            case 3:
                NativeHomeUi nativeHomeUi3 = this.ui;
                nativeHomeUi3.sendRequest("importAdbShortcuts", new JSONObject(), null);
                return;
            case 4:
                this.ui.pruneShortcutIds();
                return;
            case 5:
                NativeHomeUi nativeHomeUi4 = this.ui;
                nativeHomeUi4.sendRequest("accessibilitySettings", new JSONObject(), null);
                return;
            case 6:
                NativeHomeUi nativeHomeUi5 = this.ui;
                nativeHomeUi5.sendRequest("notifications", new JSONObject(), null);
                return;
            case 7:
                NativeHomeUi nativeHomeUi6 = this.ui;
                nativeHomeUi6.sendRequest("batterySettings", new JSONObject(), null);
                return;
            case 8:
                NativeHomeUi nativeHomeUi7 = this.ui;
                nativeHomeUi7.appearanceJson = "shizuku";
                nativeHomeUi7.startBuiltinAuthorization("shizuku");
                return;
            case 9:
                NativeHomeUi nativeHomeUi8 = this.ui;
                nativeHomeUi8.sendRequest("exportStyle", new JSONObject(), null);
                return;
            case 10:
                NativeHomeUi nativeHomeUi9 = this.ui;
                nativeHomeUi9.sendRequest("importStyle", new JSONObject(), null);
                return;
            case 11:
                // Cases 11 and 12 are a pair: one clears the busy state and the other sets it.
                this.ui.setBusy(false);
                return;
            case 12:
                this.ui.setBusy(true);
                return;
            case 13:
                this.ui.openSection("builtin");
                return;
            case 14:
                NativeHomeUi nativeHomeUi10 = this.ui;
                nativeHomeUi10.sendRequest("authorizeOverlay", new JSONObject(), null);
                return;
            case 15:
                NativeHomeUi nativeHomeUi11 = this.ui;
                nativeHomeUi11.sendRequest("wallpaperImage", new JSONObject(), null);
                return;
            case 16:
                NativeHomeUi nativeHomeUi12 = this.ui;
                Activity activity = nativeHomeUi12.activity;
                Runnable runnable = nativeHomeUi12.refreshRunnable;
                Handler handler = nativeHomeUi12.mainHandler;
                Dialog dialog = nativeHomeUi12.activeDialog;
                // A sheet is built only when no dialog is stored or the stored one is no longer
                // showing, so a tap while any tracked dialog is open does nothing.
                if (dialog == null || !dialog.isShowing()) {
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
                    bottomSheetDialog.setCancelable(true);
                    bottomSheetDialog.setCanceledOnTouchOutside(true);
                    bottomSheetDialog.getBehavior().setSkipCollapsed(true);
                    bottomSheetDialog.setOnShowListener(new BottomSheetShowListener(bottomSheetDialog));
                    // Stored before show(), so the showing check above sees this sheet on the next
                    // run.
                    nativeHomeUi12.activeDialog = bottomSheetDialog;
                    // With pendingReload set, the sheet shows the scan panel. Otherwise it offers
                    // the three scan choices and a cancel row.
                    if (nativeHomeUi12.pendingReload) {
                        nativeHomeUi12.buildScanPanel(bottomSheetDialog);
                    } else {
                        LinearLayout linearLayoutCreateAntivirusHeader = nativeHomeUi12.createAntivirusHeader();
                        AntivirusScanIconView antivirusScanIconView = new AntivirusScanIconView(activity, null);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(nativeHomeUi12.dp(36), nativeHomeUi12.dp(36));
                        // 8388613 is Gravity.END, so the 36 dp scan icon sits at the trailing edge
                        // of the header.
                        layoutParams.gravity = 8388613;
                        linearLayoutCreateAntivirusHeader.addView(antivirusScanIconView, layoutParams);
                        // The three rows share the sheet and differ only in the DialogActionTask
                        // index: 0, 1 or 2.
                        nativeHomeUi12.addActionRow(linearLayoutCreateAntivirusHeader, R.drawable.ic_apps, "软件扫描", "扫描已安装的应用", new DialogActionTask(nativeHomeUi12, bottomSheetDialog, 0));
                        nativeHomeUi12.addActionRow(linearLayoutCreateAntivirusHeader, R.drawable.ic_shield, "完全扫描", "扫描设备上的所有 APK 文件", new DialogActionTask(nativeHomeUi12, bottomSheetDialog, 1));
                        nativeHomeUi12.addActionRow(linearLayoutCreateAntivirusHeader, R.drawable.ic_app_picker, "指定扫描", "扫描指定 APK 或文件夹", new DialogActionTask(nativeHomeUi12, bottomSheetDialog, 2));
                        nativeHomeUi12.addSpacer(linearLayoutCreateAntivirusHeader, 20);
                        TextView textViewCreateTextView = nativeHomeUi12.createTextView(16, "取消", true);
                        textViewCreateTextView.setTextColor(nativeHomeUi12.navigationColor);
                        // 17 is Gravity.CENTER, which centers the cancel text in its row.
                        textViewCreateTextView.setGravity(17);
                        textViewCreateTextView.setPadding(0, nativeHomeUi12.dp(16), 0, nativeHomeUi12.dp(16));
                        // The cancel row's listener gets the sheet it belongs to.
                        textViewCreateTextView.setOnClickListener(new RowClickListener(2, bottomSheetDialog));
                        linearLayoutCreateAntivirusHeader.addView(textViewCreateTextView);
                        nativeHomeUi12.setContentWithBorder(bottomSheetDialog, linearLayoutCreateAntivirusHeader, false);
                    }
                    bottomSheetDialog.show();
                    if (nativeHomeUi12.pendingReload) {
                        // Removing before posting leaves at most one queued copy of the refresh
                        // runnable, however many times the sheet is opened.
                        handler.removeCallbacks(runnable);
                        handler.post(runnable);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                NativeHomeUi nativeHomeUi13 = this.ui;
                // Toggles pendingRefresh, so two runs restore it. autoRefresh is forced on each
                // time before the redraw.
                nativeHomeUi13.pendingRefresh = !nativeHomeUi13.pendingRefresh;
                nativeHomeUi13.autoRefresh = true;
                nativeHomeUi13.refreshContent();
                return;
            case 18:
                this.ui.openSection("builtin");
                return;
            case 19:
                this.ui.openSection("builtin");
                return;
            case 20:
                NativeHomeUi nativeHomeUi14 = this.ui;
                Context context = nativeHomeUi14.activity;
                // Mode 0 is Context.MODE_PRIVATE. Every preference read below comes from the "ui"
                // file.
                SharedPreferences sharedPreferences = context.getSharedPreferences("ui", 0);
                BottomSheetDialog bottomSheetDialog2 = new BottomSheetDialog(context);
                LinearLayout linearLayout = nativeHomeUi14.createCardLayout();
                linearLayout.setPadding(nativeHomeUi14.dp(24), nativeHomeUi14.dp(14), nativeHomeUi14.dp(24), nativeHomeUi14.dp(28));
                View view = new View(context);
                // Chooses the drag-handle color by darkMode.
                view.setBackground(nativeHomeUi14.createCardBackground(nativeHomeUi14.darkMode ? -9145228 : -4473925, 2));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(nativeHomeUi14.dp(32), nativeHomeUi14.dp(4));
                // Gravity 1 is CENTER_HORIZONTAL, which centers the 32 by 4 dp handle, with an 18
                // dp gap below it.
                layoutParams2.gravity = 1;
                layoutParams2.bottomMargin = nativeHomeUi14.dp(18);
                linearLayout.addView(view, layoutParams2);
                linearLayout.addView(nativeHomeUi14.createTextView(22, "外观", true));
                nativeHomeUi14.addSpacer(linearLayout, 8);
                // getComponentEnabledSetting returns 1 (COMPONENT_ENABLED_STATE_ENABLED) only when
                // the component was explicitly enabled. The default state, 0, shows the
                // default-icon label even if the manifest enables the alias.
                nativeHomeUi14.addMenuRow(linearLayout, "桌面图标", context.getPackageManager().getComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.garnolio.guard.LauncherPicture")) == 1 ? "图片图标" : "默认图标", new DialogActionTask(nativeHomeUi14, bottomSheetDialog2, 3));
                nativeHomeUi14.addMenuRow(linearLayout, "外观市场", "8 种风格 · " + nativeHomeUi14.getPresetTitle(sharedPreferences.getString("appearancePreset", "original")), new DialogActionTask(nativeHomeUi14, bottomSheetDialog2, 5));
                nativeHomeUi14.addMenuRow(linearLayout, "界面风格", nativeHomeUi14.droketTheme == null ? "背景亮度、液态玻璃与表面透明度" : "温柔圆润的固定风格", new DialogActionTask(nativeHomeUi14, bottomSheetDialog2, 6));
                String string = sharedPreferences.getString("theme", "system");
                // Any stored theme value other than "dark" or "light", including the default
                // "system", shows the follow-system label.
                nativeHomeUi14.addMenuRow(linearLayout, "主题模式", "dark".equals(string) ? "暗色" : "light".equals(string) ? "明亮" : "跟随系统", new ActionRunnable(nativeHomeUi14, bottomSheetDialog2, sharedPreferences, 18));
                nativeHomeUi14.addMenuRow(linearLayout, "应用背景", sharedPreferences.getString("backgroundUri", "").isEmpty() ? "默认背景" : "自定义图片", new DialogActionTask(nativeHomeUi14, bottomSheetDialog2, 7));
                nativeHomeUi14.addSwitchRow(linearLayout, "无背景图标导航", null, sharedPreferences.getBoolean("textNavigation", true), new NativeHomeConsumer(nativeHomeUi14, sharedPreferences, 1));
                nativeHomeUi14.addSwitchRow(linearLayout, "灵动岛提示", null, sharedPreferences.getBoolean("native-island", true), new HomeUiCallback(nativeHomeUi14, 1));
                nativeHomeUi14.addSwitchRow(linearLayout, "界面动效", null, sharedPreferences.getBoolean("appearanceMotionEnabled", true), new NativeHomeConsumer(nativeHomeUi14, sharedPreferences, 2));
                nativeHomeUi14.addSwitchRow(linearLayout, "雪花效果", null, sharedPreferences.getBoolean("snowEnabled", true), new NativeHomeConsumer(nativeHomeUi14, sharedPreferences, 3));
                linearLayout.addView(nativeHomeUi14.createTextView(14, "雪花密度", true));
                Slider channelSlider = new Slider(context);
                channelSlider.setValueFrom(0.0f);
                channelSlider.setValueTo(100.0f);
                channelSlider.setStepSize(1.0f);
                // Clamps the stored density into 0 to 100 before setValue, because Slider rejects
                // values outside valueFrom to valueTo. A missing key gives 35 and a stored 140
                // gives 100.
                channelSlider.setValue(Math.max(0, Math.min(100, sharedPreferences.getInt("snowDensity", 35))));
                channelSlider.setContentDescription("雪花密度，越小越稀疏");
                linearLayout.addView(channelSlider);
                ViewGroup viewGroupCreateRow = nativeHomeUi14.createRow();
                // -2 is WRAP_CONTENT. Width 0 with weight 1 lets the left label take all free
                // space and pushes the right label to the end.
                viewGroupCreateRow.addView(nativeHomeUi14.createTextView(12, "稀疏", false), new LinearLayout.LayoutParams(0, -2, 1.0f));
                viewGroupCreateRow.addView(nativeHomeUi14.createTextView(12, "密集", false));
                linearLayout.addView(viewGroupCreateRow);
                // Added after setValue, so setting the initial density does not call the listener.
                channelSlider.addOnChangeListener(new SnowDensitySlider(nativeHomeUi14, sharedPreferences));
                nativeHomeUi14.addSpacer(linearLayout, 10);
                nativeHomeUi14.addMenuRow(linearLayout, "悬浮球图标", !sharedPreferences.getBoolean("bubble-custom-icon", false) ? "流光圆球" : "自定义图片", new DialogActionTask(nativeHomeUi14, bottomSheetDialog2, 4));
                NestedScrollView nestedScrollView = new NestedScrollView(context) {
                    @Override // android.view.View
                    public final boolean onTouchEvent(MotionEvent event) {
                        // Asks every ancestor not to intercept touches, so a drag scrolls this
                        // list instead of moving the sheet.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return super.onTouchEvent(event);
                    }
                };
                // Nested scrolling is off and the sheet is not draggable, so the sheet does not
                // take part in scroll gestures.
                nestedScrollView.setNestedScrollingEnabled(false);
                bottomSheetDialog2.getBehavior().setDraggable(false);
                bottomSheetDialog2.getBehavior().setSkipCollapsed(true);
                nestedScrollView.addView(linearLayout);
                bottomSheetDialog2.setContentView(nestedScrollView);
                // The show listener gets the ui and the sheet with index 0.
                bottomSheetDialog2.setOnShowListener(new BottomSheetShowListener2(nativeHomeUi14, bottomSheetDialog2, 0));
                bottomSheetDialog2.show();
                return;
            case 21:
                NativeHomeUi nativeHomeUi15 = this.ui;
                nativeHomeUi15.sendRequest("testKeys", new JSONObject(), null);
                return;
            case 22:
                this.ui.openSection("recovery");
                return;
            case 23:
                NativeHomeUi nativeHomeUi16 = this.ui;
                nativeHomeUi16.sendRequest("notifications", new JSONObject(), null);
                return;
            case 24:
                NativeHomeUi nativeHomeUi17 = this.ui;
                nativeHomeUi17.sendRequest("batterySettings", new JSONObject(), null);
                return;
            case 25:
                NativeHomeUi nativeHomeUi18 = this.ui;
                nativeHomeUi18.currentPage = "builtin";
                nativeHomeUi18.forceRefresh = true;
                nativeHomeUi18.renderedState = "";
                nativeHomeUi18.refreshContent();
                return;
            case 26:
                NativeHomeUi nativeHomeUi19 = this.ui;
                final Activity activity2 = nativeHomeUi19.activity;
                JSONObject sectionConfig = nativeHomeUi19.getSectionConfig("evmefen");
                // optBoolean gives false for a missing key. keepAlive counts as enabled only when
                // its object exists and its "enabled" flag is true.
                boolean zOptBoolean = sectionConfig.optBoolean("uninstallBlocked");
                JSONObject jSONObjectOptJSONObject = sectionConfig.optJSONObject("keepAlive");
                boolean z = jSONObjectOptJSONObject != null && jSONObjectOptJSONObject.optBoolean("enabled");
                ViewGroup viewGroupCreateCardLayout2 = nativeHomeUi19.createCardLayout();
                MaterialSwitch checkBoxHolder = new MaterialSwitch(activity2);
                // Each switch starts from the value read from the "evmefen" section config.
                checkBoxHolder.setText("\u9632\u5378\u8f7d");
                checkBoxHolder.setChecked(zOptBoolean);
                viewGroupCreateCardLayout2.addView(checkBoxHolder);
                MaterialSwitch checkBoxHolder2 = new MaterialSwitch(activity2);
                checkBoxHolder2.setText("\u4fdd\u6d3b");
                checkBoxHolder2.setChecked(z);
                viewGroupCreateCardLayout2.addView(checkBoxHolder2);
                MaterialAlertDialogBuilder dialogBuilderW = nativeHomeUi19.createDialogBuilder().setTitle("Evmefen 设置");
                dialogBuilderW.setView(viewGroupCreateCardLayout2);
                dialogBuilderW.setNegativeButton("\u53d6\u6d88", null);
                // No click listener is set on either button here. DialogButtonBinder, set as the
                // show listener, receives the dialog and both switches, and an AlertDialog's
                // buttons exist only once it is shown.
                dialogBuilderW.setPositiveButton("\u4fdd\u5b58", null);
                AlertDialog alertDialog2B = dialogBuilderW.create();
                alertDialog2B.setOnShowListener(new DialogButtonBinder(nativeHomeUi19, alertDialog2B, checkBoxHolder, checkBoxHolder2));
                alertDialog2B.show();
                return;
            case 27:
                Activity activity3 = this.ui.activity;
                // Explicit intent from the home activity to MusicActivity.
                activity3.startActivity(new Intent(activity3, MusicActivity.class));
                return;
            case 28:
                NativeHomeUi nativeHomeUi20 = this.ui;
                // Pre-filled with the saved "inputGuardPhrase" from the settings section, or with
                // the built-in default when the key is absent.
                TextView textViewCreateEditField = nativeHomeUi20.createEditField("#*#*开头，*#*#结尾", nativeHomeUi20.getSectionConfig("settings").optString("inputGuardPhrase", "#*#*shohu*#*#"));
                textViewCreateEditField.setSingleLine(true);
                MaterialAlertDialogBuilder dialogBuilderW2 = nativeHomeUi20.createDialogBuilder().setTitle("输入守护短语");
                dialogBuilderW2.setView(textViewCreateEditField);
                dialogBuilderW2.setNegativeButton("\u53d6\u6d88", null);
                // The Save listener gets the edit field with index 3. Cancel has no listener.
                dialogBuilderW2.setPositiveButton("\u4fdd\u5b58", new ProfileDialogClickListener(nativeHomeUi20, 3, textViewCreateEditField));
                dialogBuilderW2.show();
                return;
            default:
                NativeHomeUi nativeHomeUi21 = this.ui;
                nativeHomeUi21.sendRequest("exportLogs", new JSONObject(), null);
                return;
        }
    }
}
