/*
 * Builds a JSON report for an external APK from a scan row and a local copy of the file. The
 * package name, label, icon and version are read from the copy through getPackageArchiveInfo,
 * falling back to the row's package name and the source name when the archive cannot be read. Up
 * to five finding descriptions are appended to the row's reason, and the report gains the size, an
 * ignore key and a 64x64 Base64 PNG icon. Any exception, checked or not, is rethrown unchanged.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AntivirusApkReport {
  public static JSONObject buildReport(Context context, JSONObject row, Uri uri, String name,
      File copy) {
    try {
      // Accepts either key spelling and yields an empty string when both are missing.
      String packageName = row.optString("packageName", row.optString("package_name", ""));
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageArchiveInfo(copy.getAbsolutePath(), 0);
      String label = name;
      Drawable icon = null;
      if (packageInfo != null) {
        packageName = packageInfo.packageName;
        if (packageInfo.applicationInfo != null) {
          // Pointing sourceDir at the copy lets loadLabel and loadIcon read the archive's own
          // resources.
          packageInfo.applicationInfo.sourceDir = copy.getAbsolutePath();
          packageInfo.applicationInfo.publicSourceDir = copy.getAbsolutePath();
          label = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
          icon = packageInfo.applicationInfo.loadIcon(packageManager);
        }
      }
      StringBuilder reason = new StringBuilder(row.optString("reason"));
      JSONArray findings = row.optJSONArray("findings");
      if (findings != null) {
        // Only the first five entries are read; non-object entries are skipped, a missing
        // description falls back to "rule", and empty texts add no line.
        for (int index = 0, limit = Math.min(findings.length(), 5); index < limit; index++) {
          JSONObject finding = findings.optJSONObject(index);
          if (finding == null) continue;
          String description = finding.optString("description", finding.optString("rule"));
          if (!description.isEmpty()) {
            if (reason.length() > 0) reason.append("\n");
            reason.append(description);
          }
        }
      }
      JSONObject report = new JSONObject()
          .put("packageName", packageName)
          .put("label", label)
          .put("sourceName", name)
          .put("sourceUri", uri.toString())
          .put("apkDir", "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString())
          .put("reason", reason.length() == 0 ? "检测到可疑静态行为" : reason.toString())
          .put("verdict", row.optString("verdict"))
          .put("installed", false)
          .put("lastUpdateTime", -1);
      // From API 28 getLongVersionCode includes the major version; older releases use the int
      // versionCode, and an unreadable archive gives 0.
      long version = packageInfo == null ? 0L
          : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
      long length = copy.length();
      report.put("sourceSize", length)
          .put("versionCode", version)
          .put("ignoreKey", "external|" + uri.toString() + "|" + packageName + "|"
              + version + "|" + length);
      if ("file".equals(uri.getScheme())) report.put("sourceModified", copy.lastModified());
      if (icon != null) {
        // The icon is stretched to 64x64 whatever its own aspect ratio.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, 64, 64);
        icon.draw(canvas);
        ByteArrayOutputStream icon_stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, icon_stream);
        // The pixels are already compressed into the stream, so the bitmap can be freed before
        // encoding.
        bitmap.recycle();
        report.put("iconPng", Base64.encodeToString(icon_stream.toByteArray(), Base64.NO_WRAP));
      }
      return report;
    } catch (Throwable undeclared) {
      // sneakyThrow never returns; its RuntimeException return type only lets this line be written
      // as a throw.
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
