/*
 * Turns a status reply from the debugging-based authorization path into the next step shown to the
 * user. Mode 0 checks in a fixed order: service started, wireless not required, Android below 11,
 * notifications not authorized, then pairing progress; the first match decides the notice. Any
 * other mode only shows the reply's message.
 */
package com.garnolio.guard;

import android.os.Build;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class WirelessPairingCallback implements Consumer<JSONObject> {
    public final int mode;
    public final NativeHomeUi home;
    /**
     * Picks the fallback text in the non-zero mode and, in mode 0, whether the wireless checks
     * apply at all.
     */
    public final boolean wirelessRequired;

    public WirelessPairingCallback(int mode, NativeHomeUi home, boolean wirelessRequired) {
        this.mode = mode;
        this.home = home;
        this.wirelessRequired = wirelessRequired;
    }

    @Override
    public void accept(JSONObject status) {
        if (mode != 0) {
            home.showNotice(status.optString("message", wirelessRequired ? "已放行" : "权限选择已保存"));
            return;
        }
        if (status.optBoolean("serviceStarted")) {
            home.authorizing = false;
            home.openSection("builtin");
            home.sendRequest("finishAuthorization", new JSONObject(), null);
        } else if (!wirelessRequired) {
            home.showNotice("请在电脑执行启动命令，等待服务连接");
        } else if (Build.VERSION.SDK_INT < 30) {
            home.showNotice("无线调试需要 Android 11 或更高版本");
        } else if (!home.settings.optBoolean("notificationAuthorized")) {
            home.showNotice("请允许通知，以便输入配对码");
        } else {
            String pairingHint = status.optString("pairingHint");
            String pairingState = status.optString("pairingState");
            // With no hint, or pairing idle or just started, the notice depends on whether the
            // device is already paired; otherwise pairingHint is shown as is.
            if (pairingHint.isEmpty() || "idle".equals(pairingState) || "started".equals(pairingState)) {
                if (status.optBoolean("wirelessPaired")) {
                    home.showNotice("已配对，请开启无线调试后点击连接并启动");
                } else {
                    home.showNotice("请开启无线调试，在通知栏输入配对码");
                }
            } else {
                home.showNotice(pairingHint);
            }
        }
    }
}
