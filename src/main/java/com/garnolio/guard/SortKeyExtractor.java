/*
 * Turns a candidate or an overlay into an int sort key: kind 0 ranks manual-target candidates, and
 * any other kind uses the overlay's index.
 */
package com.garnolio.guard;

import java.util.function.ToIntFunction;

public final class SortKeyExtractor implements ToIntFunction {
  public final int kind;

  public SortKeyExtractor(final int kind) {
    this.kind = kind;
  }

  @Override
  public final int applyAsInt(final Object value) {
    if (kind == 0) {
      return manualOrder((ManualTargetPolicy$Candidate) value);
    }
    final WmsOverlayPolicy.Overlay overlay = (WmsOverlayPolicy.Overlay) value;
    return overlay.index;
  }

  // Ranks a candidate by the strongest signal that selected it.
  private static int manualOrder(final ManualTargetPolicy$Candidate candidate) {
    final boolean inTarget = candidate.queued;
    if (candidate.manualOverride) {
      return 1000;
    }
    if (candidate.voiceTriggered) {
      return 950;
    }
    if (candidate.longPressed) {
      return 900;
    }
    if (candidate.shortcutHeld) {
      return 800;
    }
    // Double-tap and pinned count more only while the candidate is queued. A pinned candidate that
    // is not queued gets 200, and a double-tapped one that is neither queued nor pinned gets 100.
    if (candidate.doubleTapped && inTarget) {
      return 600;
    }
    if (candidate.pinned && inTarget) {
      return 300;
    }
    if (candidate.pinned) {
      return 200;
    }
    return 100;
  }
}
