/*
 * Drives the confirmation and execution of one shortcut run in three steps chosen by mode. Mode 0
 * shows a confirmation prompt when the activity is alive, the run is still the active one and no
 * other confirmation is pending; its confirm action is a mode 1 task. Mode 1 lets only the first
 * confirmation through and queues a mode 2 task on the activity's action executor. Mode 2 executes
 * the plan.
 */
package com.garnolio.guard;

public final class ShortcutRunTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MainActivity.ShortcutRun run;
    public final ShortcutExecutionPolicy.Plan plan;

    public ShortcutRunTask(MainActivity activity, MainActivity.ShortcutRun run, ShortcutExecutionPolicy.Plan plan, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.run = run;
        this.plan = plan;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                MainActivity.ShortcutRun run = this.run;
                ShortcutExecutionPolicy.Plan plan = this.plan;
                try {
                    if (!activity.destroyed && !activity.isFinishing() && !activity.isDestroyed()) {
                        // A cancelled run, or one that is no longer the activity's active
                        // shortcut, is cancelled rather than prompted; so is any run once the
                        // activity is destroyed or finishing.
                        if (!run.cancelled.get() && activity.activeShortcut == run) {
                            if (!activity.confirmationPending && !NativePrompt.hasActivePrompt()) {
                                // confirmationPending is set before showing, so a second run
                                // meanwhile is refused through finishShortcut; if showing throws,
                                // the catch clears it again.
                                activity.confirmationPending = true;
                                NativePrompt.Handle prompt = NativePrompt.show(
                                        activity,
                                        "确认执行快捷指令",
                                        "目标：" + plan.targetLabel + "\n\n" + plan.summary + "\n\n本次参数：\n" + plan.describeArgs(),
                                        "取消",
                                        "执行本次",
                                        new ShortcutRunTask2(activity, run, 0),
                                        new ShortcutRunTask(activity, run, plan, 1),
                                        5,
                                        0);
                                activity.pendingPrompt = prompt;
                                // The dismiss action is attached after show returns, as a
                                // TaskRunnable of kind 12 over the same prompt and run.
                                prompt.dismissAction = new TaskRunnable(activity, prompt, run, 12);
                            } else {
                                activity.finishShortcut(run, ProcessRunner.failureResult("请先处理当前确认"));
                            }
                        } else {
                            activity.cancelShortcut(run);
                        }
                    } else {
                        activity.cancelShortcut(run);
                    }
                } catch (RuntimeException error) {
                    activity.confirmationPending = false;
                    activity.finishShortcut(run, ProcessRunner.failureResult("无法显示指令确认，本次指令未执行"));
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                MainActivity.ShortcutRun run = this.run;
                ShortcutExecutionPolicy.Plan plan = this.plan;
                // cancelOnce flips from false to true only once, so repeated confirm taps queue at
                // most one execution; a run already cancelled is dropped.
                if (run.cancelOnce.compareAndSet(false, true) && !run.cancelled.get()) {
                    try {
                        // If the executor refuses the task, the run is finished with a failure
                        // instead of being left open.
                        activity.actionExecutor.execute(new ShortcutRunTask(activity, run, plan, 2));
                    } catch (RuntimeException error) {
                        activity.finishShortcut(run, ProcessRunner.failureResult("界面已关闭，本次指令未执行"));
                    }
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                MainActivity.ShortcutRun run = this.run;
                ShortcutExecutionPolicy.Plan plan = this.plan;
                activity.executePlan(run, plan, true);
                return;
            }
        }
    }
}
