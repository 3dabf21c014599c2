/*
 * Map visitor, called with each key and containment pair, that removes stale overlay containments
 * from the engine's table once the table holds 64 or more entries.
 */
package com.garnolio.guard;

public final class StaleOverlayPruner
        implements java.util.function.BiConsumer {
  public final com.garnolio.guard.GuardEngine guardEngine;

  public final long timestamp;

  public StaleOverlayPruner(long timestamp, com.garnolio.guard.GuardEngine guardEngine) {
    this.guardEngine = guardEngine;
    this.timestamp = timestamp;
  }

  @Override
  public final void accept(Object rawKey, Object rawValue) {
    GuardEngine guardEngine = this.guardEngine;
    long timestamp = this.timestamp;
    String key = (String) rawKey;
    // For example, with timestamp 12000, an entry last updated at 8000 is only 4000 ms old and is
    // kept.
    GuardEngine.OverlayContainment identity = (GuardEngine.OverlayContainment) rawValue;
    // Only prune once the table is large, and never entries that are active or recently updated.
    if (guardEngine.overlayContainments.size() >= 64 && !guardEngine.activeOverlays.contains(key)
        && !identity.active && timestamp - identity.updatedAt >= 5_000L) {
      // The two-argument remove drops the entry only if the key still maps to this same
      // containment, so an entry replaced in the meantime is kept.
      guardEngine.overlayContainments.remove(key, identity);
    }
  }
}
