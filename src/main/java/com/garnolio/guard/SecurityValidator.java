/*
 * Reports whether a packet-capture or proxy tool appears among the running processes that
 * ActivityManager returns. It tests each process name and each package in it against a fixed list
 * and a set of substrings. checkNoCaptureToolRunning calls isCaptureTool for every name and
 * records the outcome in detectionReason, which is volatile so other threads see the latest value.
 */
package com.garnolio.guard;

import android.app.ActivityManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

abstract class SecurityValidator {
  public static final List CAPTURE_TOOL_PACKAGES = Arrays.asList("com.egorovandreyrm.pcapremote", "app.greyshirts.sslcapture", "com.minhui.networkcapture", "com.guoshi.httpcanary", "com.charm.proxy", "net.lightbody.bmp", "io.github.coding4devs.httptoolkit", "com.packagesniffer");
  public static volatile String detectionReason = "";

  /**
   * A null name is never a match. The list test is exact and case-sensitive, while the substring
   * test runs on the lowercased name, so "com.example.FiddlerLite" matches through "fiddler".
   */
  public static boolean isCaptureTool(String packageName) {
    if (packageName == null) {
      return false;
    }
    if (CAPTURE_TOOL_PACKAGES.contains(packageName)) {
      return true;
    }
    String lower = packageName.toLowerCase(Locale.ROOT);
    return lower.contains("httpcapture") || lower.contains("packetcapture") || lower.contains("httpcanary") || lower.contains("charles") || lower.contains("fiddler") || lower.contains("mitmproxy");
  }

  public static boolean checkNoCaptureToolRunning(MainActivity activity) {
    try {
      ActivityManager manager = (ActivityManager) activity.getSystemService("activity");
      List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
      if (processes != null) {
        for (ActivityManager.RunningAppProcessInfo process : processes) {
          if (process == null) {
            continue;
          }
          String processName = process.processName;
          // A process name such as "com.guoshi.httpcanary:remote" is cut to
          // "com.guoshi.httpcanary" before the lookup, since split with limit 2 keeps only the
          // part before the first colon.
          String mainPackage = processName == null ? null : processName.split(":", 2)[0];
          if (isCaptureTool(mainPackage)) {
            AppLog.log("SECURITY", "validator", "检测到运行中的抓包工具: " + process.processName);
            detectionReason = "no HttpCanary";
            return false;
          }
          if (process.pkgList != null) {
            for (String processPackage : process.pkgList) {
              if (isCaptureTool(processPackage)) {
                AppLog.log("SECURITY", "validator", "检测到运行中的抓包工具: " + process.processName);
                detectionReason = "no HttpCanary";
                return false;
              }
            }
          }
        }
      }
      // Reaching here means no name matched, so the reason is cleared; any exception also ends in
      // true with an empty reason.
      detectionReason = "";
      return true;
    } catch (Exception e) {
      AppLog.log("WARN", "validator", "检查抓包工具时出错: " + e);
      detectionReason = "";
      return true;
    }
  }
}
