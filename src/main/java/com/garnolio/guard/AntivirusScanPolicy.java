/*
 * Static checks for deciding whether an installed package should be flagged. isSuspiciousApp first
 * drops excluded packages, such as this app itself, root managers, trusted packages, or any
 * package when the trust lookup fails. It then flags the rest on any one of three signs: the name
 * check, an overlay permission or accessibility service, or more than 50 launcher entries.
 * isMaliciousVerdict separately reads a JSON response and accepts it only when its findings name a
 * launcher or shortcut flooding rule.
 */
package com.garnolio.guard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AntivirusScanPolicy {
    public static boolean isSuspicious(Context context, String packageName, String label) {
        // In pure mode the name check never flags anything, but the other checks in
        // isSuspiciousApp still run.
        if (PureModePolicy.isPureModeEnabled(context)) {
            return false;
        }
        // Flags a package when the threat feed gives it any class other than NONE, or when it
        // matches the one hard-coded package name.
        return RemoteThreatFeed.classify(packageName, label) != RemoteThreatFeed.FeatureClass.NONE
            || "mio.android.shell".equals(packageName);
    }

    public static boolean hasOverlayOrAccessibility(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }
        // This array and services are filled only when PackageInfo was fetched with the matching
        // PackageManager flags; a null array counts as none found.
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null) {
            for (String permission : permissions) {
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    return true;
                }
            }
        }
        ServiceInfo[] services = packageInfo.services;
        if (services == null) {
            return false;
        }
        for (ServiceInfo service : services) {
            // An accessibility service must require BIND_ACCESSIBILITY_SERVICE from callers that
            // bind to it, so this permission identifies such services.
            if (Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(service.permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMaliciousVerdict(JSONObject response) {
        // A malicious verdict alone is not enough; at least one finding must also name a bomb
        // rule.
        if (!"malicious".equalsIgnoreCase(response.optString("verdict"))) {
            return false;
        }
        JSONArray findings = response.optJSONArray("findings");
        if (findings == null) {
            return false;
        }
        for (int i = 0; i < findings.length(); i++) {
            JSONObject finding = findings.optJSONObject(i);
            // A finding matches when either its rule or its category normalises to a bomb rule;
            // entries that are not objects are skipped.
            if (finding != null
                && (isBombRule(finding.optString("rule"))
                || isBombRule(finding.optString("category")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the package should be left out of scanning, including when the trust
     * lookup fails.
     */
    public static boolean isExcluded(Context context, String packageName) {
        if (packageName == null
            || packageName.isEmpty()
            || packageName.equals(context.getPackageName())
            || BasePackages.isRootManager(packageName)) {
            return true;
        }
        try {
            // Touches GuardApp so that a failed class initialization is caught below
            int initMarker = GuardApp.initialState;
            return ((GuardApp) context.getApplicationContext()).engine.isTrusted(packageName);
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    public static boolean isBombRule(String value) {
        // Example: " Launcher-Flood " becomes "launcher_flood" and matches; null becomes an empty
        // string, which matches no rule.
        String rule = value == null
            ? ""
            : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return "shortcut_bomb".equals(rule)
            || "launcher_bomb".equals(rule)
            || "launcher_flood".equals(rule)
            || "excessive_launcher_entries".equals(rule)
            || "快捷方式炸弹".equals(rule)
            || "桌面入口炸弹".equals(rule);
    }

    public static int countLaunchers(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return 0;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
            PackageManager packageManager = context.getPackageManager();
            // Disabled launcher activities are counted too; any runtime failure yields 0.
            List<ResolveInfo> matches = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_ALL | PackageManager.MATCH_DISABLED_COMPONENTS);
            return matches.size();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    public static boolean isSuspiciousApp(Context context, PackageInfo packageInfo, String label) {
        if (packageInfo == null || isExcluded(context, packageInfo.packageName)) {
            return false;
        }
        // The checks run cheapest-first in short-circuit order; 51 launcher entries flag a
        // package, 50 do not.
        return isSuspicious(context, packageInfo.packageName, label)
            || hasOverlayOrAccessibility(packageInfo)
            || countLaunchers(context, packageInfo.packageName) > 50;
    }
}
