/*
 * Builds and shows dialogs in code for plain prompts and hacker-activity alerts, and keeps a
 * static registry of them keyed by their content. Both show and showHackerAlert pass everything to
 * showPrompt. showPrompt checks the registry for a duplicate, picks a light or dark palette,
 * builds the view tree and wires one-shot button and cancel handlers. It then shows the dialog
 * and, only after a successful show, records the handle and raises the shared counter.
 * applyPrivacyPolicy and hasThreatPrompt walk the same registry, and the small static helpers
 * supply pixel conversion, text views, buttons and layout params.
 */
package com.garnolio.guard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnolio.astra.hardened.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 原生消息弹窗；按标题与正文登记已显示的弹窗，避免重复弹出。
 */
abstract class NativePrompt {
  /**
   * Maps the dedup key built in showPrompt to the handle it shows. The entry is written only after
   * a successful show, and a later show of the same key replaces it once the old dialog is no
   * longer showing.
   */
  public static final HashMap<String, Handle> handles = new HashMap<String, Handle>();
  /**
   * Raised by one after each successful show in showPrompt and read by hasActivePrompt.
   */
  public static int activeCount;

  /** 对所有正在显示的弹窗重新应用隐私窗口策略。 */
  public static void applyPrivacyPolicy(final MainActivity activity) {
    // Entries whose dialog has closed are skipped, so only windows still on screen are re-flagged.
    for (final Handle handle : handles.values()) {
      if (handle.dialog.isShowing())
        PrivacyWindowPolicy.applyPrivacyFlag(activity, handle.dialog.getWindow());
    }
  }

  /** 显示普通提示弹窗；已有相同内容的弹窗正在显示时返回它。 */
  public static Handle show(
      final Context context,
      final String title,
      final String message,
      final String negativeText,
      final String positiveText,
      final Runnable negativeAction,
      final Runnable positiveAction,
      final int secondsLeft,
      final int overlayType) {
    // Plain prompts pass no icon and no identity, can be cancelled, and are not alert-styled or
    // high-risk. A title that starts with a threat prefix still gets the threat handling in
    // showPrompt.
    return showPrompt(
        context,
        title,
        message,
        negativeText,
        positiveText,
        null,
        negativeAction,
        positiveAction,
        secondsLeft,
        overlayType,
        true,
        false,
        false,
        false,
        null);
  }

  /**
   * Shows an alert about one app. The detail is prefixed according to hackerNoticeKind, and the
   * fixed title makes isThreatMessage true. The name, package and signature go into the identity
   * block, which also extends the dedup key.
   */
  public static Handle showHackerAlert(
      final Context context,
      final String detail,
      final String appName,
      final String packageName,
      final String signature,
      final Drawable appIcon,
      final Runnable negativeAction,
      final Runnable positiveAction,
      final String hackerNoticeKind) {
    // 按判定类型在详情前补上固定说明，详情从新行追加。
    String threatDetail = detail;
    // A null detail is treated as empty, so the prefix checks and the concatenation below cannot
    // throw.
    if (detail == null) threatDetail = "";
    String trustedMessage = threatDetail;
    // The match ignores case, and any other kind, including null, leaves the detail unchanged. The
    // startsWith test keeps the sentence from appearing twice when the caller already included it.
    // Example: kind "certain" with detail "X" gives the fixed sentence, a newline, then "X"; an
    // empty detail gives only the sentence.
    if ("certain".equalsIgnoreCase(hackerNoticeKind)) {
      if (!threatDetail.startsWith("该软件存在黑客行为，它会危害设备的安全")) {
        trustedMessage =
            "该软件存在黑客行为，它会危害设备的安全"
                + (threatDetail.isEmpty() ? "" : "\n" + threatDetail);
      }
    } else if ("suspect".equalsIgnoreCase(hackerNoticeKind)) {
      if (!threatDetail.startsWith("该软件可能存在黑客行为，但我们无法确定")) {
        trustedMessage =
            "该软件可能存在黑客行为，但我们无法确定"
                + (threatDetail.isEmpty() ? "" : "\n" + threatDetail);
      }
    }
    // secondsLeft 0 means no countdown and overlayType 0 keeps the default window type. alertStyle
    // true with highRisk false gives two buttons, skip and delete, in green and red.
    return showPrompt(
        context,
        "Hacker activity detection program",
        trustedMessage,
        "跳过",
        "删除",
        appIcon,
        negativeAction,
        positiveAction,
        0,
        0,
        true,
        true,
        false,
        false,
        new AntivirusIdentity(appName, packageName, signature));
  }

  /**
   * canDismiss controls cancelling with back. alertStyle gives green and red button colours, and
   * also the red-tinted panel when there is no identity. highRisk shows only the positive button
   * and runs its action without dismissing. announcementDocument sends the message through
   * AnnouncementRenderer instead of the Markdown-to-HTML path. Returns the existing handle for a
   * duplicate, null for a threat title while EmergencyPrompt is active, and otherwise the new
   * handle.
   */
  public static Handle showPrompt(
      final Context context,
      final String title,
      final String message,
      final String negativeText,
      final String positiveText,
      final Drawable appIcon,
      final Runnable negativeAction,
      final Runnable positiveAction,
      final int secondsLeft,
      final int overlayType,
      final boolean canDismiss,
      final boolean alertStyle,
      final boolean highRisk,
      final boolean announcementDocument,
      final AntivirusIdentity antivirusIdentity) {
    final Context dialogContext = context;
    final boolean hackerAlert = isThreatMessage(title);
    // A threat alert with overlay permission is built on the application context and later given
    // TYPE_APPLICATION_OVERLAY, which lets the window show without an activity. All other prompts
    // attach to the caller's context.
    final boolean canUseOverlay = hackerAlert && Settings.canDrawOverlays(dialogContext);
    final Context windowContext =
        canUseOverlay ? dialogContext.getApplicationContext() : dialogContext;
    // Checked before any view is built, so a suppressed threat prompt costs nothing and returns
    // null.
    if (hackerAlert && EmergencyPrompt.isActive()) return null;
    // Example: title "T", message "M", package "p" and signature "s" give "T\nM\np\ns", and with
    // no identity the key is just "T\nM". Two alerts with the same text for different packages
    // therefore get separate dialogs.
    final String key =
        title + "\n" + message
            + (antivirusIdentity == null
                ? ""
                : "\n" + antivirusIdentity.packageName + "\n" + antivirusIdentity.signature);
    final Handle existing = handles.get(key);
    // A stale entry whose dialog has closed falls through here, and the new handle overwrites it
    // at the put below.
    if (existing != null && existing.dialog.isShowing()) return existing;
    // 弹窗跟随 "ui" 偏好中的显式浅色/深色设置；"system" 时按系统夜间模式判断。
    final boolean darkPrompt;
    final String promptTheme =
        dialogContext
            .getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("theme", "system");
    // Any value other than "dark" or "system", including an unknown string, gives the light
    // palette.
    if ("dark".equals(promptTheme)) darkPrompt = true;
    else if ("system".equals(promptTheme))
      darkPrompt =
          (dialogContext.getResources().getConfiguration().uiMode
                  & Configuration.UI_MODE_NIGHT_MASK)
              == Configuration.UI_MODE_NIGHT_YES;
    else darkPrompt = false;
    // The red tint applies only to alert style without an identity. showHackerAlert always passes
    // an identity, so its title, background and divider stay neutral while its message text turns
    // red.
    final int titleColor =
        alertStyle && antivirusIdentity == null
            ? (darkPrompt ? 0xFFFFD6D9 : 0xFF9F1828)
            : (darkPrompt ? 0xFFF2F2F2 : 0xFF17191F);
    final int secondaryTextColor = darkPrompt ? 0xFFB8B8B8 : 0xFF50545C;
    final int dividerColor = darkPrompt ? 0xFF444444 : 0xFFE5E7EB;
    // windowContext owns the window, while every view below is created with dialogContext.
    final Dialog dialog =
        new Dialog(
            windowContext,
            darkPrompt
                ? android.R.style.Theme_Material_Dialog_NoActionBar
                : android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    final LinearLayout root = new LinearLayout(dialogContext);
    root.setOrientation(LinearLayout.VERTICAL);
    // No bottom padding, so the button bar sits against the rounded bottom edge.
    root.setPadding(
        dpToPx(dialogContext, 24), dpToPx(dialogContext, 22), dpToPx(dialogContext, 24), 0);
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(
        alertStyle && antivirusIdentity == null
            ? (darkPrompt ? 0xFF3A2023 : 0xFFFFF4F4)
            : (darkPrompt ? 0xFF242424 : 0xFFFFFFFF));
    shape.setCornerRadius(dpToPx(dialogContext, 24));
    if (alertStyle && antivirusIdentity == null) {
      shape.setStroke(dpToPx(dialogContext, 2), darkPrompt ? 0xFFE36A73 : 0xFFD92D3D);
    }
    root.setBackground(shape);
    final TextView titleView = new TextView(dialogContext);
    titleView.setText(title);
    titleView.setTextColor(titleColor);
    titleView.setTextSize(19);
    titleView.setGravity(Gravity.START);
    titleView.setPadding(0, 0, 0, dpToPx(dialogContext, 12));
    root.addView(titleView, createFullWidthParams());
    // This standalone icon is used only when no identity is given; with an identity the icon moves
    // into the identity block.
    if (appIcon != null && antivirusIdentity == null) {
      final ImageView iconView = new ImageView(dialogContext);
      iconView.setImageDrawable(appIcon);
      iconView.setContentDescription("应用图标");
      final LinearLayout.LayoutParams iconParams =
          new LinearLayout.LayoutParams(
              dpToPx(dialogContext, 48), dpToPx(dialogContext, 48));
      iconParams.bottomMargin = dpToPx(dialogContext, 12);
      root.addView(iconView, iconParams);
    }

    TextView messageView = new TextView(dialogContext);
    // Identity alerts show the detail in red in both themes.
    messageView.setTextColor(antivirusIdentity == null ? secondaryTextColor : 0xFFD6404F);
    messageView.setTextSize(14);
    messageView.setGravity(Gravity.START);
    AnnouncementRenderer announcementRenderer;
    if (announcementDocument) {
      announcementRenderer = null;
      // The renderer's constructor and renderText may throw. On a RuntimeException the message
      // falls back to plain text and the handle gets a null renderer rather than a half-built one.
      try {
        announcementRenderer = new AnnouncementRenderer(messageView, darkPrompt);
        announcementRenderer.renderText(message);
      } catch (RuntimeException error) {
        // 排版失败时释放已打开的资源，退回纯文本。
        if (announcementRenderer != null) announcementRenderer.close();
        messageView.setText(message);
        AppLog.log(
            "WARN",
            "announcement",
            "公告排版失败：" + error.getClass().getSimpleName());
        announcementRenderer = null;
      }
    } else {
      // 先转义 HTML，再把简单的 Markdown 标题、粗体、列表和换行转换为 HTML 标签。
      final CharSequence richMessage;
      // A null message renders as empty text.
      if (message == null) {
        richMessage = "";
      } else {
        final String escaped = TextUtils.htmlEncode(message);
        // Encoding first makes any HTML in the message appear as text, so only the tags added by
        // these replacements are read as markup. CR and CRLF are turned into \n first so the (?m)
        // line anchors and the <br> step see one separator. A literal backslash-n pair also
        // becomes a line break. Example: "## Note\n**a** & b" becomes
        // "<big><b>Note</b></big><br><b>a</b> &amp; b".
        richMessage =
            Html.fromHtml(
                escaped == null
                    ? ""
                    : escaped
                        .replace("\r\n", "\n")
                        .replace('\r', '\n')
                        .replaceAll("(?m)^###[ \\t]+(.+)$", "<b>$1</b>")
                        .replaceAll("(?m)^##[ \\t]+(.+)$", "<big><b>$1</b></big>")
                        .replaceAll("(?m)^#[ \\t]+(.+)$", "<big><big><b>$1</b></big></big>")
                        .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                        .replaceAll("(?m)^[-*][ \\t]+(.+)$", "\u2022 $1")
                        .replace("\\n", "<br>")
                        .replace("\n", "<br>"),
                0);
      }
      messageView.setText(richMessage);
      announcementRenderer = null;
    }
    messageView.setHorizontallyScrolling(false);
    messageView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
    // Adds 2 dp of extra space plus a 1.12 multiplier between lines.
    messageView.setLineSpacing(dpToPx(dialogContext, 2), 1.12f);
    messageView.setPadding(0, 0, 0, dpToPx(dialogContext, 20));
    // The same context serves as the ScrollView's own context and as the source of display metrics
    // for its height cap. The identity picks the 60% cap over the 78% one.
    final ScrollView textScroller =
        new NativePrompt$1(dialogContext, dialogContext, antivirusIdentity);
    // Plain prompts scroll only the message. Identity alerts scroll a column with the message
    // first, then the icon and the name, package and signature rows.
    if (antivirusIdentity == null) {
      textScroller.addView(messageView);
    } else {
      final LinearLayout detailContent = new LinearLayout(dialogContext);
      detailContent.setOrientation(LinearLayout.VERTICAL);
      detailContent.addView(messageView, createFullWidthParams());
      final LinearLayout identityBlock = new LinearLayout(dialogContext);
      identityBlock.setOrientation(LinearLayout.HORIZONTAL);
      identityBlock.setGravity(Gravity.TOP);
      final ImageView iconView = new ImageView(dialogContext);
      // Falls back to a bundled drawable when the caller has no icon, so the identity block always
      // has an image.
      if (appIcon != null) iconView.setImageDrawable(appIcon);
      else iconView.setImageResource(R.drawable.ic_apps);
      iconView.setContentDescription("应用图标");
      final LinearLayout.LayoutParams iconParams =
          new LinearLayout.LayoutParams(
              dpToPx(dialogContext, 56), dpToPx(dialogContext, 56));
      iconParams.rightMargin = dpToPx(dialogContext, 16);
      identityBlock.addView(iconView, iconParams);

      final LinearLayout identityText = new LinearLayout(dialogContext);
      identityText.setOrientation(LinearLayout.VERTICAL);
      // An unknown app name is shown as a generic APK label. The package and signature rows are
      // added only when they are non-empty.
      final String displayName =
          antivirusIdentity.label == null || antivirusIdentity.label.isEmpty()
              ? "APK 文件"
              : antivirusIdentity.label;
      identityText.addView(
          createTextView(dialogContext, displayName, 16, titleColor, true),
          createFullWidthParams());
      if (antivirusIdentity.packageName != null && !antivirusIdentity.packageName.isEmpty())
        identityText.addView(
            createTextView(dialogContext, antivirusIdentity.packageName, 14, titleColor, false),
            createFullWidthParams());
      if (antivirusIdentity.signature != null && !antivirusIdentity.signature.isEmpty())
        identityText.addView(
            createTextView(dialogContext, antivirusIdentity.signature, 13, secondaryTextColor, false),
            createFullWidthParams());
      // Zero width with weight 1 gives the text column the space left after the 56 dp icon and its
      // 16 dp margin.
      identityBlock.addView(
          identityText,
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      detailContent.addView(identityBlock, createFullWidthParams());
      detailContent.setPadding(0, 0, 0, dpToPx(dialogContext, 20));
      textScroller.addView(detailContent);
    }
    root.addView(textScroller, new LinearLayout.LayoutParams(-1, -2));
    final View divider = new View(dialogContext);
    // Alert style without an identity draws the divider in the same red as the panel border.
    divider.setBackgroundColor(
        alertStyle && antivirusIdentity == null
            ? (darkPrompt ? 0xFFE36A73 : 0xFFD92D3D)
            : dividerColor);
    root.addView(divider, new LinearLayout.LayoutParams(-1, dpToPx(dialogContext, 1)));
    final LinearLayout buttonBar = new LinearLayout(dialogContext);
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    root.addView(buttonBar, new LinearLayout.LayoutParams(-1, dpToPx(dialogContext, 52)));

    // 一次性标记，保证按钮与取消回调只处理一次。
    final AtomicBoolean closed = new AtomicBoolean();
    // Alert style colours the negative button green to set it apart from the red positive one.
    final int negativeTextColor = alertStyle
        ? (darkPrompt ? 0xFF8FE3AE : 0xFF16803C)
        : secondaryTextColor;
    final Button negativeButton = createButton(dialogContext, negativeTextColor, negativeText == null ? "关闭" : negativeText);
    // 非警告样式的确认按钮使用 "ui" 偏好中的强调色。
    final int positiveColor = alertStyle
        ? (darkPrompt ? 0xFFFF9AA2 : 0xFFD92D3D)
        : dialogContext
            .getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getInt("accent", darkPrompt ? 0xFF8EB9FF : 0xFF2459A6);
    final Button positiveButton = createButton(dialogContext, positiveColor, positiveText);
    // In high-risk mode the negative button is built and given a listener but never added to the
    // bar.
    if (highRisk) {
      // 只有一个动作时确认按钮占满整行。
      final LinearLayout.LayoutParams singleButtonParams =
          new LinearLayout.LayoutParams(0, -1, 1);
      buttonBar.addView(positiveButton, singleButtonParams);
    } else if (positiveText == null) {
      buttonBar.addView(negativeButton, new LinearLayout.LayoutParams(0, -1, 1));
    } else {
      buttonBar.addView(negativeButton, new LinearLayout.LayoutParams(0, -1, 1));
      final View separator = new View(dialogContext);
      separator.setBackgroundColor(dividerColor);
      buttonBar.addView(separator, new LinearLayout.LayoutParams(dpToPx(dialogContext, 1), -1));
      buttonBar.addView(positiveButton, new LinearLayout.LayoutParams(0, -1, 1));
    }

    if (hackerAlert) {
      // 在弹窗内容上叠加扫描描边。
      final FrameLayout overlayLayout = new FrameLayout(dialogContext);
      overlayLayout.addView(root, new FrameLayout.LayoutParams(-1, -2));
      final AntivirusScanBorderView border =
          new AntivirusScanBorderView(dialogContext, dpToPx(dialogContext, 24));
      border.setScanning(true);
      overlayLayout.addView(border, new FrameLayout.LayoutParams(-1, -1));
      dialog.setContentView(overlayLayout);
    } else {
      dialog.setContentView(root);
    }
    // Touches outside never cancel; back cancels only when canDismiss is true.
    dialog.setCancelable(canDismiss);
    dialog.setCanceledOnTouchOutside(false);
    final Window window = dialog.getWindow();
    if (window != null) {
      // 圆角由 root 绘制；窗口本身使用透明背景。
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      PrivacyWindowPolicy.applyPrivacyFlag(dialogContext, window);
      WindowManager.LayoutParams windowParams = window.getAttributes();
      // Dims whatever is behind the dialog to 35%.
      windowParams.dimAmount = 0.35f;
      window.setAttributes(windowParams);
      // 有悬浮窗权限时黑客检测提示以系统悬浮窗显示，可覆盖其他应用。
      if (canUseOverlay) {
        // A caller's overlayType is used only for prompts that are not threats; a threat prompt
        // without overlay permission keeps the default window type.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.setGravity(Gravity.CENTER);
      } else if (!hackerAlert && overlayType != 0) window.setType(overlayType);
      // Android 12+ 隐藏其他应用的悬浮窗，防止遮挡弹窗诱导点击。
      if (!canUseOverlay && Build.VERSION.SDK_INT >= 31) {
        try {
          // Only non-overlay windows hide other apps' overlays. If the system refuses, the dialog
          // still shows and only a warning is logged.
          ApiCompat.hideOverlayWindows(window);
        } catch (SecurityException | UnsupportedOperationException ignored) {
          AppLog.log("WARN", "prompt", "系统拒绝隐藏外部悬浮窗：" + ignored.getClass().getSimpleName());
        }
      }
    }
    // The closed flag lets whichever of negative, positive or cancel fires first run its action;
    // later events are ignored. A null negativeAction (announcements pass none) only closes.
    negativeButton.setOnClickListener(_v -> {if (closed.compareAndSet(false, true)) {
      // The dialog is dismissed before negativeAction runs.
      dialog.dismiss();if (negativeAction != null) negativeAction.run();
}});
    if (positiveText != null) positiveButton.setOnClickListener(v -> {if (closed.compareAndSet(false, true)) {
      // Normal prompts dismiss first and run positiveAction 150 ms later on the main looper.
      // High-risk prompts leave the dialog open and run the action at once.
      if (!highRisk) dialog.dismiss();
      if (highRisk) positiveAction.run();
      else new Handler(Looper.getMainLooper()).postDelayed(positiveAction, 150);
}});
    // Cancel shares the closed flag, so back after a button click does nothing. Closing through
    // dismiss() does not call the cancel listener.
    if (canDismiss) dialog.setOnCancelListener(_d -> {if (closed.compareAndSet(false, true) && negativeAction != null) negativeAction.run();});

    // The handle's key is the title, not the dedup key, which lets hasThreatPrompt test it with
    // isThreatMessage.
    final Handle handle = new Handle(dialog, messageView, announcementRenderer, title);
    try {
      // If show throws, nothing has been recorded yet: the registry, the counter and the posted
      // tasks below are untouched.
      dialog.show();
    } catch (RuntimeException showError) {
      // 显示失败时释放已打开的公告资源，再把异常交给调用方。
      if (announcementRenderer != null) announcementRenderer.close();
      throw showError;
    }
    // Threat alerts vibrate and play a tone after showing. Failures are swallowed so they cannot
    // undo the visible dialog.
    if (hackerAlert && !EmergencyPrompt.isActive()) {
      try {
        final Vibrator vibrator =
            (Vibrator) dialogContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The waveform alternates off and on: 0 ms off, 65 on, 85 off, 65 on, with no repeat.
        if (vibrator != null && vibrator.hasVibrator())
          vibrator.vibrate(
              VibrationEffect.createWaveform(new long[] {0, 65, 85, 65}, -1));
      } catch (RuntimeException ignored) {}
      try {
        // Tone volume is 65 on the 0–100 scale of the notification stream.
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65);
        tone.startTone(28, 85);
        final Handler master = new Handler(Looper.getMainLooper());
        master.postDelayed(new ToneStopper(tone, 0), 145L);
        master.postDelayed(new ToneStopper(tone, 1), 280L);
      } catch (RuntimeException ignored) {}
    }
    // Recorded only after a successful show, so a failed show leaves no handle behind.
    handles.put(key, handle);
    activeCount++;
    NativeNotice.mainHandler.post(new NativeNoticeToggleTask(true));
    RuntimeOverlay.dialogSwitchRequest = true;
    RuntimeOverlay.handler.post(new BubbleCleanupTask(14));
    // Set after the handle and key exist so the listener can receive both.
    dialog.setOnDismissListener(new DismissListener(handle, 2, key));

    if (window != null) {
      // Example: a 1080 px wide screen at density 3 gives min(1080 − 120, 1260) = 960 px, and the
      // height wraps the content.
      window.setLayout(
          // 宽度为屏宽减 40dp，但最宽不超过 420dp，避免大屏上消息框过宽。
          Math.min(
              dialogContext.getResources().getDisplayMetrics().widthPixels
                  - dpToPx(dialogContext, 40),
              dpToPx(dialogContext, 420)),
          -2);
    }

    // Needs both a positive count and a positive button. Example: secondsLeft 5 starts a 5000 ms
    // timer whose label counts down from 5.
    if (secondsLeft > 0 && positiveText != null) {
      // 倒计时结束前确认按钮不可用。
      positiveButton.setEnabled(false);
      new NativePrompt$2(secondsLeft * 1000L, positiveButton, positiveText, dialog).start();
    }
    return handle;
  }

  public static Button createButton(final Context c, final int color, final String text) {
    // Creates the button in borderless style and keeps the text's case.
    final Button button = new Button(c, null, android.R.attr.borderlessButtonStyle);
    button.setText(text);
    button.setTextColor(color);
    button.setTextSize(15);
    button.setAllCaps(false);
    // Drops touches that arrive while another visible window covers the button.
    button.setFilterTouchesWhenObscured(true);
    button.setOnTouchListener(new FlagTouchListener(0));
    return button;
  }

  /** 在 Android 主线程上执行任务；已在主线程时直接执行。 */
  public static void postToMainThread() {
    // On the main thread the task runs at once, before this method returns; from any other thread
    // it is queued and runs later.
    final BubbleCleanupTask action = new BubbleCleanupTask(13);
    if (Looper.myLooper() == Looper.getMainLooper()) action.run();
    else new Handler(Looper.getMainLooper()).post(action);
  }

  /** 当前是否有已显示过的弹窗计数。 */
  public static boolean hasActivePrompt() {
    // Reads the counter that showPrompt raises after each successful show.
    return activeCount > 0;
  }

  /** 当前是否有正在显示的黑客检测提示。 */
  public static boolean hasThreatPrompt() {
    for (final Handle handle : handles.values()) {
      // handle.key holds the title, so this checks each showing dialog's title.
      if (handle.dialog.isShowing() && isThreatMessage(handle.key)) return true;
    }
    return false;
  }

  public static int dpToPx(final Context c, final int dp) {
    // Example: 24 dp at density 2.75 gives round(66.0) = 66 px.
    return Math.round(dp * c.getResources().getDisplayMetrics().density);
  }

  public static TextView createTextView(
      final Context c,
      final String text,
      final int textSizeSp,
      final int color,
      final boolean bold) {
    final TextView view = new TextView(c);
    view.setText(text);
    view.setTextSize(textSizeSp);
    view.setTextColor(color);
    view.setSingleLine(false);
    view.setHorizontallyScrolling(false);
    view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    view.setPadding(0, 0, 0, dpToPx(c, 6));
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * 判断标题是否属于黑客检测提示。
   *
   * @param title 弹窗标题。
   * @return 标题以黑客检测提示的固定前缀开头时为 true。
   */
  public static boolean isThreatMessage(final String title) {
    // A title counts as a threat if it begins with either of the two prefixes, so longer titles
    // that start with them also match.
    return title != null
        && (title.startsWith("Hacker activity detection program")
            || title.startsWith("Hacker activity detected"));
  }

  /** 全宽、高度自适应的布局参数。 */
  public static LinearLayout.LayoutParams createFullWidthParams() {
    // -1 means match-parent width and -2 means wrap-content height.
    return new LinearLayout.LayoutParams(-1, -2);
  }

  /** 已显示弹窗的句柄。 */
  public static final class Handle {
    public final Dialog dialog;
    public final TextView messageView;
    // 公告排版资源；普通提示为 null。
    public final AnnouncementRenderer renderer;
    public final String key;
    public Runnable dismissAction;
    public boolean dismissed;

    public Handle(
        final Dialog d,
        final TextView m,
        final AnnouncementRenderer announcementRenderer,
        final String k) {
      dialog = d;
      messageView = m;
      renderer = announcementRenderer;
      // A null title becomes an empty key, so isThreatMessage gets a string.
      key = k == null ? "" : k;
    }

    public final void dismiss() {
      dialog.dismiss();
    }

  }

  /**
   * Giving an identity switches showPrompt to the identity layout and the neutral palette, and
   * adds the package and signature to the dedup key. Any field may be null.
   */
  public static final class AntivirusIdentity {
    public final String label;
    public final String packageName;
    public final String signature;

    public AntivirusIdentity(final String label, final String packageName, final String signature) {
      this.label = label;
      this.packageName = packageName;
      this.signature = signature;
    }
  }
}
