/*
 * Routes a dialog button click by the action code. Target and extra are cast to different types
 * for each code, so a caller must pair each code with matching objects or a ClassCastException is
 * thrown.
 */
package com.garnolio.guard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

// 对话框按钮点击，按 action 分派
public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object extra;

    public DialogClickListener(final Object target, final int action, final Object extra) {
        this.action = action;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            // Action 0 runs the dispatch task first, then opens the appearance editor. It starts a
            // new activity when the current one is another type, or shows the editor with the
            // loaded draft profile when already inside the editor.
            case 0 -> {
                final AppearanceProfileUi ui = (AppearanceProfileUi) target;
                final DispatchTask resultNotice = (DispatchTask) extra;
                resultNotice.run();
                final AppCompatActivity activity2 = ui.context;
                if (!(activity2 instanceof AppearanceEditorActivity)) {
                    activity2.startActivity(new Intent(activity2,
                        AppearanceEditorActivity.class));
                } else {
                    ui.showEditor(AppearanceProfileFiles.loadDraftProfile(activity2));
                }
            }
            case 1 -> {
                final NativeHomeUi home = (NativeHomeUi) target;
                final AlertDialog dialog = (AlertDialog) extra;
                // Action 1 records consent in the droket-adb preferences. apply writes
                // asynchronously, so the flag is visible in memory at once but may reach disk
                // later.
                home.activity.getSharedPreferences("droket-adb",
                    Context.MODE_PRIVATE).edit()
                    .putBoolean("shortcut-consent", true).apply();
                dialog.dismiss();
                NativeNotice.showNotice(home.activity, "good luck", "clover", false);
            }
            // Any other code treats target as the dialog and extra as the follow-up action, and
            // dismisses the dialog before running it.
            default -> {
                final AlertDialog dialog = (AlertDialog) target;
                final HomeUiAction callback = (HomeUiAction) extra;
                dialog.dismiss();
                callback.run();
            }
        }
    }
}
