/*
 * Runs either a package scan (kind 0, with false) or a throttled accessibility health check. When
 * the engine requires accessibility and the service looks unhealthy, the check asks the guard
 * engine to recover it. A recovery failure is stored as the engine's last error and reported.
 */
package com.garnolio.guard;

import android.os.SystemClock;

public final class FreezeCheckTask implements Runnable {
  public final int kind;
  public final FreezeMonitor monitor;

  public FreezeCheckTask(FreezeMonitor monitor, int kind) {
    this.kind = kind; this.monitor = monitor;
  }

  @Override
  public final void run() {
    switch (kind) {case 0 -> monitor.scanPackages(false);

    default -> {FreezeMonitor monitor = this.monitor;
    // The queued flag is cleared before the throttle test, so it is reset even when this run
    // returns early.
    monitor.changeQueued.set(false);
    long now = SystemClock.elapsedRealtime();
    // At most one check every 350 ms
    if (now - monitor.lastScanTime < 350L) return;
    // The timestamp advances only for checks that proceed. Runs at 1000, 1200 and 1400 ms run the
    // first check, skip the second and run the third.
    monitor.lastScanTime = now;
    boolean enabled = FreezeMonitor.isAccessibilityServiceEnabled(monitor.context);
    boolean connected = EmergencyAccessibilityService.connectedService != null;
    long lastInteraction = EmergencyAccessibilityService.lastInteractionTime;
    boolean estopped = monitor.guard.requiresAccessibility();
    // Healthy if the service is enabled and connected, or it reported an interaction within 5 s
    boolean esHealthy = !estopped
        || (enabled && connected)
        || (lastInteraction > 0 && now >= lastInteraction && now - lastInteraction <= 5_000);
    if (!esHealthy) {
      GuardEngine guard = monitor.guard;
      try {
        guard.recoverAccessibility();
      } catch (Throwable error) {
        // A failure without a message is recorded with a fixed fallback text.
        guard.lastError = error.getMessage() == null ? "无障碍恢复失败" : error.getMessage();
        ProcessRunner.reportError(guard.lastError);
      }
    }
  }}
  }
}
