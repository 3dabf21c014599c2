/*
 * Runs cleanup when a dialog is dismissed: kinds 0 and 1 drop NativeHomeUi's active-dialog
 * reference, and other kinds tear down a NativePrompt handle and update the prompt count and
 * overlay state.
 */
package com.garnolio.guard;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * OnDismissListener whose work is selected by kind.
 *
 * kind semantics:
 *   - 0, 1: clears the dialog that NativeHomeUi keeps as active
 *   - other kinds: releases a NativePrompt handle and updates the overlays
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Object first;
    public final Object second;
    public final int kind;

    public DismissListener(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                NativeHomeUi ui = (NativeHomeUi) first;
                AlertDialog entryDialog = (AlertDialog) second;
                // Compared by identity so that a newer dialog already stored as active is left
                // untouched.
                if (ui.activeDialog == entryDialog)
                    ui.activeDialog = null;
                break;
            }
            case 1: {
                NativeHomeUi ui = (NativeHomeUi) first;
                AlertDialog dialog2 = (AlertDialog) second;
                if (ui.activeDialog == dialog2)
                    ui.activeDialog = null;
                break;
            }
            default: {
                NativePrompt.Handle prompt = (NativePrompt.Handle) first;
                // Here first is the prompt handle and second the String key it is stored under in
                // NativePrompt.handles.
                String kind = (String) second;
                if (prompt.renderer != null)
                    prompt.renderer.close();
                NativePrompt.handles.remove(kind);
                // Clamped at zero so an extra dismissal cannot drive the count negative;
                // suppressed stays true while other prompts are still open.
                NativePrompt.activeCount = Math.max(0, NativePrompt.activeCount - 1);
                boolean suppressed = NativePrompt.activeCount > 0;
                NativeNotice.mainHandler.post(new NativeNoticeToggleTask(suppressed));
                RuntimeOverlay.dialogSwitchRequest = suppressed;
                RuntimeOverlay.handler.post(new BubbleCleanupTask(14));
                // The handle's own dismiss action runs last, after the count and overlay state are
                // updated.
                if (prompt.dismissAction != null)
                    prompt.dismissAction.run();
                break;
            }
        }
    }
}
