/*
 * Processes the JSON result of an authorization attempt on the given channel and moves the home UI
 * to the matching next step. A result that arrives after navigationCount has changed only ends its
 * progress notice session. Otherwise the fields are tested in a fixed order: needsPairing,
 * awaitingAuthorization, a false ok, the wireless-debugging guide case, needsManual, and then
 * serviceStarted or active. A result that matches none of these schedules another status check.
 */
package com.garnolio.guard;

import android.app.Activity;

import com.garnolio.guard.adb.AdbWireless;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class AuthorizationResultConsumer implements Consumer {
  public final NativeHomeUi home;
  public final int generation;
  public final long noticeSessionId;
  public final String channel;

  public AuthorizationResultConsumer(final NativeHomeUi home, final int generation, final long noticeSessionId, final String channel) {
    this.home = home;
    this.generation = generation;
    this.noticeSessionId = noticeSessionId;
    this.channel = channel;
  }

  @Override
  public void accept(final Object value) {
    final JSONObject result = (JSONObject) value;
    final NativeHomeUi owner = this.home;
    final Activity activity = owner.activity;
    if (generation != owner.navigationCount) {
      AuthorizationProgressNotice.endSession(noticeSessionId);
      return;
    }
    owner.autoRefresh = true;
    owner.requestStatus();
    // Tested before ok, so a result that asks for pairing goes to pairing whatever its ok flag
    // says.
    if (result.optBoolean("needsPairing")) {
      owner.cancelPendingNotice();
      // On the built-in guide page, pairing starts at once. From any other page, the guide is
      // first opened with the wireless ADB appearance.
      if ("builtin-guide".equals(owner.currentPage)) {
        if (AdbPairingService.prepare(activity)) {
          owner.openDeveloperSettings(true);
        } else {
          owner.showNotice("配对通知未启动");
        }
      } else {
        owner.appearanceJson = "adb_wireless";
        owner.openSection("builtin-guide");
        owner.showNotice("请按指引在通知栏输入配对码");
      }
      return;
    }
    if (result.optBoolean("awaitingAuthorization")) {
      owner.showNotice(result.optString("message", "等待授权"));
      owner.scheduleStatusRecheck(owner.navigationCount, 20, 6000L);
      return;
    }
    if (!result.optBoolean("ok")) {
      owner.cancelPendingNotice();
      owner.authorizing = false;
      final String txt = "通道：" + channel + "\n原因："
          + result.optString("message", "操作未完成")
          + "\n\n"
          + NativeHomeUi.buildEvidence(result.optString("evidence", ""),
          result.optString("launchLog", ""));
      owner.showTextDialog("启动失败",
          txt != null
              ? txt.length() <= 1600 ? txt
              : txt.substring(0, 1600) + "\n…（已截断，完整内容见「启动证据」）"
              : "");
      return;
    }
    // Reached only when ok is true. On the guide page with the wireless channel, an earlier
    // pairing lets the connection go ahead; otherwise the pairing notification is started.
    if ("builtin-guide".equals(owner.currentPage)
        && "adb_wireless".equals(channel)) {
      if (AdbWireless.wasPaired(activity)) {
        owner.cancelPendingNotice();
        owner.showNotice("正在连接无线调试…");
        owner.scheduleStatusRecheck(owner.navigationCount, 20, 2000L);
      } else if (AdbPairingService.prepare(activity)) {
        owner.cancelPendingNotice();
        owner.openDeveloperSettings(true);
        owner.showNotice("请在无线调试中输入配对码");
        owner.scheduleStatusRecheck(owner.navigationCount, 20, 4000L);
      } else {
        owner.cancelPendingNotice();
        owner.showNotice("配对通知未启动，请检查通知权限与系统版本");
      }
      return;
    }
    if ("builtin-guide".equals(owner.currentPage)
        && result.optBoolean("needsManual")) {
      owner.cancelPendingNotice();
      owner.copyCommand(result.optString("command"));
      owner.showNotice("已复制，请在电脑 ADB shell 中执行");
      owner.scheduleStatusRecheck(owner.navigationCount, 20, 2000L);
      return;
    }
    if (result.optBoolean("serviceStarted", false)
        || result.optBoolean("active", false)) {
      owner.cancelPendingNotice();
      // On success the authorization state is cleared and the built-in page is shown, with the
      // render markers reset before the refresh. A finishAuthorization request is then sent.
      BuiltInPrivilegeService.markAuthorizationCompleted(activity);
      owner.authorizing = false;
      owner.authorizationSelection = null;
      owner.currentPage = "builtin";
      owner.forceRefresh = true;
      owner.renderedState = "";
      owner.refreshContent();
      owner.sendRequest("finishAuthorization", new JSONObject(), null);
      return;
    }
    owner.scheduleStatusRecheck(owner.navigationCount, 20, 4000L);
  }
}
