/*
 * Tries to show an emergency prompt for a pending decision. While another prompt is in the way, it
 * reposts itself every 250 ms until the deadline. The fallback task runs on every path that ends
 * the attempt: a closed or inactive decision, an ended session, a suppressed package, a passed
 * deadline, and also just before the prompt is shown. The claimed flag and the retryTask reference
 * are shared across retries, so the waiter is counted only once in EmergencyPrompt.waitingCount.
 */
package com.garnolio.guard;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DecisionWaitTask implements Runnable {
  public final EmergencyPrompt.Decision decision;
  public final DispatchTask fallback;
  public final long sessionId;
  public final GuardEngine engine;
  public final String packageName;
  public final AtomicBoolean claimed;
  public final long deadlineMs;
  public final AtomicReference retryTask;
  public final String sourceTag;
  public final String message;
  public final AtomicReference callbackRef;

  public DecisionWaitTask(final EmergencyPrompt.Decision decision, final DispatchTask fallback, final long sessionId, final GuardEngine engine, final String packageName, final AtomicBoolean claimed, final long deadlineMs, final AtomicReference retryTask, final String sourceTag, final String message, final AtomicReference callbackRef) {
    this.decision = decision;
    this.fallback = fallback;
    this.sessionId = sessionId;
    this.engine = engine;
    this.packageName = packageName;
    this.claimed = claimed;
    this.deadlineMs = deadlineMs;
    this.retryTask = retryTask;
    this.sourceTag = sourceTag;
    this.message = message;
    this.callbackRef = callbackRef;
  }

  @Override
  public final void run() {
    EmergencyPrompt.Decision decision = this.decision;
    DispatchTask fallback = this.fallback;
    long sessionId = this.sessionId;
    GuardEngine engine = this.engine;
    String packageName = this.packageName;
    AtomicBoolean claimed = this.claimed;
    long deadlineMs = this.deadlineMs;
    AtomicReference retryTask = this.retryTask;
    String sourceTag = this.sourceTag;
    String message = this.message;
    AtomicReference callbackRef = this.callbackRef;
    if (decision.state.closed.get() || !decision.isActive()) {
      fallback.run();
      return;
    }
    // A sessionId of zero or less skips the liveness check.
    if (sessionId > 0L && !engine.isSessionLive(sessionId)) {
      fallback.run();
      return;
    }
    if (EmergencyPrompt.isSuppressed(engine, packageName)) {
      fallback.run();
      // A suppressed package also closes the session, using the session's current stamp.
      engine.closeSession(sessionId, engine.sessionStamp(sessionId));
      return;
    }
    // A prompt left over from this same session, matched by a positive stamp and not the reserved
    // prompt, is dismissed so that it does not count as a blocking prompt below.
    if (EmergencyPrompt.ownerEngine == engine && EmergencyPrompt.current != null && EmergencyPrompt.current != EmergencyPrompt.reservedPrompt && (EmergencyPrompt.current.stamp > 0L && EmergencyPrompt.current.stamp == engine.sessionStamp(sessionId))) {
      EmergencyPrompt.dismiss(EmergencyPrompt.current);
    }
    // Another prompt is still up: keep retrying until the deadline, with a cap on concurrent waiters.
    if (EmergencyPrompt.isShowing() || EmergencyPrompt.current != null) {
      if (!claimed.get()) {
        final AtomicInteger waiting = EmergencyPrompt.waitingCount;
        // At most 64 waiters are admitted. The 65th undoes its increment and returns without
        // running the fallback or retrying.
        if (waiting.incrementAndGet() > 64) {
          waiting.decrementAndGet();
          return;
        }
        claimed.set(true);
      }
      // elapsedRealtime is monotonic, so a 2000 ms window allows about eight retries at 250 ms
      // each.
      if (SystemClock.elapsedRealtime() >= deadlineMs) {
        fallback.run();
        return;
      }
      EmergencyPrompt.handler.postDelayed((Runnable) retryTask.get(), 250L);
      return;
    }
    fallback.run();
    if (EmergencyPrompt.ownerEngine == engine && EmergencyPrompt.current != null && EmergencyPrompt.current.stamp > 0L && EmergencyPrompt.current.stamp == engine.sessionStamp(sessionId)) {
      EmergencyPrompt.dismiss(EmergencyPrompt.current);
    }
    EmergencyPrompt.show(engine, sourceTag, packageName, sessionId, message, decision, callbackRef);
  }
}
