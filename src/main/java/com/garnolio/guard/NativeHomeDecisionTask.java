/*
 * Runs a home-screen action that takes one string, held in requestId whatever its role: it is the
 * dialog message in kind 0, a request id in the JSON payloads of kinds 1 to 4, an authorization
 * method name in kind 5, and the item passed to the recovery chooser otherwise. Kinds 1 to 4 each
 * send one request with one fixed extra field.
 */
package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Runs a home screen action that needs a string argument, selected by {@code kind}. */
public final class NativeHomeDecisionTask implements Runnable {
    public final NativeHomeUi ui;
    public final String requestId;
    public final int kind;

    public NativeHomeDecisionTask(NativeHomeUi ui, String requestId, int kind) {
        this.ui = ui;
        this.requestId = requestId;
        this.kind = kind;
    }

    public final void run() {
        switch (kind) {
            case 0: {
                NativeHomeUi ui = this.ui;
                // Root availability is read when the dialog opens, not when the button is clicked.
                boolean isRoot = ui.rootAvailable;
                
                MaterialAlertDialogBuilder builder = ui.createDialogBuilder()
                        .setTitle("\u79fb\u51fa\u767d\u540d\u5355\uff1f");
                builder.setMessage(requestId);
                builder.setNegativeButton("\u53d6\u6d88", null);
                builder.setPositiveButton("\u79fb\u51fa", new DialogClickListener2(ui, isRoot, requestId));
                builder.show();
                break;
            }
            case 1: {
                JSONObject payload = NativeHomeUi.jsonOf("requestId", requestId);
                try {
                    payload.put("intervene", true);
                } catch (JSONException unused) {
                }
                // Kinds 1 and 2 differ only in intervene true or false, and only kind 1 gets a
                // result callback, with code 7.
                ui.sendRequest("builtinBlockedDecision", payload, new ResultCallback(ui, null, 7));
                break;
            }
            case 2: {
                JSONObject payload = NativeHomeUi.jsonOf("requestId", requestId);
                try {
                    payload.put("intervene", false);
                } catch (JSONException unused) {
                }
                ui.sendRequest("builtinBlockedDecision", payload, null);
                break;
            }
            case 3: {
                JSONObject payload = NativeHomeUi.jsonOf("requestId", requestId);
                try {
                    payload.put("mode", 2);
                } catch (JSONException unused) {
                }
                // Kinds 3 and 4 send mode 2 and mode 0, with callback codes 6 and 3.
                ui.sendRequest("approveBuiltinPrivilege", payload, new ResultCallback(ui, null, 6));
                break;
            }
            case 4: {
                JSONObject payload = NativeHomeUi.jsonOf("requestId", requestId);
                try {
                    payload.put("mode", 0);
                } catch (JSONException unused) {
                }
                ui.sendRequest("approveBuiltinPrivilege", payload, new ResultCallback(ui, null, 3));
                break;
            }
            case 5: {
                // Stored before branching, so both paths leave the chosen method in
                // appearanceJson.
                ui.appearanceJson = requestId;
                // ADB methods go through the guide first; others start directly.
                if ("adb_usb".equals(requestId) || "adb_wireless".equals(requestId)) {
                    ui.openSection("builtin-guide");
                } else {
                    ui.startBuiltinAuthorization(requestId);
                }
                break;
            }
            default: {
                NativeHomeUi ui = this.ui;
                
                MaterialAlertDialogBuilder builder = ui.createDialogBuilder()
                        .setTitle("\u6062\u590d\u5904\u7406");
                String[] items = new String[]{"\u89e3\u9664\u9650\u5236\u5e76\u6062\u590d", "\u76f4\u63a5\u5220\u9664"};
                // The tapped index, 0 or 1, reaches the handler together with requestId.
                builder.setItems(items, new DialogClickHandler2(ui, requestId, 1));
                builder.setNegativeButton("\u53d6\u6d88", null);
                builder.show();
                break;
            }
        }
    }
}
