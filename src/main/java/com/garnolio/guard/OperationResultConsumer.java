/*
 * Handles replies chosen by mode. Modes 0 to 3 read the reply as a JSONObject. When its ok flag is
 * true, the threat described by params is resolved. Otherwise the reply's message is shown, or a
 * fallback text for that mode. Any other mode takes a String reply and stores it under
 * shakeSensitivity in params.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationResultConsumer implements Consumer {
    public final NativeHomeUi home;
    public final JSONObject params;
    public final int mode;

    public OperationResultConsumer(NativeHomeUi home, JSONObject params, int mode) {
        this.mode = mode;
        this.home = home;
        this.params = params;
    }

    @Override
    public final void accept(Object response) {
        switch (mode) {
            case 0:
                // A response that is not a JSONObject throws ClassCastException here.
                JSONObject result = (JSONObject) response;
                NativeHomeUi home = this.home;
                // optBoolean gives false when ok is absent or not boolean-like, so a reply without
                // it counts as failure.
                if (result.optBoolean("ok")) {
                    home.resolveThreat(this.params);
                } else {
                    home.showNotice(result.optString("message", "文件删除失败"));
                }
                return;
            case 1:
                result = (JSONObject) response;
                home = this.home;
                if (result.optBoolean("ok")) {
                    home.resolveThreat(this.params);
                } else {
                    home.showNotice(result.optString("message", "删除未完成"));
                }
                return;
            case 2:
                result = (JSONObject) response;
                home = this.home;
                if (result.optBoolean("ok")) {
                    home.resolveThreat(this.params);
                } else {
                    home.showNotice(result.optString("message", "跳过失败"));
                }
                return;
            case 3:
                result = (JSONObject) response;
                home = this.home;
                if (result.optBoolean("ok")) {
                    home.resolveThreat(this.params);
                } else {
                    home.showNotice(result.optString("message", "跳过失败"));
                }
                return;
            default:
                // Writes into the params object held by this consumer, so every holder of that
                // same object sees the new value.
                JSONObject params = this.params;
                String value = (String) response;
                try {
                    params.put("shakeSensitivity", value);
                } catch (JSONException ignored) {}
                return;
        }
    }
}
