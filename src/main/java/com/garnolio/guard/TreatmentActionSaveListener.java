/*
 * Checks the treatment actions chosen in a draft and saves them in one settings write. Setting
 * keys are built from a shared prefix. The confirmation options are added only when askConfirm is
 * set.
 */
package com.garnolio.guard;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class TreatmentActionSaveListener implements View.OnClickListener {
  public final NativeHomeUi activity;
  public final TreatmentActionDraft draft;
  public final String prefix;
  public final boolean askConfirm;
  public final MaterialSwitch confirmCheckBox;
  public final int[] confirmSeconds;
  public final AlertDialog dialogHolder;

  public TreatmentActionSaveListener(final NativeHomeUi activity, final TreatmentActionDraft draft,
      final AlertDialog dialogHolder, final MaterialSwitch confirmCheckBox,
      final String prefix,
      final boolean askConfirm, final int[] confirmSeconds) {
    this.activity = activity;
    this.draft = draft;
    this.prefix = prefix;
    this.askConfirm = askConfirm;
    this.confirmCheckBox = confirmCheckBox;
    this.confirmSeconds = confirmSeconds;
    this.dialogHolder = dialogHolder;
  }

  @Override
  public void onClick(View view) {
    final TreatmentActionDraft draft = this.draft;
    final JSONArray actions = draft.toEnabledJsonArray();
    final NativeHomeUi activity = this.activity;
    if (actions.length() == 0) {
      activity.showNotice("至少选择一个动作");
      return;
    }
    // Uninstall must be the last enabled action: ["pulse", "uninstall"] passes, while
    // ["uninstall", "pulse"] is rejected.
    if (draft.enabledActions.contains("uninstall")
        && !"uninstall".equals(
        actions.optString(actions.length() - 1))) {
      activity.showNotice("删除必须放在最后");
      return;
    }
    String prefix = this.prefix;
    // With prefix p the key becomes pMode. In custom mode, pCustomActions holds the full list and
    // pCustomAction holds the first action on its own.
    final JSONObject action = NativeHomeUi.jsonOf(
        prefix.concat("Mode"), draft.mode);
    if ("custom".equals(draft.mode)) {
      String customActionsName = prefix.concat("CustomActions");
      try {
        action.put(customActionsName, actions);
      } catch (final JSONException ignored) {
      }
      String customActionName = prefix.concat("CustomAction");
      final String first = actions.optString(0, "pulse");
      try {
        action.put(customActionName, first);
      } catch (final JSONException ignored) {
      }
    }
    if (askConfirm) {
      final Boolean ask = confirmCheckBox.isChecked();
      try {
        action.put("askBeforeIntervention", ask);
      } catch (final JSONException ignored) {
      }
      // confirmSeconds is a one-element array read at click time, so changes made after the
      // listener was built are included.
      final Integer seconds = confirmSeconds[0];
      try {
        action.put("confirmSeconds", seconds);
      } catch (final JSONException ignored) {
      }
    }
    AlertDialog dialog = this.dialogHolder;
    // The dialog is passed along with the write inside a DispatchTask and is not closed here.
    activity.queueSettingsWrite(action, new DispatchTask(16, dialog));
  }
}
