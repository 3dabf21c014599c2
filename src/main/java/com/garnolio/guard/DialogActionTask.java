/*
 * Runs one settings or scan action picked by mode, started from a bottom sheet. Mode 0 starts an
 * installed-app scan and turns the sheet itself into the scan panel. Every other mode first
 * dismisses the sheet. Mode 1 sends a full scan request. Modes 2, 3, 4, 6 and the default open a
 * follow-up dialog, and mode 5 opens the appearance market. The largest branch, mode 6, builds the
 * appearance editor and hands its widgets to AppearanceSaveListener, which reads and stores them
 * only when the user saves.
 */
package com.garnolio.guard;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnolio.astra.hardened.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

public final class DialogActionTask implements Runnable {
    public final NativeHomeUi home;
    public final BottomSheetDialog dialog;
    /**
     * Modes 0 to 6 each have a case; any other value opens the background picker.
     */
    public final int mode;

    public DialogActionTask(NativeHomeUi home, BottomSheetDialog dialog, int mode) {
        this.mode = mode;
        this.home = home;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeHomeUi home = this.home;
                Runnable refreshRunnable = home.refreshRunnable;
                android.os.Handler mainHandler = home.mainHandler;

                // ── 启动扫描 ──
                if (!home.pendingReload) {
                    home.pendingReload = true;
                    // Scan state is reset before the panel is built, so the panel starts from a
                    // running status, an empty package list, no items and no dismissed entries.
                    JSONObject sj = home.scanStatus = NativeHomeUi.jsonOf("state", "running");
                    try {
                        sj.put("activity", "正在读取应用清单");
                    } catch (JSONException ignored) {}
                    home.pendingPackages = new JSONArray();
                    home.hasItems = false;
                    home.dismissedIds.clear();
                    home.dismissedKeys.clear();

                    // Unlike every other mode, the sheet is not dismissed here; it is kept as
                    // scanDialog and filled with the scan panel.
                    home.buildScanPanel(home.scanDialog = this.dialog);

                    // Removing before posting leaves exactly one queued refresh, even if one was
                    // already waiting.
                    mainHandler.removeCallbacks(refreshRunnable);
                    mainHandler.post(refreshRunnable);

                    // The reply to the scan request is handled by HomeUiCallback mode 5.
                    home.requests.send("trendScanInstalled", new JSONObject(), new HomeUiCallback(home, 5));
                }
                return;
            case 1:
                home = this.home;
                this.dialog.dismiss();
                // No callback is passed, so this branch does nothing with the reply.
                home.sendRequest("trendScanAll", new JSONObject(), null);
                return;
            case 2:
                this.dialog.dismiss();
                home = this.home;
                MaterialAlertDialogBuilder builder = home.createDialogBuilder().setTitle("指定扫描");
                builder.setItems(new String[]{"APK 文件", "文件夹"}, new SettingsDialogClickListener(home, 9));
                builder.show();
                return;
            case 3:
                // 桌面图标自定义
                this.dialog.dismiss();
                home = this.home;
                android.content.Context context = home.activity;
                // 判断当前状态
                android.content.ComponentName alt =
                        new android.content.ComponentName(context.getPackageName(),
                                "com.garnolio.guard.LauncherPicture");
                // Only an explicitly enabled alternate launcher component counts as the picture
                // icon; the default or disabled state reads as the default icon.
                boolean picture = context.getPackageManager()
                        .getComponentEnabledSetting(alt)
                        == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

                LinearLayout layout = home.createRow();
                layout.setPadding(home.dp(20), home.dp(16), home.dp(20), home.dp(8));

                // Two columns are built: index 0 is the default icon and index 1 the picture icon,
                // and each radio button's listener receives that index.
                for (int i = 0; i < 2; i++) {
                    boolean isDefault = (i == 0);
                    LinearLayout item = home.createColumn();
                    item.setGravity(Gravity.CENTER);
                    item.setPadding(home.dp(8), 0, home.dp(8), 0);

                    android.widget.ImageView preview = new android.widget.ImageView(context);
                    preview.setImageResource(isDefault
                            ? R.drawable.moonshot_icon
                            : R.drawable.moonshot_alt);
                    preview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                    preview.setContentDescription(isDefault ? "默认图标预览" : "图片图标预览");
                    android.widget.LinearLayout.LayoutParams previewParams =
                            new android.widget.LinearLayout.LayoutParams(home.dp(88), home.dp(88));
                    item.addView(preview, previewParams);
                    home.addSpacer(item, 8);

                    android.widget.RadioButton rb = new android.widget.RadioButton(context);
                    rb.setId(View.generateViewId());
                    rb.setText(isDefault ? "默认图标" : "图片图标");
                    rb.setTextColor(home.textColor);
                    // accentColor 着色单选按钮
                    rb.setButtonTintList(ColorStateList.valueOf(home.accentColor));
                    // Checks the button matching the current state: with picture true, index 0
                    // gives true == false, unchecked, and index 1 gives true == true, checked.
                    rb.setChecked(picture == !isDefault);
                    // The buttons share no RadioGroup; their click listener is given the whole row
                    // and this column's index.
                    rb.setOnClickListener(new BubbleClickListener(layout, i, 2));
                    // Taps on the preview image and on the whole column are forwarded to the radio
                    // button.
                    preview.setOnClickListener(new RadioClickListener(rb, 0));
                    item.setOnClickListener(new RadioClickListener(rb, 1));

                    item.addView(rb);
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    layout.addView(item, lp);
                }

                builder = home.createDialogBuilder().setTitle("桌面图标");
                builder.setMessage("更换后将退出界面，重新打开即可。");
                builder.setView(layout);
                builder.setNegativeButton("取消", null);
                // The apply listener receives the row and the icon state read when this dialog was
                // built.
                builder.setPositiveButton("应用", new DialogClickListener2(home, layout, picture));
                builder.show();
                return;
            case 4:
                // 悬浮球图标自定义
                this.dialog.dismiss();
                home = this.home;
                builder = home.createDialogBuilder().setTitle("悬浮球图标");
                builder.setItems(new String[]{"选择图片并裁剪", "恢复流光圆球"}, new SettingsDialogClickListener(home, 6));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            case 5:
                home = this.home;
                this.dialog.dismiss();
                home.showAppearanceMarket();
                return;
            case 6:
                // 外观配置界面
                this.dialog.dismiss();
                home = this.home;
                context = home.activity;

                // 拦截：Droket 高级风格下显示不可配置提示
                if (home.droketTheme != null) {
                    builder = home.createDialogBuilder().setTitle("Droket 高级风格");
                    builder.setMessage("圆润组件与柔和层次采用固定样式。切换普通风格后可调整玻璃与透明度，也可另存自定义外观。");
                    builder.setPositiveButton("选择风格", new SettingsDialogClickListener(home, 8));
                    builder.setNegativeButton("关闭", null);
                    builder.show();
                    return;
                }
                LinearLayout card = home.createCardLayout();

                // ── 配色方案 ──
                home.addSpacer(card, 4);
                TextView colorTitle = home.createTextView(16, "配色方案", true);
                colorTitle.setTextColor(home.accentColor); // 使用强调色

                card.addView(colorTitle);
                home.addSpacer(card, 8);

                TextView colorPreview = home.createTextView(14, "强调色", true);
                card.addView(colorPreview);

                // 预览色块
                View swatch = new View(context);
                LinearLayout.LayoutParams swatchParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                home.dp(36));
                card.addView(swatch, swatchParams);

                // A single-element array lets the preset listeners, previewUpdater and the save
                // listener share one mutable accent value, starting at the current accent.
                int[] accentHolder = new int[] {home.accentColor};

                // ── 色块选择行 ──
                // 预设色块
                android.widget.LinearLayout swatchRow = home.createRow();
                // 用 holder 持有滑块引用，实现循环依赖
                final Slider[] sliders = new Slider[3];
                // 预览刷新任务，持有 accentHolder/sliders/预览视图
                GuardDispatchTask
                        previewUpdater =
                        new GuardDispatchTask(home,
                                accentHolder,
                                sliders,
                                colorPreview,
                                swatch,
                                4);

                // Preset colors are full-alpha ARGB values.
                int[] presets = new int[] {
                        0xFF2463D4,
                        0xFF258554,
                        0xFFB34A57,
                        0xFFAD7715
                };
                for (int i = 0; i < 4; i++) {
                    int color = presets[i];
                    View ch = new View(context);
                    ch.setBackground(home.createCardBackground(color, 24));
                    LinearLayout.LayoutParams chParams =
                            new LinearLayout.LayoutParams(home.dp(44), home.dp(44));
                    chParams.setMargins(home.dp(4), home.dp(10), home.dp(8), home.dp(12));
                    swatchRow.addView(ch, chParams);
                    // Masking drops the alpha byte, so the label shows six hex digits: 0xFF2463D4
                    // gives #2463D4.
                    ch.setContentDescription(String.format(java.util.Locale.ROOT,
                            "选择颜色 #%06X", 0xFFFFFF & color));
                    ch.setOnClickListener(new ColorPresetClickListener(sliders, color, previewUpdater));
                }
                card.addView(swatchRow);

                // ── RGB 三通道滑块 ──
                String[]
                        channelNames =
                        new String[] {"红", "绿", "蓝"};
                // Initial slider positions are the current accent split into 0 to 255 channels,
                // also shown in each channel's title.
                int[] channelVals = new int[] {
                        android.graphics.Color.red(home.accentColor),
                        android.graphics.Color.green(home.accentColor),
                        android.graphics.Color.blue(home.accentColor)
                };
                for (int i = 0; i < 3; i++) {
                    TextView chTitle =
                            home.createTextView(13, channelNames[i] + "：" + channelVals[i], false);
                    card.addView(chTitle);
                    Slider slider = new Slider(context);
                    slider.setValueFrom(0);
                    slider.setValueTo(255);
                    slider.setStepSize(1);
                    // The value is a whole number from 0 to 255, so it lies in range and on a
                    // step, which Material Slider requires of any value it is given.
                    slider.setValue(channelVals[i]);
                    slider.setContentDescription(channelNames[i] + "色通道");
                    sliders[i] = slider; // 填充类型化数组供闭包引用
                    card.addView(slider);
                    String channelLabel = channelNames[i];
                    slider.addOnChangeListener(new ProgressTextUpdater(chTitle, channelLabel, sliders, previewUpdater, 1));
                }
                // Runs once only after the loop, when every slot of sliders is filled, so the
                // preview matches the starting values before any slider moves.
                previewUpdater.run();

                // 液态玻璃
                home.addSpacer(card, 20);
                View divG = new View(context);
                // Dividers are one pixel high: translucent white in dark mode, translucent black
                // otherwise.
                divG.setBackgroundColor(home.darkMode ? 0x33FFFFFF : 0x22000000);
                card.addView(divG,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                home.addSpacer(card, 20);
                TextView glassTitle = home.createTextView(16, "玻璃效果", true);
                glassTitle.setTextColor(home.accentColor); // 使用强调色

                card.addView(glassTitle);
                home.addSpacer(card, 8);

                MaterialSwitch liquidGlassSwitch = new MaterialSwitch(context);
                liquidGlassSwitch.setText("液态玻璃");
                liquidGlassSwitch.setTextColor(home.textColor);

                // The switch starts from the saved flag, or off if none was saved.
                boolean liquidGlassOn =
                        context.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
                                .getBoolean("liquidGlass", false);
                liquidGlassSwitch.setChecked(liquidGlassOn);
                card.addView(liquidGlassSwitch);
                TextView lgHint = home.createTextView(12, "透镜折射与流动高光，适配明亮和暗色主题", false);
                lgHint.setTextColor(home.secondaryTextColor);
                card.addView(lgHint);

                // 背景模糊
                home.addSpacer(card, 12);
                TextView bgOpTitle = home.createTextView(14, "背景模糊", true);
                card.addView(bgOpTitle);

                Slider bgOpSlider = new Slider(context);
                bgOpSlider.setValueFrom(0);
                bgOpSlider.setValueTo(100);
                bgOpSlider.setStepSize(1);
                int bgOpVal =
                        context.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
                                .getInt("glassOpacity", 0);
                // A missing key gives 0; clamping to 0 to 100 keeps an out-of-range stored value
                // from reaching the slider, which rejects values outside its range.
                bgOpSlider.setValue(Math.max(0, Math.min(100, bgOpVal)));
                bgOpSlider.setContentDescription("背景模糊程度");
                card.addView(bgOpSlider);

                TextView bgOpHint = home.createTextView(12, "仅模糊背景，玻璃保持通透", false);
                card.addView(bgOpHint);

                // 其他效果
                home.addSpacer(card, 20);
                View divG2 = new View(context);
                divG2.setBackgroundColor(home.darkMode ? 0x33FFFFFF : 0x22000000);
                card.addView(divG2,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                home.addSpacer(card, 20);
                TextView otherTitle = home.createTextView(16, "其他效果", true);
                otherTitle.setTextColor(home.accentColor);
                card.addView(otherTitle);
                home.addSpacer(card, 8);

                // 表面透明度
                TextView glassTransparencyTitle = home.createTextView(14, "表面透明度", true);
                card.addView(glassTransparencyTitle);

                Slider glassTransparencySlider = new Slider(context);
                glassTransparencySlider.setValueFrom(0);
                glassTransparencySlider.setValueTo(100);
                glassTransparencySlider.setStepSize(1);
                int glassTransparencyVal =
                        context.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
                                .getInt("glassTransparency", 100);
                // A missing key gives 100, fully transparent on this slider's scale; the same
                // clamp applies.
                glassTransparencySlider.setValue(Math.max(0, Math.min(100, glassTransparencyVal)));
                glassTransparencySlider.setContentDescription("液态玻璃表面透明度");
                card.addView(glassTransparencySlider);

                TextView glassTransparencyHint = home.createTextView(12, "磨砂 ← → 高透，仅影响液态玻璃", false);
                card.addView(glassTransparencyHint);
                // The transparency slider is enabled only while the switch is on, and the listener
                // keeps it in step when the switch toggles; the blur slider stays enabled either
                // way.
                glassTransparencySlider.setEnabled(liquidGlassSwitch.isChecked());
                liquidGlassSwitch.setOnCheckedChangeListener(new CardToggleListener(glassTransparencySlider, 1));
                glassTransparencySlider.addOnChangeListener(new ValueLabelUpdater(glassTransparencyTitle, 1));

                // 背景亮度
                home.addSpacer(card, 12);
                TextView brightnessTitle = home.createTextView(14, "背景亮度", true);
                card.addView(brightnessTitle);

                Slider brightnessSlider = new Slider(context);
                brightnessSlider.setValueFrom(0);
                // The range reaches 125 so brightness can be set above 100, which the slider's
                // description calls original brightness.
                brightnessSlider.setValueTo(125);
                brightnessSlider.setStepSize(1);
                int backgroundBrightness =
                        context.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
                                .getInt("backgroundBrightness", 100);
                // A missing key gives 100; the clamp uses this slider's wider upper bound of 125.
                brightnessSlider.setValue(Math.max(0, Math.min(125, backgroundBrightness)));
                brightnessSlider.setContentDescription("背景亮度，100 为原始亮度");
                card.addView(brightnessSlider);

                TextView brightnessHint = home.createTextView(12, "支持默认背景和图片背景，100% 为原始亮度", false);
                card.addView(brightnessHint);
                brightnessSlider.addOnChangeListener(new ValueLabelUpdater(brightnessTitle, 2));

                home.addSpacer(card, 8);

                // ── 界面风格操作按钮 ──
                home.addSpacer(card, 20);
                View divStyle = new View(context);
                divStyle.setBackgroundColor(home.darkMode ? 0x33FFFFFF : 0x22000000);
                card.addView(divStyle,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                home.addSpacer(card, 16);

                View exportButton = home.createButton("导出风格", new HomeUiAction(home, 9));
                card.addView(exportButton);

                View importButton = home.createButton("导入风格", new HomeUiAction(home, 10));
                card.addView(importButton);

                // ── 滚动容器 ──
                ScrollView scroll = new NativeHomeUi$9(home, context);
                scroll.addView(card);

                // ── Dialog ──
                builder = home.createDialogBuilder().setTitle("界面风格");
                builder.setView(scroll);

                builder.setNegativeButton("取消", null);
                // Values are read from these widgets and accentHolder only when 保存 is pressed; 取消
                // has no listener, so cancelling writes nothing.
                builder.setPositiveButton("保存",
                        new AppearanceSaveListener(home, accentHolder,
                                glassTransparencySlider, brightnessSlider,
                                liquidGlassSwitch, bgOpSlider));
                builder.show();
                return;
            default:
                // 应用背景
                this.dialog.dismiss();
                home = this.home;
                builder = home.createDialogBuilder().setTitle("应用背景");
                builder.setItems(new String[]{"选择图片", "恢复默认"}, new SettingsDialogClickListener(home, 5));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
        }
    }
}
