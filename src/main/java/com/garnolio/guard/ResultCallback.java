/*
 * Wraps a result callback for NativeHomeUi, chosen by mode. Mode 0 passes every authorization
 * result to the callback. Any other mode passes the result on only when "ok" is true and otherwise
 * shows the result's message. Both modes catch callback failures, log them and notify the user,
 * then re-enable auto refresh and request a fresh status.
 */
package com.garnolio.guard;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ResultCallback implements Consumer {
    public final int mode;
    public final NativeHomeUi ui;
    public final Consumer callback;

    public ResultCallback(NativeHomeUi ui, Consumer callback, int mode) {
        this.mode = mode;
        this.ui = ui;
        this.callback = callback;
    }

    @Override
    public void accept(Object value) {
        JSONObject payload = (JSONObject) value;
        if (mode == 0) {
            JSONObject result = payload;
            NativeHomeUi ui = this.ui;
            Consumer callback = this.callback;
            if (callback != null) {
                try {
                    callback.accept(result);
                } catch (Throwable error) {
                    AppLog.log(
                            "ERROR",
                            "authorizationCallback",
                            error.getClass().getSimpleName() + ": " + error.getMessage()
                    );
                    ui.authorizing = false;
                    ui.showNotice("授权流程中断，请重试");
                }
            }
            // Reached whether or not the callback threw, so status is refreshed after each result.
            ui.autoRefresh = true;
            ui.requestStatus();
        } else {
            JSONObject result = payload;
            NativeHomeUi ui = this.ui;
            try {
                if (result.optBoolean("ok")) {
                    Consumer callback = this.callback;
                    if (callback != null) callback.accept(result);
                } else {
                    // A failed result shows its "message", or a default text when that key is
                    // absent.
                    ui.showNotice(result.optString("message", "操作未完成"));
                }
            } catch (Throwable error) {
                AppLog.log(
                        "ERROR",
                        "uiCallback",
                        error.getClass().getSimpleName() + ": " + error.getMessage()
                );
                ui.showNotice("操作未完成，请重试");
            }
            ui.autoRefresh = true;
            ui.requestStatus();
        }
    }

}
