/*
 * Handles two kinds of asynchronous results for the home UI, chosen by kind. Kind 0 takes a
 * Boolean and sends a setBuiltinAppPermission request for the package held in subject. Any other
 * kind takes a command result JSON object and clears the busy flag. Then, unless the activity is
 * finishing or destroyed, it shows either a short notice or a dialog with a scrollable, selectable
 * monospace report, and turns auto refresh back on.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class CommandResultConsumer implements Consumer {
    public final int kind;
    public final NativeHomeUi ui;
    /**
     * Holds a package name for kind 0 and the dialog title for the other kinds.
     */
    public final String subject;

    public CommandResultConsumer(NativeHomeUi nativeHomeUi, String str, int i) {
        this.kind = i;
        this.ui = nativeHomeUi;
        this.subject = str;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0: {
                Boolean bool = (Boolean) obj;
                String str = this.subject;
                JSONObject params = NativeHomeUi.jsonOf("packageName", str);
                try {
                    params.put("enabled", bool);
                } catch (JSONException e) {
                    // A boolean value cannot make put fail.
                }
                this.ui.sendRequest("setBuiltinAppPermission", params, null);
                return;
            }
            default: {
                JSONObject jSONObject;
                jSONObject = (JSONObject) obj;
                NativeHomeUi nativeHomeUi;
                nativeHomeUi = this.ui;
                // This is cleared before the activity check, so a new action can start even when
                // there is no UI left to show this result.
                nativeHomeUi.actionBusy = false;
                Activity activity = nativeHomeUi.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // When the UI is not visible, only a notice is shown. A true ok gives the
                    // fixed success text; otherwise the message field is used, with a fixed
                    // fallback when it is missing.
                    if (!nativeHomeUi.visible) {
                        String str;
                        if (jSONObject.optBoolean("ok")) {
                            str = "指令执行完成";
                        } else {
                            str = jSONObject.optString("message", "指令执行失败");
                        }
                        nativeHomeUi.showNotice(str);
                        nativeHomeUi.autoRefresh = true;
                    } else {
                        StringBuilder stringBuilder;
                        stringBuilder = new StringBuilder();
                        stringBuilder.append(jSONObject.optBoolean("ok") ? "执行完成" : "执行失败");
                        // has is checked instead of using a default value, so a missing exit code
                        // adds nothing while an exit code of 0 is still printed.
                        if (jSONObject.has("exitCode")) {
                            stringBuilder.append(" · 退出码 ");
                            stringBuilder.append(jSONObject.optInt("exitCode"));
                        }
                        // Each non-blank field among message, stdout and stderr is appended after
                        // a blank line, in that order. Blank or missing fields are skipped.
                        String[] keys = {"message", "stdout", "stderr"};
                        int i = 0;
                        while (i < 3) {
                            String optString2 = jSONObject.optString(keys[i], "").trim();
                            if (!optString2.isEmpty()) {
                                stringBuilder.append("\n\n");
                                stringBuilder.append(optString2);
                            }
                            i++;
                        }
                        String str2 = stringBuilder.toString();
                        // Long output keeps only its first 16000 chars plus a truncation marker.
                        // For example, a 20000-char report keeps 16000 chars and drops the other
                        // 4000.
                        if (str2.length() > 16000) {
                            str2 = str2.substring(0, 16000) + "\n…输出已截断";
                        }

                        ViewGroup _cardLayout_result = nativeHomeUi.createCardLayout();
                        TextView tv = nativeHomeUi.createTextView(14, str2, false);
                        tv.setTextIsSelectable(true);
                        tv.setTypeface(Typeface.MONOSPACE);
                        ScrollView _scroll = new ScrollView(activity);
                        _scroll.addView(tv);
                        // Width -1 fills the card, and the height is a fixed 280 dp, so longer
                        // output scrolls inside the ScrollView.
                        android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, nativeHomeUi.dp(280));
                        _cardLayout_result.addView(_scroll, lp);
                        MaterialAlertDialogBuilder dialog = nativeHomeUi.createDialogBuilder().setTitle(this.subject);
                        dialog.setView(_cardLayout_result);
                        dialog.setNegativeButton("关闭", null);
                        // The copy button gets the same, possibly truncated, text that the dialog
                        // shows.
                        dialog.setPositiveButton("复制", new DialogClickHandler2(nativeHomeUi, str2, 4));
                        dialog.show();

                        // Only this visible branch refreshes right away; the notice branch just
                        // sets the flag.
                        nativeHomeUi.autoRefresh = true;
                        nativeHomeUi.refreshContent();
                    }
                }
                return;
            }
        }
    }
}
