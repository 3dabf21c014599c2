/*
 * Routes a callback result to one of four home-screen reactions, chosen by kind at construction.
 * The three Object fields hold whatever that branch needs and are cast inside accept, as is the
 * result. The constructor arguments and the result type must therefore match the chosen kind, or a
 * ClassCastException follows.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class UiResultConsumer implements Consumer {

    public final int kind;
    public final Object first;
	public final Object second;
	public final Object third;

    public UiResultConsumer(Object homeUi, Object adbRef, Object pkg, int token) {
        this.kind = token;
        this.first = homeUi;
        this.second = adbRef;
        this.third = pkg;
    }

    @Override
    public void accept(Object result) {
       switch (this.kind) { case 0: {
            NativeHomeUi nativeHomeUi = (NativeHomeUi) this.first;
            nativeHomeUi.runAdbShortcut((String) this.second, (String) this.third, (String) result); return;
        }
        case 1: {
            TreatmentActionDraft draft = (TreatmentActionDraft) this.first;
            TextView summary = (TextView) this.second;
            // The array holder lets the follow-up runnable be assigned after this consumer is
            // built; an empty slot just skips it.
            Runnable[] workRef = (Runnable[]) this.third;
            String mode = (String) result;
			draft.applyMode(mode);
			summary.setText("处置等级");
            Runnable action = workRef[0];
            if (action != null) action.run();
            return; }
        case 2: {
            NativeHomeUi homeUi = (NativeHomeUi) this.first;
            SharedPreferences prefs = (SharedPreferences) this.second;
            AlertDialog confirm = (AlertDialog) this.third;
            JSONObject response = (JSONObject) result;
            // Only an ok response clears the pending pure-mode flag and closes the dialog;
            // otherwise the dialog stays open and the server's message, or a fixed fallback, is
            // shown.
            if (response.optBoolean("ok")) {
                prefs.edit().remove("pure-mode-pending").apply();
                confirm.dismiss();
            } else {
                homeUi.showMessageDialog("纯净模式", response.optString("message", "请先等待五秒"));
            }
            return; }
        default: {
            NativeHomeUi homeUi = (NativeHomeUi) this.first;
            boolean[] updating = (boolean[]) this.second;
            MaterialSwitch[] holder = (MaterialSwitch[]) this.third;
            Boolean requestedState = (Boolean) result;
            // updating is raised while this code flips the switch itself, so a change event caused
            // by that setChecked returns here instead of opening a second dialog.
            if (updating[0]) return;
            if (requestedState) {
                homeUi.sendRequest("saveActive", NativeHomeUi.jsonOf("enabled", true), null);
            } else {
                // Revert the switch while the user confirms turning protection off
                updating[0] = true;
                holder[0].setChecked(true);
                updating[0] = false;
                MaterialAlertDialogBuilder confirm = homeUi.createDialogBuilder().setTitle("关闭主动防护？");
                confirm.setMessage("关闭后将停止自动威胁检测。");
                confirm.setNegativeButton("取消", null);
                // Protection is turned off only by the positive button; cancelling leaves the
                // switch on.
                confirm.setPositiveButton("关闭", new SettingsDialogClickListener(homeUi, 0));
                confirm.show();
            }
        }
        }
	}
}
