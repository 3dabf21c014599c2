/*
 * Computes what share of the screen a window rectangle covers, after clipping the rectangle to the
 * screen.
 */
package com.garnolio.guard;

/** 计算窗口与屏幕区域的重叠比例。 */
abstract class OverlayWindowPolicy {

  /** 返回窗口矩形在屏幕区域内的可见面积占屏幕面积的比例；条件不满足时返回 0。 */
  public static double overlapRatio(
      final String ownerPackage, final int safeType, final int actualType,
      final int left, final int top, final int right, final int bottom,
      final int surfaceWidth, final int surfaceHeight) {
    // Returns 0 for an empty owner, for an actual type of MIN_VALUE, when the actual type is not
    // below safeType, or for a screen with no area.
    if (ownerPackage.isEmpty() || actualType == Integer.MIN_VALUE || safeType <= actualType || surfaceWidth <= 0 || surfaceHeight <= 0) return 0d;
    // The long product avoids int overflow. Example: a 540 by 2400 window on a 1080 by 2400 screen
    // gives 0.5.
    final long overlap = Math.max(0L, (long) Math.min(right, surfaceWidth) - Math.max(left, 0))
        * Math.max(0L, (long) Math.min(bottom, surfaceHeight) - Math.max(top, 0));
    return Math.min(1d, overlap / ((double) surfaceWidth * surfaceHeight));
  }
}
