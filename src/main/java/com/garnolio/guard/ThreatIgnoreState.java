/*
 * Records whether a threat finding has been ignored for a package. Ignore keys join the package
 * name, a fingerprint of install time, update time and uid, and a feature tag; they are read as
 * booleans from the "threat-rule-ignored" preferences. A reinstall or update changes the
 * fingerprint, so earlier ignores no longer match. toFindingTags turns rule names and pattern
 * texts into the tags used as features.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.LinkedHashSet;

import org.json.JSONArray;

abstract class ThreatIgnoreState {
	public static String packageFingerprint(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
			// Example: firstInstallTime 100, lastUpdateTime 200 and uid 10123 give
			// "100:200:10123"; a null applicationInfo puts -1 in place of the uid.
			return info.firstInstallTime + ":" + info.lastUpdateTime + ":" + (info.applicationInfo == null ? -1 : info.applicationInfo.uid);
		} catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
			// An empty fingerprint means the package is unknown, and isIgnored then reports false
			// without reading preferences.
			return "";
		}
	}

	public static String buildIgnoreKey(String packageName, String fingerprint, String feature) {
		// Example key: "a.b|100:200:10123|cloudName".
		return packageName + "|" + fingerprint + "|" + feature;
	}

	public static boolean isIgnored(Context context, String packageName, String feature) {
		String fingerprint = packageFingerprint(context, packageName);
		return !fingerprint.isEmpty() && context.getSharedPreferences("threat-rule-ignored", Context.MODE_PRIVATE).getBoolean(buildIgnoreKey(packageName, fingerprint, feature), false);
	}

	public static boolean isLocalFeature(String feature) {
		return feature.startsWith("volume_") || "shake".equals(feature) || "bubble".equals(feature) || "voiceWake".equals(feature) || "inputPhrase".equals(feature) || "privilegedCommandIntervention".equals(feature);
	}

	public static boolean isCloudIgnored(Context context, String packageName, String name) {
		if (context == null || packageName == null || packageName.isEmpty()) return false;
		// The package and name tags are consulted only when RemoteThreatFeed marks the package or
		// name as certain.
		if (isIgnored(context, packageName, "cloudFeature")) return true;
		if (RemoteThreatFeed.isCertainPackage(packageName) && isIgnored(context, packageName, "cloudPackage")) return true;
		return name != null && RemoteThreatFeed.isCertainName(name) && isIgnored(context, packageName, "cloudName");
	}

	/** 将事件名或规则描述映射为可忽略的标签。 */
	public static LinkedHashSet<String> toFindingTags(String ruleName, JSONArray patterns) {
		LinkedHashSet<String> tags = new LinkedHashSet<>();
		// Local features never produce tags, so they cannot be ignored through this path.
		if (isLocalFeature(ruleName)) return tags;
		if ("active".equals(ruleName)) {
			if (patterns == null) return tags;
			for (int i = 0; i < patterns.length(); i++) {
				// Only the first matching keyword check applies to each pattern, so a pattern
				// naming both remote and package yields only cloudPackage.
				String pattern = patterns.optString(i);
				if (pattern.contains("远程") && pattern.contains("包名")) tags.add("cloudPackage");
				else if (pattern.contains("远程") && pattern.contains("名称")) tags.add("cloudName");
				else if (pattern.contains("远程") && pattern.contains("特征")) tags.add("cloudFeature");
				else if (pattern.contains("音量")) tags.add("volumeAnomaly");
				else if (pattern.contains("悬浮") || pattern.contains("霸屏") || pattern.contains("高频窗口抢夺")) tags.add("fullscreenOverlay");
				else if (pattern.contains("频繁切换窗口")) tags.add("accessibilityWindows");
				else if (pattern.contains("系统界面多次")) tags.add("systemUiRecapture");
				else if (pattern.contains("黑名单")) tags.add("blacklist");
			}
		} else {
			// Example: "volumeConflict" yields volumeAnomaly and event:volumeConflict, in that
			// order; an empty rule name yields nothing.
			if ("volumeConflict".equals(ruleName)) tags.add("volumeAnomaly");
			if (!ruleName.isEmpty()) tags.add("event:" + ruleName);
		}
		return tags;
	}

	/**
	 * Pairs a rule name with its tag set, holding the given set itself.
	 */
	public static final class Finding {
		public final String ruleName;
		public final LinkedHashSet<String> tags;
		public Finding(String ruleName, LinkedHashSet<String> tags) {
			this.ruleName = ruleName;
			this.tags = tags;
		}
	}
}
