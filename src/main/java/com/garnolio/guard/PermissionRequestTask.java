/*
 * Runs on behalf of MainActivity in one of two modes. Mode 0 shows a notice whose text is the
 * packageName field. Any other mode treats packageName as a request id and asks the user about a
 * permission request described by params, answering that id through MainActivityAction2.
 */
package com.garnolio.guard;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class PermissionRequestTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String packageName;
    public final JSONObject params;

    public PermissionRequestTask(MainActivity activity, String packageName, JSONObject params, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.packageName = packageName;
        this.params = params;
    }

    @Override
    public void run() {
        if (mode == 0) {
            MainActivity ui = activity;
            String text = packageName;
            JSONObject installParams = params;
            WeakReference<MainActivity> currentRef = MainActivity.currentActivity;
            // The notice type is "question" when "entries_skipped" is above zero and "success"
            // otherwise; a missing key reads as 0.
            NativeNotice.showNotice(
                    ui,
                    text,
                    installParams.optInt("entries_skipped") > 0 ? "question" : "success",
                    false
            );
        } else {
            MainActivity ui = activity;
            String id = packageName;
            JSONObject params = this.params;
            // A destroyed activity cannot show a prompt, so the request is denied at once rather
            // than left unanswered.
            if (ui.destroyed) {
                ExtensionProtection.get(ui).answer(id, false);
                return;
            }
            // The label falls back from "name" to "packageName" to a fixed default name.
            String label = params.optString("name", params.optString("packageName", "合作应用"));
            // Command requests go through a GuardDispatchTask posted to the main handler, with
            // allow (code 1) and deny (code 2) actions. Other requests get a plain two-button
            // prompt using actions with codes 3 and 4.
            if ("command".equals(params.optString("kind"))) {
                MainActivityAction2 allow =
                        new MainActivityAction2(ui, id, 1);
                MainActivityAction2 deny =
                        new MainActivityAction2(ui, id, 2);
                EmergencyPrompt.mainHandler.post(
                        new GuardDispatchTask(params, allow, ui, null, deny, 2));
            } else {
                NativePrompt.show(
                        ui,
                        "内置特权授权请求",
                        label + " 请求访问受控系统能力。",
                        "拒绝",
                        "允许",
                        new MainActivityAction2(ui, id, 3),
                        new MainActivityAction2(ui, id, 4), 0, 0
                );
            }
        }
    }
}
