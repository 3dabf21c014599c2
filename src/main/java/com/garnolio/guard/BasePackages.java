/*
 * Answers whether a package name is one of a fixed set of root or privilege manager apps, by exact
 * string comparison.
 */
package com.garnolio.guard;

// Known root and privilege manager packages.
abstract class BasePackages {
  public static boolean isRootManager(String p) {
    // Matching is exact and case-sensitive, so null or any other spelling returns false.
    return "moe.shizuku.privileged.api".equals(p)
        || "com.rosan.evmefen".equals(p)
        || "com.topjohnwu.magisk".equals(p)
        || "io.github.vvb2060.magisk".equals(p)
        || "io.github.huskydg.magisk".equals(p)
        || "me.weishu.kernelsu".equals(p)
        || "me.weishu.kernelsu.pr".equals(p)
        || "me.weishu.kernelsu.dev".equals(p)
        || "me.weishu.kernelsu.nss".equals(p)
        || "com.rifsxd.ksunext".equals(p)
        || "com.sukisu.ultra".equals(p)
        || "com.sukisu.ultra.pr".equals(p)
        || "com.bmax.apatch".equals(p)
        || "me.bmax.apatch".equals(p);
  }
}
