/*
 * Rebuilds the home screen for the page that home.currentPage names, and has to run on the UI
 * thread because it touches views directly. Each run empties the shared container, clears the view
 * references the NativeHomeUi instance keeps for the previous page and cancels its animators. It
 * then sets the toolbar, footer and navigation state from the settings JSON. A switch on the page
 * key either hands off to a builder on home or builds rows, cards and labels inline, wiring each
 * control to a numbered action object bound to home. Afterwards it refreshes arm status and header
 * state, and can post a delayed follow-up task with section and title.
 */
package com.garnolio.guard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolio.astra.hardened.R;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.android.material.card.MaterialCardView;

/**
 * One-shot page render that is built with everything it needs. All UI state it reads and writes
 * lives on the shared home object, so running two instances back to back simply leaves the second
 * page on screen.
 */
public final class HomeRenderTask implements Runnable {
    /**
     * Shared UI holder; this task reads its settings and section configs and reassigns several of
     * its view fields during the render.
     */
    public final NativeHomeUi home;
    /**
     * Only consulted at the end: a follow-up UiActionTask is posted when this is false and delayMs
     * is positive.
     */
    public final boolean animated;
    /**
     * Delay handed to the follow-up UiActionTask. Zero or a negative value means no follow-up is
     * posted.
     */
    public final int delayMs;
    /**
     * Passed unchanged to the follow-up UiActionTask. It is not used to pick the page, which comes
     * from home.currentPage.
     */
    public final String section;
    public final String title;

    /**
     * Stores the arguments without validation. A null home only fails once run() dereferences it.
     */
    public HomeRenderTask(NativeHomeUi home, boolean animated, int delayMs, String section, String title) {
        this.home = home;
        this.animated = animated;
        this.delayMs = delayMs;
        this.section = section;
        this.title = title;
    }

    @Override
    public void run() {
            // The context is kept as a Context rather than cast up front. Only the hint logic near
            // the end checks whether it is a MainActivity.
            Context activity = home.activity;
            View scrollView = home.scrollView;
            TextView toolbar = home.titleText;
            LinearLayout container = home.container;
            // Everything below appends into this same container, so it must be emptied first or
            // the new page would stack under the old one.
            container.removeAllViews();
            // These fields point at views from the previous page. Within this method only the
            // default branch reassigns armStatusText, titleView and armIconView, and detailText is
            // set only in its unauthorized case. On every other page they stay null after this
            // reset.
            home.contentLayer = null;
            home.armStatusText = null;
            home.titleView = null;
            home.armIconView = null;
            home.detailText = null;
            // The floating button is hidden rather than cleared. No branch in this method makes it
            // visible again.
            if (home.fabButton != null) home.fabButton.setVisibility(View.GONE);
            home.badgeView = null;
            // Stops animators left from the previous render, such as the spinning icon added to
            // home.animators further down, before new ones are created.
            home.cancelAnimators();
            // The "r1" flag disables the client view and every navigation icon below. With the
            // flag true, navigation stays blocked whatever page is drawn.
            boolean isolationEnabled = home.settings.optBoolean("r1", false);
            boolean showBar = home.settings.optBoolean("r2", false);
            // The toolbar text and its click action are set only when "r2" is true. When it is
            // false the view is just hidden, and its old text and listener remain on it.
            toolbar.setVisibility(showBar ? View.VISIBLE : View.GONE);
            if (showBar) {
                toolbar.setText(home.settings.optString("r3", ""));
                toolbar.setOnClickListener(new ActionClickListener2(home, 9));
            }
            // The footer is shown only once authorization is ready and the page is neither
            // "authorization" nor any key starting with "builtin". For example, "builtin-apps"
            // hides it and "settings" shows it.
            boolean showNav = home.isAuthorizationReady()
                    && !"authorization".equals(home.currentPage)
                    && !home.currentPage.startsWith("builtin");
            home.footerLayout.setVisibility(showNav ? View.VISIBLE : View.GONE);
            home.client.setEnabled(!isolationEnabled);

            // The icons are enabled or disabled first, then updateNavIcons runs so its pass sees
            // the new enabled state.
            for (ImageView icon : home.navIcons) icon.setEnabled(!isolationEnabled);
            home.updateNavIcons();
            // Pages with their own builder on home are delegated. The about, shortcut help,
            // settings and automatic pages are built inline, and any unrecognized key, including
            // the home page key, falls through to the dashboard in the default branch.
            switch (home.currentPage) {
                case "authorization":
                    home.buildAuthorizationPanel();
                    break;
                case "builtin":
                    home.buildHomePage();
                    break;
                case "builtin-settings":
                    home.buildSettingsPage();
                    break;
                case "builtin-activation":
                    home.buildAdbSection();
                    break;
                case "builtin-guide":
                    home.buildWirelessDebugPage();
                    break;
                case "builtin-shortcuts":
                    home.buildShortcutPage();
                    break;
                case "builtin-apps":
                    home.buildAppsPage();
                    break;
                case "builtin-about": {
                    // Static about page: a title, a back row, then a headline and three paragraphs
                    // stacked with 18dp spacers and wrapped in a single card.
                    home.addSectionTitle("关于 Droket ADB");
                    home.addMenuRow(container, "返回", null, new HomeUiAction(home, 19));
                    LinearLayout about = home.createColumn();
                    about.addView(home.createTextView(22, "让高权限使用看得见、管得住", true));
                    home.addSpacer(about, 18);
                    about.addView(home.createTextView(15,
                            "Droket ADB 将兼容应用的 ADB 请求集中到 Moonshot。应用首次申请时由你决定是否授权，命中危险规则的操作会进行拦截或询问。",
                            false));
                    home.addSpacer(about, 18);
                    about.addView(home.createTextView(15,
                            "你可以查看已授权应用，随时收回权限。关闭 ADB 访问只暂停第三方应用使用通道，主动防护的内部执行能力继续保留。",
                            false));
                    home.addSpacer(about, 18);
                    about.addView(home.createTextView(14,
                            "启动需要 Root、Shizuku 或 ADB 授权。它不会凭空获得系统权限，也无法接管绕过此通道执行的命令。",
                            false));
                    container.addView(home.wrapInCard(about));
                    break;
                }
                case "builtin-shortcut-help": {
                    home.addSectionTitle("技术帮助");
                    home.addMenuRow(container, "返回快捷指令", null,
                            new NativeHomeActionTask(home, 24));
                    int textColor = home.textColor;
                    int secondary = home.accentColor2;
                    int accent = home.accentColor3;
                    // The help content is added straight into the container without a card. It has
                    // 16dp side padding and 24dp bottom padding so the last note does not touch
                    // the screen edge.
                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(AdbShortcutHelp.dp(activity, 16), 0,
                            AdbShortcutHelp.dp(activity, 16),
                            AdbShortcutHelp.dp(activity, 24));
                    // The help text is fixed and is built in reading order. Headers, notes and
                    // command samples share the same three colours taken from home before this
                    // point.
                    AdbShortcutHelp.addNote(root,
                            "支持 adb shell、shell 前缀或直接填写设备指令。保存后点击“执行”即可重复使用。",
                            secondary);
                    AdbShortcutHelp.addHeader(root, "基础 ADB 指令", textColor);
                    AdbShortcutHelp.addCommand(root, "查看执行身份的 UID",
                            "adb shell id -u", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "查看 Android 版本",
                            "adb shell getprop ro.build.version.release", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "列出全部应用包名",
                            "adb shell pm list packages", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "列出第三方应用",
                            "adb shell pm list packages -3", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "列出系统应用",
                            "adb shell pm list packages -s", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "查看应用安装路径",
                            "adb shell pm path 包名", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "查看应用详细信息",
                            "adb shell dumpsys package 包名", textColor, accent);
                    AdbShortcutHelp.addCommand(root, "查看当前用户的无障碍服务",
                            "adb shell settings --user 用户ID get secure enabled_accessibility_services",
                            textColor, accent);
                    // The placeholder notes describe whole-token substitution. The sample commands
                    // above and below use those same placeholder words so the examples match the
                    // rules.
                    AdbShortcutHelp.addHeader(root, "占位参数", textColor);
                    AdbShortcutHelp.addNote(root,
                            "包名：执行前填写一次目标应用包名，同一指令中的多个“包名”会一起替换。",
                            secondary);
                    AdbShortcutHelp.addNote(root,
                            "当前包名：使用当前前台应用的包名；无法可靠获取时，请改用“包名”手动填写。",
                            secondary);
                    AdbShortcutHelp.addNote(root,
                            "用户ID：使用当前 Android 用户的编号。它与 id -u 输出的执行身份 UID 不同。",
                            secondary);
                    AdbShortcutHelp.addNote(root,
                            "占位参数必须是独立的一项，前后用空格分开。包名/.Activity、--package=包名等写法不会替换。",
                            secondary);
                    AdbShortcutHelp.addCommand(root, "查询当前应用",
                            "adb shell dumpsys package 当前包名", textColor, accent);
                    AdbShortcutHelp.addHeader(root, "核对目标与停止应用", textColor);
                    AdbShortcutHelp.addNote(root,
                            "先列出应用包名，再查询应用信息和安装路径，确认目标后再执行受控操作。",
                            secondary);
                    AdbShortcutHelp.addCommand(root, "强制停止当前用户的应用",
                            "adb shell am force-stop --user 用户ID 包名", textColor, accent);
                    AdbShortcutHelp.addNote(root,
                            "强制停止会中断应用当前运行，不会卸载应用或清除数据；应用之后仍可重新启动。确认时请核对目标包名和用户编号。",
                            secondary);
                    AdbShortcutHelp.addHeader(root, "执行规则", textColor);
                    AdbShortcutHelp.addNote(root,
                            "一次只执行一条指令，不支持管道、重定向、组合命令、脚本或命令替换。含空格的参数可用单引号或双引号括起。",
                            secondary);
                    AdbShortcutHelp.addNote(root,
                            "快捷指令受当前权限与安全规则限制。只读查询可直接执行；停止、冻结或卸载应用等受控操作仍需确认，自身、系统组件及受保护应用不能操作。",
                            secondary);
                    AdbShortcutHelp.addHeader(root, "电脑 ADB 终端查询", textColor);
                    AdbShortcutHelp.addNote(root,
                            "下面的应用操作权限查询请在电脑的 ADB 终端执行，快捷指令页暂不支持。把 com.example.app 替换为实际包名。",
                            secondary);
                    AdbShortcutHelp.addCommand(root, "查看应用操作权限记录",
                            "adb shell cmd appops get com.example.app", textColor, accent);
                    AdbShortcutHelp.addHeader(root, "编辑与导入导出", textColor);
                    AdbShortcutHelp.addNote(root,
                            "点击指令的编辑按钮可修改名称和内容。使用右上角导出按钮多选指令，或在添加窗口中导入 JSON；导入只保存指令，不会自动执行。",
                            secondary);
                    container.addView(root);
                    break;
                }
                case "settings": {
                    // Settings page. Rows are grouped under section headers in a fixed order, and
                    // each row carries its own numbered action or callback bound to home.
                    home.addSectionTitle("设置");
                    home.addSection("个性化");
                    home.addMenuRow(container, "外观", "图标、外观市场、主题与背景",
                            new HomeUiAction(home, 20));
                    home.addMenuRow(container, "音乐", "音乐库与播放",
                            new HomeUiAction(home, 27));
                    // Privacy mode is read from the top-level settings JSON, while many later
                    // switches read from getSectionConfig("settings"). Both sources are used side
                    // by side on this page.
                    home.addSwitchRow(container, "隐私模式", "应用界面禁止录屏、截图和投屏；应用重启后继续生效",
                            home.settings.optBoolean("privacyMode", false),
                            new HomeUiCallback(home, 27));
                    // The subtitle shows the current state: one label when identityRandomized is
                    // true, otherwise a prompt to change name and package.
                    home.addMenuRow(container, "随机安装身份",
                            home.settings.optBoolean("identityRandomized") ? "已使用随机身份" : "更改应用名称与包名",
                            new HomeUiAction2(home, 4));

                    home.addSection("处理方式");
                    // The manual mode falls back first to the older "mode" key and then to
                    // "balanced". For example, a config with only mode="strict" shows the strict
                    // label.
                    String manualMode = home.getSectionConfig("settings").optString(
                            "manualMode", home.getSectionConfig("settings").optString("mode", "balanced"));
                    String manualModeLabel;
                    // Values are folded into five labels: "strict" and "sensitive" share one
                    // label, "lenient" and "reduced" share another, and any unknown or missing
                    // value shows the balanced label.
                    switch (manualMode) {
                        case "custom":
                            manualModeLabel = "自定义";
                            break;
                        case "extreme":
                            manualModeLabel = "极端";
                            break;
                        case "strict":
                        case "sensitive":
                            manualModeLabel = "严格";
                            break;
                        case "lenient":
                        case "reduced":
                            manualModeLabel = "宽松";
                            break;
                        default:
                            manualModeLabel = "平衡";
                            break;
                    }
                    home.addMenuRow(container, "手动防护", manualModeLabel, new HomeUiAction2(home, 5));
                    // The automatic mode has no legacy fallback. It reads "activeMode" only and
                    // defaults to "balanced", then uses the same label folding as the manual mode.
                    String automaticMode = home.getSectionConfig("settings").optString("activeMode", "balanced");
                    String automaticModeLabel;
                    switch (automaticMode) {
                        case "custom":
                            automaticModeLabel = "自定义";
                            break;
                        case "extreme":
                            automaticModeLabel = "极端";
                            break;
                        case "strict":
                        case "sensitive":
                            automaticModeLabel = "严格";
                            break;
                        case "lenient":
                        case "reduced":
                            automaticModeLabel = "宽松";
                            break;
                        default:
                            automaticModeLabel = "平衡";
                            break;
                    }
                    home.addMenuRow(container, "自动防护", automaticModeLabel, new HomeUiAction2(home, 6));
                    // Each script switch is on unless the stored action is exactly "off". A
                    // missing key defaults to "stop", so a fresh config shows both switches on.
                    home.addSwitchRow(container, "手动介入停止脚本", null, !"off".equals(home.getSectionConfig("settings").optString("manualScriptAction", "stop")), new HomeUiCallback(home, 28));
                    home.addSwitchRow(container, "自动防护停止脚本", null, !"off".equals(home.getSectionConfig("settings").optString("activeScriptAction", "stop")), new HomeUiCallback(home, 29));

                    home.addSection("基础防护");
                    home.addSwitchRow(container, "介入后返回主页", null, home.getSectionConfig("settings").optBoolean("returnAfterIntervention", true), new HomeStateConsumer(home, 0));
                    home.addSwitchRow(container, "阻止异常音量调节", null, home.getSectionConfig("settings").optBoolean("blockVolume", true), new HomeStateConsumer(home, 1));
                    home.addSwitchRow(container, "振动反馈", null, home.getSectionConfig("settings").optBoolean("vibration", true), new HomeUiCallback(home, 18));
                    home.addMenuRow(container, "触发自检", null, new HomeUiAction(home, 21));
                    // The count comes from indexRecoveries() at render time. It goes stale until
                    // the page is rendered again.
                    home.addMenuRow(container, "恢复应用", home.indexRecoveries().size() + " 项待恢复", new HomeUiAction(home, 22));

                    home.addSection("保活功能");
                    // Both keep-alive rows show a checkmark label once the matching authorized
                    // flag is set, and a call to action otherwise.
                    home.addMenuRow(container, "通知栏保活",
                            home.settings.optBoolean("notificationAuthorized") ? "✓ 已允许通知" : "点击设置通知",
                            new HomeUiAction(home, 23));
                    home.addMenuRow(container, "关闭电池优化",
                            home.settings.optBoolean("batteryAuthorized") ? "✓ 已排除优化" : "允许后台运行",
                            new HomeUiAction(home, 24));

                    home.addSection("增强防护");
                    // This switch reads "isolationEnabled" and defaults to true. It is a different
                    // key from the "r1" flag that disabled navigation at the top.
                    home.addSwitchRow(container, "底线防护", "同一目标两次触发后持续冻结；五次手动介入且每次间隔至少一秒后，冻结所有第三方应用并持续巡检", home.settings.optBoolean("isolationEnabled", true), new HomeUiCallback(home, 19));
                    JSONObject builtinPrivilege = home.getSectionConfig("builtinPrivilege");
                    String privilegeValue;
                    // The privilege summary picks the first matching state: serviceStarted, then
                    // active, then configured, then not enabled. With serviceStarted true and
                    // sessions=2, the row shows the channel label followed by " · 客户端 2". With
                    // sessions=0 that suffix is left off.
                    if (builtinPrivilege.optBoolean("serviceStarted")) {
                        privilegeValue = "已接管 · " + NativeHomeUi.channelLabel(builtinPrivilege.optString("channel", ""))
                                + (builtinPrivilege.optInt("sessions", 0) > 0
                                ? " · 客户端 " + builtinPrivilege.optInt("sessions", 0) : "");
                    } else if (builtinPrivilege.optBoolean("active")) {
                        privilegeValue = "控制通道已建立 · 正在获取服务端状态";
                    } else if (builtinPrivilege.optBoolean("configured")) {
                        // When configured but neither started nor active, a stored message wins.
                        // Without one, the channel label is shown.
                        privilegeValue = builtinPrivilege.optString("message",
                                NativeHomeUi.channelLabel(builtinPrivilege.optString("channel", "")));
                    } else {
                        privilegeValue = "未启用 · Shizuku / Root / 无线调试 / 有线 ADB / 手动";
                    }
                    home.addMenuRow(container, "★ 内置特权服务", privilegeValue,
                            new HomeUiAction(home, 25));
                    home.addSwitchRow(container, "高权限应用提醒", null, home.settings.optBoolean("shizukuWatchEnabled", true), new HomeUiCallback(home, 20));
                    JSONObject evmefen = home.getSectionConfig("evmefen");
                    // optJSONObject returns null when "keepAlive" is absent or not an object, so
                    // the null check comes first. The lookup is then repeated to read "enabled".
                    boolean evmefenKeepAlive = evmefen.optJSONObject("keepAlive") != null
                            && evmefen.optJSONObject("keepAlive").optBoolean("enabled");
                    // The switch is on when uninstall blocking or keep-alive is on. Its subtitle
                    // depends only on the "authorized" flag.
                    home.addSwitchRow(container, "Evmefen 防护",
                            evmefen.optBoolean("authorized") ? "默认包含防卸载与保活" : "需要先连接 Evmefen",
                            evmefen.optBoolean("uninstallBlocked") || evmefenKeepAlive,
                            new HomeUiCallback(home, 21));
                    JSONObject evmefenState = home.getSectionConfig("evmefen");
                    JSONObject evmefenKeepAliveState = evmefenState.optJSONObject("keepAlive");
                    // The status has two parts. The first is on, off or unauthorized. The second
                    // reports uninstall blocking, which stays unconfirmed until "protectionKnown"
                    // is true. For example, authorized with nothing enabled and protection known
                    // gives "未开启 · 防卸载未开启".
                    String evmefenStatus = (evmefenState.optBoolean("uninstallBlocked")
                            || (evmefenKeepAliveState != null
                            && evmefenKeepAliveState.optBoolean("enabled"))
                            ? "已开启"
                            : (evmefenState.optBoolean("authorized") ? "未开启" : "未授权"))
                            + " · 防卸载"
                            + (!evmefen.optBoolean("protectionKnown") ? "未确认"
                            : evmefen.optBoolean("uninstallBlocked") ? "已开启" : "未开启");
                    home.addMenuRow(container, "Evmefen 设置", evmefenStatus,
                            new HomeUiAction(home, 26));
                    home.addSwitchRow(container, "无障碍守护", null,
                            home.settings.optBoolean("accessibilityGuardEnabled"), new HomeUiCallback(home, 22));

                    home.addSection("实验性功能");
                    home.addSwitchRow(container, "输入框事件守护", "隐私模式下自动停用；仅匹配完整触发短语",
                            home.getSectionConfig("settings").optBoolean("inputGuardEnabled", false), new HomeUiCallback(home, 23));
                    // The phrase row shows the stored phrase, or the built-in default when none is
                    // saved.
                    home.addMenuRow(container, "输入守护短语",
                            home.getSectionConfig("settings").optString("inputGuardPhrase", "#*#*shohu*#*#"), new HomeUiAction(home, 28));
                    home.addSwitchRow(container, "存储突增防护", "文件增长监控 · 默认关闭，仅统计可归因的共享存储变化",
                            home.settings.optBoolean("storageBombEnabled"), new HomeUiCallback(home, 24));
                    home.addSwitchRow(container, "语音唤醒", null,
                            home.settings.optBoolean("voiceWakeEnabled"), new HomeUiCallback(home, 25));

                    home.addSection("开发者测试");
                    // Pure mode comes from the activePolicy section rather than settings, next to
                    // the other active-policy flags on the automatic page.
                    home.addSwitchRow(container, "纯净模式",
                            "开发者测试：不进行特征扫描介入。运行态窗口、无障碍、悬浮窗、行为和恢复防护仍保持。",
                            home.getSectionConfig("activePolicy").optBoolean("pureMode", false),
                            new HomeUiCallback(home, 26));

                    home.addSection("日志与信息");
                    home.addMenuRow(container, "导出日志", null, new HomeUiAction(home, 29));
                    // Fixed version label shown in the row subtitle; it is not read from any
                    // config.
                    home.addMenuRow(container, "关于我们", "Moonshot B3.36", new HomeUiAction2(home, 1));
                    home.addMenuRow(container, "开源许可", "查看第三方许可与版权声明", new HomeUiAction2(home, 2));
                    home.addMenuRow(container, "赞助者名单", null, new HomeUiAction2(home, 3));
                    break;
                }
                case "recovery":
                    home.showRecoveryCenter();
                    break;
                case "scan":
                    home.showStaticScan();
                    break;
                case "whitelist":
                    home.showAllowlistPage();
                    break;
                case "automatic": {
                    // Automatic protection page: a status group, detection switches, an expandable
                    // extra item and the wallpaper group.
                    home.addSectionTitle("主动安全");
                    home.addSection("运行状态");
                    home.addMenuRow(container, "悬浮窗授权", home.settings.optBoolean("overlayAuthorized") ? "已授权" : "未授权",
                            new HomeUiAction(home, 14));
                    home.addMenuRow(container, "静态扫描", null, new HomeUiAction(home, 16));
                    // One-element arrays let the consumer share a mutable reference. The consumer
                    // is created before proactiveBox[0] is assigned, so it can reach the switch
                    // only through the array once addSwitchRow has returned it. The boolean array
                    // gives it a flag it can flip.
                    MaterialSwitch[] proactiveBox = new MaterialSwitch[1];
                    boolean[] proactiveHandled = {false};
                    proactiveBox[0] = home.addSwitchRow(container, "主动防护", null,
                            home.getSectionConfig("activePolicy").optBoolean("enabled", true),
                            new UiResultConsumer(home, proactiveHandled, proactiveBox, 3));
                    // The bubble switch reads the "ui" SharedPreferences file, not the settings
                    // JSON, so its state is kept separately from the other switches on this page.
                    home.addSwitchRow(container, "顶部介入悬浮球", "固定在屏幕顶部，点击后需确认才会介入",
                            activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
                                    .getBoolean("intervention-bubble", false),
                            new HomeUiCallback(home, 12));
                    home.addSection("检测项");
                    // On this page the antivirus switch defaults "automatic" to false, while the
                    // dashboard label further down defaults the same key to true. A missing key
                    // therefore shows differently on the two screens.
                    home.addSwitchRow(container, "反病毒引擎", "开启后自动分析新安装和进入的应用；关闭后仍可手动静态扫描",
                            home.getSectionConfig("trendAntivirus").optBoolean("automatic", false),
                            new HomeUiCallback(home, 13));
                    home.addSwitchRow(container, "异常音量", null,
                            home.getSectionConfig("activePolicy").optBoolean("volumeAnomalyEnabled", true),
                            new HomeUiCallback(home, 14));
                    home.addSwitchRow(container, "悬浮覆盖", null,
                            home.getSectionConfig("activePolicy").optBoolean("overlayAnomalyEnabled", true),
                            new HomeUiCallback(home, 15));
                    home.addSwitchRow(container, "无障碍覆盖", null,
                            home.getSectionConfig("activePolicy").optBoolean("accessibilityAnomalyEnabled", true),
                            new HomeUiCallback(home, 16));
                    // pendingRefresh acts as the expanded state here. The row shows the collapse
                    // label when it is true, and only then is the extra jump-detection switch
                    // appended below.
                    home.addMenuRow(container, "主动安全检测项", home.pendingRefresh ? "收起" : "异常跳转",
                            new HomeUiAction(home, 17));
                    if (home.pendingRefresh) {
                        home.addSwitchRow(container, "异常跳转", "仅检查 DEX 中声明的跳转行为",
                                home.getSectionConfig("activeSecurity").optBoolean("abnormalJumpEnabled", false),
                                new HomeUiCallback(home, 17));
                    }
                    home.addSection("壁纸");
                    // The wallpaper switch is on only when "wallpaperGuardEnabled" and active
                    // policy are both true. When active policy is off, the subtitle asks the user
                    // to enable it first.
                    home.addSwitchRow(container, "壁纸保护",
                            home.getSectionConfig("activePolicy").optBoolean("enabled", true) ? "主动防护开启时同步检查" : "请先开启主动防护",
                            home.settings.optBoolean("wallpaperGuardEnabled")
                                    && home.getSectionConfig("activePolicy").optBoolean("enabled", true),
                            new HomeUiCallback(home, 11));
                    // The label depends on whether a recovery image already exists, using
                    // "wallpaperGuardAvailable".
                    home.addMenuRow(container, "恢复壁纸",
                            home.settings.optBoolean("wallpaperGuardAvailable") ? "更换恢复图片" : "添加恢复图片",
                            new HomeUiAction(home, 15));
                    break;
                }
                default: {
                    // Dashboard for any page key not matched above: a title bar with counters, a
                    // status card, optional hint cards, an info card and two link cards.
                    home.addSpacer(container, 20);
                    LinearLayout titleBar = home.createRow();
                    titleBar.setPadding(home.dp(16), 0, home.dp(12), 0);
                    TextView titleText = home.createTextView(36, "Moonshot", false);
                    titleText.setTextColor(home.textColor);
                    // The big title is stored on home.headerTitle so that code outside this method
                    // can reach it after the render.
                    home.headerTitle = titleText;
                    titleBar.addView(titleText,
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    titleText.setOnClickListener(new ActionClickListener2(home, 0));
                    titleBar.setOnClickListener(new ActionClickListener2(home, 1));
                    LinearLayout subtitleRow = home.createRow();
                    subtitleRow.setGravity(Gravity.CENTER_VERTICAL);
                    // Authorized users see intervention counters and unauthorized users see the
                    // activation label. Both are stored on home fields so they can be updated
                    // without a full render.
                    if (home.isAuthorizationReady()) {
                        String manualLabel = "手动 " + home.settings.optLong("manualInterventions", 0);
                        home.manualCountText = home.createLabel(home.accentColor3, manualLabel);
                        subtitleRow.addView(home.manualCountText);
                        // The automatic counter gets a 6dp left margin and appears only while
                        // active policy is enabled (default true). With 4 manual and 2 automatic
                        // interventions, the row reads "手动 4" then "自动 2".
                        if (home.getSectionConfig("activePolicy").optBoolean("enabled", true)) {
                            String autoLabel = "自动 "
                                    + home.settings.optLong("automaticInterventions", 0);
                            home.autoCountText = home.createLabel(home.navigationColor, autoLabel);
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            labelParams.leftMargin = home.dp(6);
                            subtitleRow.addView(home.autoCountText, labelParams);
                        }
                    } else {
                        String activation = NativeHomeUi.activationLabel();
                        home.subtitleView = home.createLabel(home.accentColor3, activation);
                        subtitleRow.addView(home.subtitleView);
                    }
                    titleBar.addView(subtitleRow);
                    container.addView(titleBar);
                    home.addSpacer(container, 20);
                    // The authorized layout puts the status card and the shortcut column side by
                    // side. Each has width 0 and weight 1, so each takes half the row, and both
                    // are fixed at 192dp tall.
                    if (home.isAuthorizationReady()) {
                        LinearLayout dashboard = home.createRow();
                        dashboard.setGravity(Gravity.TOP);
                        MaterialCardView armCard = home.createCard();
                        FrameLayout armContent = new FrameLayout(activity);
                        LinearLayout armText = home.createColumn();
                        armText.setPadding(home.dp(20), home.dp(18), home.dp(20), home.dp(10));
                        // armStatusText and titleView are stored on home so refreshArmStatus,
                        // called after the switch, can fill them in. titleView starts out empty
                        // here.
                        home.armStatusText = home.createTextView(23, "已授权", true);
                        home.titleView = home.createTextView(16, "", false);
                        armText.addView(home.armStatusText);
                        home.addSpacer(armText, 3);
                        armText.addView(home.titleView);
                        home.armIconView = new ImageView(activity);
                        home.armIconView.setImageResource(R.drawable.ic_check_circle);
                        home.armIconView.setContentDescription("防护状态");
                        // A 120dp icon anchored bottom-end. The negative margins push it 18dp past
                        // the right edge and 10dp below the bottom of its frame, so it overhangs
                        // the card corner behind the text.
                        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                                home.dp(120), home.dp(120), Gravity.BOTTOM | Gravity.END);
                        iconParams.rightMargin = -home.dp(18);
                        iconParams.bottomMargin = -home.dp(10);
                        armContent.addView(home.armIconView, iconParams);
                        // The text is added after the icon, so it is drawn on top of the icon
                        // inside the FrameLayout.
                        armContent.addView(armText, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                        armCard.addView(armContent, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        armCard.setOnClickListener(new ActionClickListener2(home, 2));
                        armCard.setOnLongClickListener(new StrongProtectionLongClickListener(home));
                        dashboard.addView(armCard, new LinearLayout.LayoutParams(
                                0, home.dp(192), 1));
                        LinearLayout shortcuts = home.createColumn();
                        LinearLayout.LayoutParams shortcutParams = new LinearLayout.LayoutParams(
                                0, home.dp(192), 1);
                        shortcutParams.leftMargin = home.dp(14);
                        JSONObject trendAntivirus = home.getSectionConfig("trendAntivirus");
                        // The antivirus label is "自动" when enabled and automatic are both true
                        // (each defaults to true). Otherwise it is "主动" if active policy is on,
                        // and "关闭" if not.
                        MaterialCardView antivirusCard = home.createTitledCard("反病毒",
                                trendAntivirus.optBoolean("enabled", true)
                                        && trendAntivirus.optBoolean("automatic", true) ? "自动"
                                        : (home.getSectionConfig("activePolicy").optBoolean("enabled", true)
                                        ? "主动" : "关闭"),
                                new NativeHomeActionTask(home, 11));
                        // The allowlist card shows the current length of the "whitelist" array as
                        // its value, for example "0" when the list is empty.
                        MaterialCardView whitelistCard = home.createTitledCard("白名单", String.valueOf(home.optArray("whitelist").length()),
                                new NativeHomeActionTask(home, 12));
                        // Both cards use height 0 with weight 1, so they split what is left of the
                        // 192dp column after the 14dp spacer.
                        shortcuts.addView(antivirusCard, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                        home.addSpacer(shortcuts, 14);
                        shortcuts.addView(whitelistCard, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                        dashboard.addView(shortcuts, shortcutParams);
                        container.addView(dashboard);
                    } else {
                        // The unauthorized layout is a single full-width card with a small tinted
                        // info icon, the status label and a hint line.
                        MaterialCardView statusCard = home.createCard();
                        LinearLayout statusRow = home.createRow();
                        statusRow.setPadding(home.dp(20), home.dp(18), home.dp(22), home.dp(18));
                        statusRow.setMinimumHeight(home.dp(80));
                        home.armIconView = new ImageView(activity);
                        home.armIconView.setImageResource(R.drawable.ic_info);
                        home.armIconView.setColorFilter(home.accentColor3);
                        statusRow.addView(home.armIconView,
                                new LinearLayout.LayoutParams(home.dp(28), home.dp(28)));
                        LinearLayout statusText = home.createColumn();
                        statusText.setPadding(home.dp(28), 0, 0, 0);
                        home.armStatusText = home.createTextView(21, "未授权", true);
                        home.titleView = home.createTextView(16, "点击选择激活方式 · 推荐内置特权", false);
                        statusText.addView(home.armStatusText);
                        home.addSpacer(statusText, 2);
                        statusText.addView(home.titleView);
                        statusRow.addView(statusText, new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        statusCard.addView(statusRow);
                        statusCard.setOnClickListener(new ActionClickListener2(home, 3));
                        container.addView(statusCard);
                    }
                    home.addSpacer(container, 14);
                    // The randomize-identity hint appears only when identity is not randomized,
                    // the app is not armed and pendingRefresh2 is false.
                    if (!home.settings.optBoolean("identityRandomized")
                            && !home.settings.optBoolean("armed") && !home.pendingRefresh2) {
                        MaterialCardView strongCard = home.createCard();
                        // When home.bound is false, the card gets a flat grey: dark grey in dark
                        // mode, light grey otherwise.
                        if (!home.bound) {
                            strongCard.setCardBackgroundColor(
                                    home.darkMode ? 0xFF3C3C3C : 0xFFDDDDDD);
                        }
                        LinearLayout strongRow = home.createRow();
                        strongRow.setPadding(home.dp(18), home.dp(18), home.dp(18), home.dp(18));
                        TextView strongText = home.createTextView(15,
                                "你需要随机吗？这会带来更好的隐藏性", false);
                        strongText.setTextColor(home.navigationColor);
                        strongRow.addView(strongText,
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        ImageView taiji = new ImageView(activity);
                        taiji.setImageResource(R.drawable.ic_taiji);
                        taiji.setContentDescription("随机安装身份");
                        LinearLayout.LayoutParams taijiParams = new LinearLayout.LayoutParams(
                                home.dp(22), home.dp(22));
                        taijiParams.leftMargin = home.dp(10);
                        strongRow.addView(taiji, taijiParams);
                        // A full turn every 2400ms at constant speed, repeated forever. It starts
                        // only when motion is enabled, but it is always added to home.animators so
                        // the next render's cancelAnimators can stop it.
                        ObjectAnimator spin = ObjectAnimator.ofFloat(taiji, "rotation", 0f, 360f);
                        spin.setDuration(2400);
                        spin.setInterpolator(new LinearInterpolator());
                        spin.setRepeatCount(ObjectAnimator.INFINITE);
                        if (NativeMotion.isMotionEnabled(activity)) spin.start();
                        home.animators.add(spin);
                        strongCard.addView(strongRow);
                        strongCard.setOnClickListener(new ActionClickListener2(home, 4));
                        container.addView(strongCard);
                        home.addSpacer(container, 14);
                        // Read immediately after addSpacer, so the last child is the spacer that
                        // follows the card. The swipe handler hides it along with the card so no
                        // gap is left behind.
                        final View trailingSpacer = container.getChildAt(container.getChildCount() - 1);
                        // The platform touch slop, scaled for the screen density. The swipe
                        // thresholds below are multiples of it.
                        final int scaledTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                        // A sideways swipe dismisses the hint card together with its trailing spacer.
                        strongCard.setOnTouchListener(new View.OnTouchListener() {
                            private boolean dragging;
                            private float downX;
                            private float downY;

                            @Override
                            public boolean onTouch(View target, MotionEvent event) {
                                // The listener returns false on the initial down event, so the
                                // card still gets its normal press handling and click listener
                                // until a sideways drag is recognized.
                                switch (event.getActionMasked()) {
                                    case MotionEvent.ACTION_DOWN:
                                        downX = event.getX();
                                        downY = event.getY();
                                        dragging = false;
                                        return false;
                                    case MotionEvent.ACTION_MOVE: {
                                        float deltaX = event.getX() - downX;
                                        float deltaY = event.getY() - downY;
                                        // A drag starts when horizontal travel exceeds 1.8 times
                                        // the slop and is more than 1.35 times the vertical
                                        // travel. With an 8px slop that means over 14.4px
                                        // sideways, and a 20px move only counts if it drifted less
                                        // than about 14.8px vertically. Once dragging, later moves
                                        // skip the test.
                                        if (dragging || Math.abs(deltaX) > scaledTouchSlop * 1.8f
                                                && Math.abs(deltaX) > Math.abs(deltaY) * 1.35f) {
                                            dragging = true;
                                            spin.setRepeatCount(ObjectAnimator.RESTART);
                                            // The offset is clamped to ±72dp. Alpha falls by
                                            // |offset| divided by three times that limit, capped
                                            // at 0.22. It bottoms out at 0.78 once the card is
                                            // about 47.5dp from rest, so the card never fades
                                            // much.
                                            float offset = Math.max(-home.dp(72),
                                                    Math.min(home.dp(72), deltaX));
                                            target.setTranslationX(offset);
                                            target.setAlpha(1f - Math.min(0.22f, Math.abs(offset) / (home.dp(72) * 3f)));
                                            return true;
                                        }
                                        return false;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        float moved = event.getX() - downX;
                                        // The release counts as handled when a drag was recognized
                                        // or the finger ended more than twice the slop away
                                        // horizontally. Only then is the up event consumed, which
                                        // keeps the card's click listener from firing.
                                        boolean handled = dragging || Math.abs(moved) > scaledTouchSlop * 2f;
                                        // On release the card springs back to rest over 160ms and
                                        // is then hidden together with its spacer. Without motion
                                        // the same reset and hide happen at once.
                                        if (NativeMotion.isMotionEnabled(activity)) {
                                            target.animate().translationX(0).alpha(1).setDuration(160)
                                                    .withEndAction(() -> {
                                                        target.setVisibility(View.GONE);
                                                        if (trailingSpacer != null) {
                                                            trailingSpacer.setVisibility(View.GONE);
                                                        }
                                                    }).start();
                                        } else {
                                            target.setTranslationX(0);
                                            target.setAlpha(1f);
                                            target.setVisibility(View.GONE);
                                            if (trailingSpacer != null) trailingSpacer.setVisibility(View.GONE);
                                        }
                                        return handled;
                                    }
                                    case MotionEvent.ACTION_CANCEL:
                                        // A cancelled gesture only restores position and alpha.
                                        // Unlike release, it leaves the card visible.
                                        if (NativeMotion.isMotionEnabled(activity)) {
                                            target.animate().translationX(0).alpha(1).setDuration(120).start();
                                        } else {
                                            target.setTranslationX(0);
                                            target.setAlpha(1f);
                                        }
                                        return dragging;
                                    default:
                                        return dragging;
                                }
                            }
                        });
                    }
                    MaterialCardView contentCard = home.createCard();
                    LinearLayout contentColumn = home.createColumn();
                    contentColumn.setPadding(home.dp(18), home.dp(6), home.dp(18), home.dp(6));
                    contentCard.addView(contentColumn);
                    // The uninstall row is added only while knownThreat is active, and it goes at
                    // the top of the info card above the other rows.
                    if (home.getSectionConfig("knownThreat").optBoolean("active")) {
                        home.addMenuRow(contentColumn, "卸载风险应用", "检测到已知风险应用，点击查看并处理",
                                new NativeHomeActionTask(home, 13));
                    }
                    if (home.isAuthorizationReady()) {
                        JSONObject armStatus = home.getSectionConfig("armStatus");
                        JSONObject uiState = home.getSectionConfig("runtimeUi");
                        SharedPreferences appearanceState = activity.getSharedPreferences(
                                "runtime-ui", Context.MODE_PRIVATE);
                        boolean keepaliveOverlayIgnored =
                                appearanceState.getBoolean("keepalive-overlay-ignored", false);
                        // Keep-alive counts as ready only when accessibility, notification and
                        // battery are all authorized. Any one missing adds the permission card
                        // above the info card.
                        boolean keepaliveReady = armStatus.optBoolean("accessibilityAuthorized")
                                && home.settings.optBoolean("notificationAuthorized")
                                && home.settings.optBoolean("batteryAuthorized");
                        if (!keepaliveReady) {
                            MaterialCardView keepaliveCard = home.createCard();
                            // The card slides in from 18dp to the left over 220ms, and only when
                            // motion is enabled.
                            if (NativeMotion.isMotionEnabled(activity)) {
                                keepaliveCard.setTranslationX(-home.dp(18));
                                keepaliveCard.animate().translationX(0f).setDuration(220)
                                        .setInterpolator(new DecelerateInterpolator()).start();
                            }
                            LinearLayout keepaliveColumn = home.createColumn();
                            keepaliveColumn.setPadding(home.dp(16), home.dp(11), home.dp(16), home.dp(11));
                            keepaliveColumn.addView(home.createTextView(15, "手动权限授权", true));
                            home.addSpacer(keepaliveColumn, 2);
                            keepaliveColumn.addView(home.createTextView(12,
                                    "我们需要这些权限，但我们无法自动获取", false));
                            // The missing items are listed in a fixed order and joined with "、".
                            // For example, if only notification and battery are missing, the text
                            // is "通知栏保活、电池优化".
                            List<String> missingPermissions = new ArrayList<>();
                            if (!home.getSectionConfig("armStatus").optBoolean("accessibilityAuthorized")) {
                                missingPermissions.add("无障碍");
                            }
                            if (!home.settings.optBoolean("notificationAuthorized")) {
                                missingPermissions.add("通知栏保活");
                            }
                            if (!home.settings.optBoolean("batteryAuthorized")) {
                                missingPermissions.add("电池优化");
                            }
                            TextView missingText = home.createTextView(12,
                                    TextUtils.join("、", missingPermissions), false);
                            missingText.setTextColor(home.accentColor3);
                            missingText.setPadding(0, home.dp(8), 0, 0);
                            keepaliveColumn.addView(missingText);
                            keepaliveCard.addView(keepaliveColumn);
                            keepaliveCard.setOnClickListener(new ActionClickListener2(home, 8));
                            container.addView(keepaliveCard);
                            home.addSpacer(container, 14);
                        }
                        // fullProtection defaults to true. Only when it is false does the package
                        // input row with its picker button appear above the scope row.
                        boolean fullScan = home.getSectionConfig("settings").optBoolean("fullProtection", true);
                        if (!fullScan) {
                            ViewGroup targetRow = home.createRow();
                            // A pending query typed earlier takes priority over the saved target,
                            // so an unsaved entry survives a re-render. The saved target is used
                            // only when pendingQuery is empty.
                            EditText targetField = home.createEditField("输入应用包名",
                                    home.pendingQuery.isEmpty()
                                            ? home.getSectionConfig("settings").optString("target")
                                            : home.pendingQuery);
                            targetField.setSingleLine(false);
                            targetRow.addView(targetField,
                                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            targetField.setOnFocusChangeListener(
                                    new TargetFieldFocusListener(home, targetField));
                            // The picker button gets the text field itself, so whatever it picks
                            // can be written straight into that field.
                            ImageButton pickerButton = home.createBackButton(R.drawable.ic_app_picker,
                                    new TaskDispatcher(home, 17, targetField), "选择应用");
                            LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                                    home.dp(48), home.dp(48));
                            pickerParams.leftMargin = home.dp(10);
                            targetRow.addView(pickerButton, pickerParams);
                            contentColumn.addView(targetRow);
                            home.addSpacer(contentColumn, 10);
                        }
                        home.addMenuRow(contentColumn, "防护范围", fullScan ? "全面防护" : "指定应用",
                                new NativeHomeActionTask(home, 5));
                        JSONArray triggers = home.getSectionConfig("settings").optJSONArray("triggers");
                        // A null or empty triggers array shows "未设置". Otherwise the count is
                        // shown, for example 3 triggers gives "3 项触发事件".
                        String triggerValue = triggers == null || triggers.length() == 0 ? "未设置"
                                : triggers.length() + " 项触发事件";
                        home.addMenuRow(contentColumn, "介入方式", triggerValue,
                                new NativeHomeActionTask(home, 6));
                        // overlayShown takes precedence and shows the retry text. Otherwise dirty
                        // decides between the pending count and a checking label.
                        home.addInfoRow(contentColumn, "恢复中心",
                                home.overlayShown ? "检查失败，点击重试" : home.dirty
                                        ? home.indexRecoveries().size() + " 项待恢复" : "正在检查",
                                new NativeHomeActionTask(home, 7));
                        // This is called after the row is built with the current state. Its result
                        // is only reflected by a later render or by code outside this method.
                        home.refreshRecoveries(false);
                    } else {
                        home.addInfoRow(contentColumn, "当前版本", "B3.36", null);
                        // The version label is read from static fields on RemoteThreatFeed. An
                        // empty label falls back to the bundled string resource.
                        String rulesVersion = RemoteThreatFeed.ready
                                ? "正在加载" : RemoteThreatFeed.versionLabel;
                        String rulesVersionValue = rulesVersion.isEmpty()
                                ? activity.getString(R.string.rules_version) : rulesVersion;
                        home.addInfoRow(contentColumn, "命中规则版本", rulesVersionValue, null);
                        StringBuilder conflicts = new StringBuilder();
                        // Each listed package that getApplicationInfo finds adds one line, and
                        // NameNotFoundException means it is not installed and is skipped. With
                        // both present, two lines are joined by a newline. With neither, the
                        // no-conflict text is shown.
                        for (String packageName : new String[]{"com.youlong.tool", "mio.lock.kill"}) {
                            try {
                                activity.getPackageManager().getApplicationInfo(packageName, 0);
                                if (conflicts.length() > 0) conflicts.append("\n");
                                conflicts.append("命中（").append(packageName).append("）冲突，这不是绝对的，但会增加不兼容风险");
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                        }
                        home.addInfoRow(contentColumn, "冲突状态",
                                conflicts.length() == 0 ? "未发现已知冲突" : conflicts.toString(), null);
                        String fingerprint = home.getSectionConfig("signature").optString("fingerprint");
                        // Only the first 12 characters are shown, and a shorter fingerprint is
                        // shown whole. An empty one shows the checking label instead.
                        String fingerprintValue = fingerprint.isEmpty() ? "校验中"
                                : fingerprint.substring(0, Math.min(12, fingerprint.length()));
                        // The status after the dot checks "valid" first, then "pending". Anything
                        // else reads as failed.
                        String signatureValue = fingerprintValue + " · "
                                + (home.getSectionConfig("signature").optBoolean("valid") ? "校验通过"
                                : home.getSectionConfig("signature").optBoolean("pending") ? "校验中" : "校验失败");
                        home.addInfoRow(contentColumn, "安装标识", signatureValue,
                                new NativeHomeActionTask(home, 8));
                        LinearLayout timeRow = home.createColumn();
                        timeRow.setPadding(0, home.dp(15), 0, home.dp(16));
                        timeRow.addView(home.createTextView(15, "当前时间", true));
                        home.addSpacer(timeRow, 3);
                        // The time is formatted once with the default locale when the page is
                        // rendered. It is kept on home.detailText so other code can update it
                        // later.
                        home.detailText = home.createTextView(13,
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                        Locale.getDefault()).format(new Date()), false);
                        timeRow.addView(home.detailText);
                        contentColumn.addView(timeRow);
                    }
                    container.addView(contentCard);
                    home.addSpacer(container, 14);
                    // The two link cards are added on every dashboard render, for both authorized
                    // and unauthorized states, after the info card.
                    home.addLinkCard("支持开发", "Moonshot 完全免费，但开发仍有成本。"
                            + "您可以向开发者捐赠以表支持。", new NativeHomeActionTask(home, 9));
                    home.addSpacer(container, 14);
                    home.addLinkCard("加入我们", "遇到问题？加入社群，让志同道合的人帮助你。",
                            new NativeHomeActionTask(home, 10));
                    // The long-press hint needs a MainActivity whose guard engine exists and is
                    // running while the activity is resumed. Other contexts skip it.
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity.guardEngine != null
                                && mainActivity.guardEngine.isRunning()
                                && mainActivity.resumed) {
                            SharedPreferences uiState = mainActivity.getSharedPreferences(
                                    "ui", Context.MODE_PRIVATE);
                            if (!uiState.getBoolean("strong-protection-long-press-hint-shown", false)) {
                                String selection = mainActivity.getSharedPreferences(
                                                "authorization-selection", Context.MODE_PRIVATE)
                                        .getString("source", "");
                                // The hint applies only when the stored authorization source is
                                // one of the three privileged values. An empty or other source
                                // never shows it.
                                boolean privilegedSelection =
                                        "root".equals(selection) || "shizuku".equals(selection)
                                                || "builtin".equals(selection);
                                // commit() writes synchronously and returns whether the write
                                // succeeded. The notice is shown only after the shown-flag is
                                // stored, so it appears at most once, and a failed write leaves it
                                // to a later render.
                                if (privilegedSelection && uiState
                                        .edit()
                                        .putBoolean("strong-protection-long-press-hint-shown", true)
                                        .commit()) {
                                    NativeNotice.showNotice(mainActivity, "长按可以启动极强的保活",
                                            "longPress", false);
                                }
                            }
                        }
                    }
                }
            }
            // This runs after every page, so armStatusText and the related fields on home are
            // either freshly built or null from the reset at the top.
            home.refreshArmStatus();
            // The header state is recomputed from the current scroll offset, because the page
            // content has just been replaced.
            home.updateHeaderForScroll(scrollView.getScrollY());
            if (home.canNavigate) NativeHomeUi.applyInsets(home.rootLayout);
            // Posting to the scroll view queues the task on the UI thread after this run returns,
            // so it works on the finished layout. Animated renders and renders with no delay post
            // nothing.
            if (!animated && delayMs > 0) {
                scrollView.post(new UiActionTask(home, section, title, delayMs));
            }
    }
}
