/*
 * Background work unit that asks the guard engine to authorize a package against a named
 * authority. Only when the result reports ok does it mark the package as checked in the antivirus
 * engine singleton, and it returns the engine's result either way.
 */
package com.garnolio.guard;

import org.json.JSONObject;

public final class AuthorizeWorkTask implements MainActivity.Work {
    public final MainActivity activity;
    public final String packageName;
    public final String authorityName;

    public AuthorizeWorkTask(MainActivity activity, String packageName, String authorityName) {
        this.activity = activity;
        this.packageName = packageName;
        this.authorityName = authorityName;
    }

    @Override
    public JSONObject run() {
        JSONObject result = activity.guardEngine.authorizeTarget(packageName, authorityName);
        if (result.optBoolean("ok")) {
            TrendAntivirusEngine.instance.markChecked(packageName);
        }
        return result;
    }
}
