/*
 * Runnable that completes an emergency prompt by passing its stored cancel flag, scheduled future,
 * holder reference and action to EmergencyPrompt.complete. Every mode makes that same call, so the
 * mode value does not change what happens.
 */
package com.garnolio.guard;

public final class ScheduledCancelTask implements java.lang.Runnable {
  public final int mode;

  /**
   * The flag, future and holder are stored as the references given, so complete acts on the same
   * objects that the creator holds.
   */
  public final java.util.concurrent.atomic.AtomicBoolean cancelled;

  public final java.util.concurrent.ScheduledFuture future;

  public final java.util.concurrent.atomic.AtomicReference holder;

  public final java.lang.Runnable action;

  public ScheduledCancelTask(java.util.concurrent.atomic.AtomicBoolean cancelled,
      java.util.concurrent.ScheduledFuture future,
      java.util.concurrent.atomic.AtomicReference holder,
      java.lang.Runnable action,
      int mode) {
    this.mode= mode;
    this.cancelled= cancelled;
    this.future= future;
    this.holder= holder;
    this.action= action;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        EmergencyPrompt.complete(this.cancelled, this.future, this.holder, this.action);
        break;
      }
      case 1: {
        EmergencyPrompt.complete(this.cancelled, this.future, this.holder, this.action);
        break;
      }
      case 2: {
        EmergencyPrompt.complete(this.cancelled, this.future, this.holder, this.action);
        break;
      }
      case 3: {
        EmergencyPrompt.complete(this.cancelled, this.future, this.holder, this.action);
        break;
      }
      default: {
        EmergencyPrompt.complete(this.cancelled, this.future, this.holder, this.action);
        break;
      }
    }
  }
}
