/*
 * Click handler for choice dialogs in the appearance editor, chosen by kind. Kind 0 applies the
 * clicked theme mode through withSettings, keeping the draft's name and brightness, then relabels
 * the theme button and closes the dialog. Other kinds pass the clicked choice to editLabel and
 * leave the dialog open.
 */
package com.garnolio.guard;

import android.content.DialogInterface;
import android.widget.TextView;

public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final AppearanceProfileUi ui;
    public final int kind;
    public final String[] choices;

    public ThemeChoiceListener(AppearanceProfileUi appearanceProfileUi, String[] strArr, int i) {
        this.kind = i;
        this.ui = appearanceProfileUi;
        this.choices = strArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                AppearanceProfileUi appearanceProfileUi = this.ui;
                // i is the clicked item index and is used directly into choices, so the array must
                // list the items in the same order the dialog shows them.
                appearanceProfileUi.applyDraft(appearanceProfileUi.draft.withSettings(appearanceProfileUi.draft.name, appearanceProfileUi.draft.backgroundBrightness, this.choices[i]));
                // The mode is read back from draft after applyDraft. Any value other than dark
                // or light shows the follow-system text.
                appearanceProfileUi.themeButton.setText("主题模式 · ".concat("dark".equals(appearanceProfileUi.draft.themeMode) ? "暗色" : "light".equals(appearanceProfileUi.draft.themeMode) ? "明亮" : "跟随系统"));
                dialogInterface.dismiss();
                return;
            default:
                AppearanceProfileUi appearanceProfileUi2 = this.ui;
                String str = this.choices[i];

                appearanceProfileUi2.editLabel(str);
                return;
        }
    }
}
