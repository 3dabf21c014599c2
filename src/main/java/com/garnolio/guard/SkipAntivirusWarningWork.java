/*
 * Marks one app's antivirus warning as skipped for its current install, after checking that the
 * package name is valid and that its last update time still matches the scanned one. The ignore
 * key is "package|time", so an update gives a new key and the warning can return; the threat is
 * also removed from the scan progress.
 */
package com.garnolio.guard;

import android.content.Context;

import org.json.JSONObject;

public final class SkipAntivirusWarningWork implements MainActivity.Work {
    public final MainActivity activity;
    public final String packageName;
    public final long installTime;

    public SkipAntivirusWarningWork(MainActivity activity, String packageName, long installTime) {
        this.activity = activity;
        this.packageName = packageName;
        this.installTime = installTime;
    }

    @Override
    public final JSONObject run() {
        Context system = this.activity;
        String target = this.packageName;
        try {
            if (!CommandPolicy.isValidPackageName(target)) return ProcessRunner.failureResult("目标应用无效");
            // getPackageInfo throws NameNotFoundException for an uninstalled package, which the
            // catch turns into a failure result carrying the exception message.
            long currentUpdate = system.getPackageManager().getPackageInfo(target, 0).lastUpdateTime, expected = this.installTime;
            if (currentUpdate != expected)
                return ProcessRunner.failureResult("应用版本已变化，请重新扫描");
            TrendAntivirusEngine.addIgnored(system, target + "|" + expected);
            TrendAntivirusEngine.scanProgress.removeThreats(target);
            return new JSONObject().put("ok", true).put("message", "已跳过本次反病毒提示");
        } catch (Exception e) {
            return ProcessRunner.failureResult(e.getMessage());
        }
    }
}
