/*
 * Moves a draft action by key, one position earlier (mode 0, to index - 1) or one position later
 * (other modes, to index + 1). Only when moveAction returns true does it run onSuccess and then
 * actions[0]. A failed move does nothing else.
 */
package com.garnolio.guard;

public final class DraftStepRunnable implements Runnable {
    public final Runnable[] actions;
    public final TreatmentActionDraft draft;
    public final String key;
    public final TaskRunnable onSuccess;
    public final int mode;
    public final int index;

    public DraftStepRunnable(TreatmentActionDraft treatmentActionDraft, String str, int i, TaskRunnable taskRunnable, Runnable[] runnableArr, int i2) {
        this.mode = i2;
        this.draft = treatmentActionDraft;
        this.key = str;
        this.index = i;
        this.onSuccess = taskRunnable;
        // The array is read at element 0 only when run executes, so the runnable stored there at
        // that moment is the one that runs.
        this.actions = runnableArr;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.draft.moveAction(this.index - 1, this.key)) {
                    this.onSuccess.run();
                    this.actions[0].run();
                    return;
                }
                return;
            default:
                if (this.draft.moveAction(this.index + 1, this.key)) {
                    this.onSuccess.run();
                    this.actions[0].run();
                    return;
                }
                return;
        }
    }
}
