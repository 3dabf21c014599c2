/*
 * Runs one of four MainActivity jobs, chosen by mode, and returns a JSON result. The jobs are
 * ignoring an external APK scan target, forwarding a package action or command to the guard
 * engine, and revoking restricted settings for a package while recording the outcome.
 */
package com.garnolio.guard;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityWork implements MainActivity.Work {
    public final int mode;
    public final MainActivity activity;
    public final String input;

    public MainActivityWork(MainActivity activity, String input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override public JSONObject run() {
        switch (mode) {
            case 0: {
                var target = input;
                // Only non-null targets that start with external| and have at most 4096 characters
                // are accepted. Anything else returns a failure without touching the ignore list.
                if (target == null
                        || !target.startsWith("external|")
                        || target.length() > 4096) return ProcessRunner.failureResult("扫描目标无效");
                TrendAntivirusEngine.addIgnored(activity, target);
                try {
                    // addIgnored has already run at this point, so the catch below handles only a
                    // failure to build the JSON reply.
                    return new JSONObject().put("ok", true).put("message", "已忽略此 APK");
                } catch (JSONException error) {
                    return ProcessRunner.failureResult("忽略记录保存失败");
                }
            }
            case 1: return activity.guardEngine.handlePackageAction(
                            input);
            case 2: return activity.guardEngine.handlePackageCommand(
                            input, "");
            default: {
                var privileges = activity.guardEngine.privileges;
                var result =
                        privileges.revokeRestrictedSettings(
                                input, GuardApp.engineFrom(privileges.context));
                // The revoke outcome is recorded with its ok flag and message, then returned
                // unchanged.
                activity
                        .guardEngine.recordAction(
                                "restrictedSettings",
                                input,
                                result.optBoolean("ok"),
                                result.optString("message"));
                return result;
            }
        }
    }
}
