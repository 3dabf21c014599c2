/*
 * Holds the counters of a behaviour escalation and sets escalated once any counter reaches its
 * limit. registerEvent feeds key events into pressureLevel and stableMillis, and bumpKillCount
 * feeds kills; both finish with checkEscalation. clearPending consumes the pending flag. The array
 * constructor clamps every restored value into range, and toStateArray writes back the 11-entry
 * form, without dismissCount and recaptured.
 */
package com.garnolio.guard;

/**
 * Counters and flags of behaviour escalation. Restored from a long[] of 11 entries, or 13 when
 * dismissCount and recaptured are included.
 */
final class BehaviorEscalationState {
  boolean pending;
  int killCount;
  int reclaimCount;
  int recoveryCount;
  int pressureLevel;
  long stableMillis;
  int streak;
  boolean holdActive;
  boolean armed;
  boolean exitObserved;
  boolean escalated;
  boolean lastKeyDown;
  int dismissCount;
  boolean recaptured;
  long lastTimestamp = -1;

  public BehaviorEscalationState() {}

  public BehaviorEscalationState(long[] value) {
    // Null or an array of any other length leaves every default in place, with lastTimestamp at
    // -1.
    if (value == null || value.length != 11 && value.length != 13) return;
    killCount = clampInt(4, value[0]);
    reclaimCount = clampInt(3, value[1]);
    recoveryCount = clampInt(3, value[2]);
    pressureLevel = clampInt(4, value[3]);
    // Capped at 3001 so a restored value can still exceed the 3000 ms limit tested in
    // checkEscalation.
    stableMillis = Math.max(0, Math.min(3001L, value[4]));
    streak = clampInt(7, value[5]);
    holdActive = value[6] == 1L;
    armed = value[7] == 1L;
    exitObserved = value[8] == 1L;
    escalated = value[9] == 1L;
    lastKeyDown = value[10] == 1L;
    if (value.length == 13) {
      dismissCount = clampInt(3, value[11]);
      recaptured = value[12] == 1L;
    }
  }

  /** Consumes the pending flag; with resetStreak it also clears the streak and the hold flag. */
  public synchronized void clearPending(boolean resetStreak) {
    if (!pending) return;
    pending = false;
    if (resetStreak) {
      streak = 0;
      holdActive = false;
    }
  }

  public synchronized long[] toStateArray() {
    return new long[] {
      killCount,
      reclaimCount,
      recoveryCount,
      pressureLevel,
      stableMillis,
      streak,
      holdActive ? 1L : 0,
      armed ? 1L : 0,
      exitObserved ? 1L : 0,
      escalated ? 1L : 0,
      lastKeyDown ? 1L : 0
    };
  }

  public synchronized boolean registerEvent(boolean volumeTime, boolean down, long timestamp, int sequence) {
    // A non-volume event or a negative timestamp breaks the timeline, so the next event starts
    // with no previous time.
    if (!volumeTime || timestamp < 0) {
      lastTimestamp = -1;
      return false;
    }
    // Out-of-order events are ignored without resetting the timeline.
    if (lastTimestamp >= 0 && timestamp < lastTimestamp) return false;
    // Only a down edge counts as a press; a repeated down while held adds hold time instead.
    boolean actionCount = down && !lastKeyDown;
    if (actionCount) pressureLevel = Math.min(4, pressureLevel + 1);
    // Example: downs at 1000 and 1500 add 500 ms, while a gap above 750 ms adds nothing but still
    // moves the timeline forward.
    if (down && lastKeyDown && lastTimestamp >= 0 && timestamp >= lastTimestamp && timestamp - lastTimestamp <= 750) {
      stableMillis = Math.min(3001L, stableMillis + timestamp - lastTimestamp);
    }
    lastKeyDown = down;
    lastTimestamp = timestamp;
    checkEscalation(sequence, actionCount);
    return actionCount;
  }

  public synchronized void bumpKillCount(int threshold) {
    killCount = Math.min(4, killCount + 1);
    checkEscalation(threshold, true);
  }

  /**
   * escalated is only set, never cleared, here; counter is compared with 3 only when
   * releaseIntervention is true.
   */
  public void checkEscalation(int counter, boolean releaseIntervention) {
    if ( killCount >= 4
        || reclaimCount >= 3
        || recoveryCount >= 3
        || dismissCount >= 3
        || pressureLevel >= 4
        || stableMillis > 3000L
        || releaseIntervention && counter >= 3) {
      escalated = true;
    }
  }

  /**
   * Clamping happens before the cast, so out-of-range longs cannot wrap, and negatives become 0.
   */
  public static int clampInt(int Max, long value) {
    return (int) Math.max(0, Math.min(Max, value));
  }
}
