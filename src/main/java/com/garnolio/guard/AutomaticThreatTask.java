/*
 * Queues an automatic threat for one package in the shared TrendAntivirusEngine.pendingThreats map
 * and then asks the engine to show the next queued threat. The constructor captures the package
 * details and the decision JSON, so run can build the entry later on whichever thread executes it.
 * Entries are keyed by key, and run does nothing when that key is already queued.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.AbstractMap;

import org.json.JSONObject;

public final class AutomaticThreatTask implements Runnable {
    public final String key;
    public final Context context;
    public final String packageName;
    public final JSONObject json;
    public final String installer;
    public final PackageInfo packageInfo;
    public final long installTime;
    public final String source;

    public AutomaticThreatTask(String key, Context context, String packageName, JSONObject json, String installer, PackageInfo packageInfo, long installTime, String source) {
        this.key = key;
        this.context = context;
        this.packageName = packageName;
        this.json = json;
        this.installer = installer;
        this.packageInfo = packageInfo;
        this.installTime = installTime;
        this.source = source;
    }

    @Override
    public void run() {
        Context context = this.context;
        String packageName = this.packageName;
        AbstractMap pendingThreats = TrendAntivirusEngine.pendingThreats;
        String key = this.key;
        // An existing key means this threat is already queued, so no second entry is stored and
        // showNextThreat is not called again.
        if (pendingThreats.containsKey(key)) {
            return;
        }
        String installedSnapshot;
        // If describing the installed package throws, the threat is still queued, with an empty
        // snapshot.
        try {
            installedSnapshot = InterventionSnapshot.describeInstalled(context, packageName);
        } catch (Exception ignored) {
            installedSnapshot = "";
        }
        Context appContext = context.getApplicationContext();
        JSONObject riskDecision = json;
        String installed = installedSnapshot;
        // The label falls back from "label" to "name" to the package name; for example, JSON
        // holding only name "Foo" gives "Foo", and empty JSON gives packageName.
        String label = riskDecision.optString("label", riskDecision.optString("name", packageName));
        // A package without applicationInfo gets an empty source path.
        String sourceDir = packageInfo.applicationInfo == null ? "" : packageInfo.applicationInfo.sourceDir;
        String installer = this.installer;
        long installTime = this.installTime;
        String source = this.source;
        pendingThreats.put(key, new TrendAntivirusEngine.AutomaticThreat(appContext,
            packageName,
            label,
            installer,
            sourceDir,
            key,
            installed,
            installTime,
            source));
        // Runs after the put, so the entry just added is already in the map when the next threat
        // is chosen.
        TrendAntivirusEngine.showNextThreat();
    }

}
