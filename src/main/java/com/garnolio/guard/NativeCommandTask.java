/*
 * Runs a native command for an action and target in two stages, and the order of the constructor
 * arguments picks the stage. The stage built with action before callback (mode 0) sends enable and
 * uninstall to the activity's action executor through MainActivityWork. It hands every other
 * action to a second-stage task on the guard engine's executor. That second stage (mode 1) calls
 * the engine and replies to the callback on the UI with the tag "native".
 */
package com.garnolio.guard;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class NativeCommandTask implements Runnable {

  public final MainActivity activity;
  public final MultiCallbackAdapter callback;
  public final String action;
  public final String target;
  public final int mode;

  public NativeCommandTask(final MainActivity activity,
      final MultiCallbackAdapter callback, final String action,
      final String target) {
    this.mode = 1;
    this.activity = activity;
    this.callback = callback;
    this.action = action;
    this.target = target;
  }

  public NativeCommandTask(final MainActivity activity,
      final String action,
      final MultiCallbackAdapter callback, final String target) {
    this.mode = 0;
    this.activity = activity;
    this.action = action;
    this.callback = callback;
    this.target = target;
  }

  @Override
  public void run() {
    if (mode == 0) {
      final MainActivity activity = this.activity;
      final ExecutorService actionExecutor = activity.actionExecutor;
      final String action = this.action;
      final boolean enable = "enable".equals(action);
      MultiCallbackAdapter callback = this.callback;
      String target = this.target;
      if (enable) {
        activity.runAsync(actionExecutor,
            callback, "native",
            new MainActivityWork(activity, target, 1));
        return;
      }
      if ("uninstall".equals(action)) {
        activity.runAsync(actionExecutor,
            callback, "native",
            new MainActivityWork(activity, target, 2));
        return;
      }
      activity.guardEngine.executor.execute(
          new NativeCommandTask(activity, callback, action, target));
    } else {
      final MainActivity activity = this.activity;
      final GuardEngine guardEngine = activity.guardEngine;
      final String action = this.action;
      final String target = this.target;
      JSONObject result;
      if ("uninstall".equals(action)) {
        result = guardEngine.uninstall(target, "");
      } else if ("enable".equals(action)) {
        result = guardEngine.enable(target);
      } else if ("batch".equals(action)) {
        // Batch runs without an intervention task and with the last flag false, unlike the default
        // branch.
        result = guardEngine.runAction(action, target, 0L, false, null, false);
      } else {
        // Only this branch takes a snapshot of the target first. It also catches exceptions and
        // linkage errors and turns them into a failure result, so a reply is still sent.
        try {
          final String before = InterventionSnapshot.describe(guardEngine.context, target);
          result = guardEngine.runAction(
              action, target, 0L, false,
              new InterventionCommandTask(0, guardEngine, target, before),
              true);
        } catch (final Exception | LinkageError throwable) {
          result = ProcessRunner.failureResult(throwable.getMessage());
        }
      }
      activity.replyOnUi(this.callback, "native", result);
    }
  }
}
