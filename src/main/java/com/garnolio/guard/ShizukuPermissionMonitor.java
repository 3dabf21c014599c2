/*
 * Scans installed non-system apps that have been granted the Shizuku API permission and stores
 * them as findings in the "shizuku-watch" preferences. Each finding carries a signature identity
 * and a revision number. The revision changes only when the identity changes, so keys built by
 * toWarningKey stay stable across scans until an app is updated, reinstalled or re-signed. A
 * failed scan sets scanOk to false.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class ShizukuPermissionMonitor {
  public static boolean isEnabled(Context context) {
    // Monitoring counts as on unless the "enabled" flag has been stored as false.
    return context.getSharedPreferences("shizuku-watch", 0).getBoolean("enabled", true);
  }

  /**
   * The identity is the uid, lastUpdateTime and the sorted SHA-256 signer digests joined by
   * commas, e.g. "10234:5000:" followed by the hex. Unlike getSignatureDigest, this throws when no
   * signer can be read, which aborts the whole scan.
   */
  public static String computeSignatureIdentity(PackageInfo packageInfo) throws NoSuchAlgorithmException {
    Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
    if (signatures == null || signatures.length == 0) {
      throw new SecurityException("无法核实应用签名");
    }
    ArrayList digests = new ArrayList();
    for (Signature signature : signatures) {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      StringBuilder value = new StringBuilder(64);
      for (byte item : digest) {
        value.append(String.format(Locale.ROOT, "%02x", item & 255));
      }
      digests.add(value.toString());
    }
    Collections.sort(digests);
    return packageInfo.applicationInfo.uid + ":" + packageInfo.lastUpdateTime + ":" + TextUtils.join(",", digests);
  }

  /**
   * Missing fields become "" and 0 through optString and optLong.
   */
  public static String toWarningKey(JSONObject finding) {
    return finding.optString("packageName") + ":" + finding.optString("identity") + ":" + finding.optLong("revision");
  }

  public static synchronized void refreshFindings(Context context) {
    if (!isEnabled(context)) {
      return;
    }
    JSONArray currentFindings = new JSONArray();
    PackageManager packageManager = context.getPackageManager();
    try {
      SharedPreferences prefs = context.getSharedPreferences("shizuku-watch", 0);
      JSONObject previousObservations = new JSONObject(prefs.getString("observed", "{}"));
      JSONObject nextObservations = new JSONObject();
      long nextRevision = prefs.getLong("revision", 0);
      for (PackageInfo packageInfo : packageManager.getInstalledPackages((Build.VERSION.SDK_INT >= 28 ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES : android.content.pm.PackageManager.GET_SIGNATURES) | android.content.pm.PackageManager.GET_PERMISSIONS)) {
        // Skips entries without ApplicationInfo, this app, packages that
        // BasePackages.isRootManager accepts, system and updated system apps, and apps that
        // request no permissions.
        if (packageInfo.applicationInfo == null || packageInfo.packageName.equals(context.getPackageName()) || BasePackages.isRootManager(packageInfo.packageName) || (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 || packageInfo.requestedPermissions == null) {
          continue;
        }
        boolean requestsApiPermission = false;
        for (String permission : packageInfo.requestedPermissions) {
          requestsApiPermission |= "moe.shizuku.manager.permission.API_V23".equals(permission);
        }
        // The permission must be both requested and currently granted.
        if (!requestsApiPermission || packageManager.checkPermission("moe.shizuku.manager.permission.API_V23", packageInfo.packageName) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          continue;
        }
        String identity = computeSignatureIdentity(packageInfo);
        JSONObject previous = previousObservations.optJSONObject(packageInfo.packageName);
        // An unchanged identity keeps its stored revision; otherwise the counter advances, e.g.
        // with a counter of 4, a new or changed app gets 5 and 5 is saved.
        long revision = previous != null && identity.equals(previous.optString("identity")) ? previous.optLong("revision") : (nextRevision += 1);
        // Only packages found in this scan are written, so removed or no longer granted apps drop
        // out of the observations.
        nextObservations.put(packageInfo.packageName, new JSONObject().put("identity", identity).put("revision", revision));
        currentFindings.put(new JSONObject().put("packageName", packageInfo.packageName).put("name", packageManager.getApplicationLabel(packageInfo.applicationInfo).toString()).put("updated", packageInfo.lastUpdateTime).put("uid", packageInfo.applicationInfo.uid).put("identity", identity).put("revision", revision));
      }
      // 只保留仍出现在最新 findings 中的 warned key
      java.util.HashSet currentKeys = new java.util.HashSet();
      for (int i = 0; i < currentFindings.length(); i++) {
        currentKeys.add(toWarningKey(currentFindings.getJSONObject(i)));
      }
      java.util.Set previousWarned = new java.util.HashSet(prefs.getStringSet("warned", Collections.<String>emptySet()));
      // A new revision changes the key, so an app that was updated or reinstalled counts as not
      // yet warned again.
      previousWarned.retainAll(currentKeys);
      // commit writes synchronously and reports success; a false result is raised as an exception
      // so the handler below marks the scan as failed.
      boolean committed = prefs.edit()
        .putString("findings", currentFindings.toString())
        .putString("observed", nextObservations.toString())
        .putLong("revision", nextRevision)
        .putStringSet("warned", previousWarned)
        .putBoolean("scanOk", true)
        .commit();
      if (!committed) {
        throw new IllegalStateException("高权限应用状态保存失败");
      }
    } catch (Exception error) {
      // 扫描异常时写 scanOk=false
      context.getSharedPreferences("shizuku-watch", 0).edit().putBoolean("scanOk", false).apply();
      ((GuardApp) context.getApplicationContext()).engine.reportStatus("shizukuWatch", "", false, error.getMessage());
    }
  }
}
