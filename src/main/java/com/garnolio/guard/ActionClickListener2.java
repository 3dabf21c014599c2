/*
 * Routes taps on home-screen views to the shared NativeHomeUi, with the integer given at
 * construction choosing which branch of onClick runs. Branches open sections or menus, scroll,
 * send named requests through sendRequest, or build a permission dialog. The arm/disarm branch
 * checks authorization first and then picks the request from the current settings and arm status.
 * The export branch acts only in selection mode, with keys pending and no action in progress.
 */
package com.garnolio.guard;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the onClick branch: 0 to 9 each have a case, 0 and 5 both call onHomeTapped, and any
     * other value refreshes recoveries.
     */
    public final int action;
    public final NativeHomeUi ui;

    public ActionClickListener2(NativeHomeUi nativeHomeUi, int i) {
        this.action = i;
        this.ui = nativeHomeUi;
    }

    @Override
    public final void onClick(View view) {
        NativeHomeUi nativeHomeUi = this.ui;
        switch (this.action) {
            case 0:
                nativeHomeUi.onHomeTapped();
                return;
            case 1:
                nativeHomeUi.scrollView.smoothScrollTo(0, 0);
                return;
            case 2:
                // Without authorization the tap opens the authorization section and sends nothing.
                if (!nativeHomeUi.isAuthorizationReady()) {
                    nativeHomeUi.openSection("authorization");
                    return;
                }
                // Disarm is sent when the device is armed or an arm is still pending, so a tap
                // while an arm is pending sends disarm rather than a second arm.
                if (nativeHomeUi.settings.optBoolean("armed") || nativeHomeUi.getSectionConfig("armStatus").optBoolean("pending")) {
                    // The 24 ms vibration happens only on disarm, and any RuntimeException from
                    // the vibrator service is dropped so the request still goes out.
                    try {
                        Vibrator vibrator = (Vibrator) nativeHomeUi.activity.getSystemService("vibrator");
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(VibrationEffect.createOneShot(24L, -1));
                        }
                    } catch (RuntimeException ignored) {
                    }
                    nativeHomeUi.sendRequest("disarm", new JSONObject(), null);
                } else {
                    nativeHomeUi.sendRequest("arm", new JSONObject(), null);
                }
                return;
            case 3:
                nativeHomeUi.openSection("authorization");
                return;
            case 4:
                nativeHomeUi.showMoreMenu();
                return;
            case 5:
                nativeHomeUi.onHomeTapped();
                return;
            case 6:
                if (nativeHomeUi.selectionMode) {
                    // An empty selection or a busy action makes the tap do nothing.
                    if (!nativeHomeUi.pendingKeys.isEmpty() && !nativeHomeUi.actionBusy) {
                        // Copies pendingKeys in iteration order into a JSON array, which is sent
                        // as ids.
                        JSONArray jSONArray = new JSONArray();
                        Iterator it = nativeHomeUi.pendingKeys.iterator();
                        while (it.hasNext()) {
                            jSONArray.put((String) it.next());
                        }
                        nativeHomeUi.sendRequest("exportAdbShortcuts", NativeHomeUi.jsonOf("ids", jSONArray), null);
                        return;
                    }
                    return;
                }
                // Outside selection mode the same button opens the shortcut editor, passing null.
                nativeHomeUi.showAdbShortcutEditor(null);
                return;
            case 7:
                nativeHomeUi.addDonationSection();
                return;
            case 8:
                LinearLayout createColumn = nativeHomeUi.createColumn();
                createColumn.setPadding(nativeHomeUi.dp(20), nativeHomeUi.dp(8), nativeHomeUi.dp(20), nativeHomeUi.dp(4));
                // A row is added only for a permission not yet granted, each with a HomeUiAction
                // numbered 5, 6 or 7. When all three are granted, the dialog shows an empty
                // column.
                if (!nativeHomeUi.getSectionConfig("armStatus").optBoolean("accessibilityAuthorized")) {
                    nativeHomeUi.addMenuRow(createColumn, "无障碍", "前往设置", new HomeUiAction(nativeHomeUi, 5));
                }
                if (!nativeHomeUi.settings.optBoolean("notificationAuthorized")) {
                    nativeHomeUi.addMenuRow(createColumn, "通知栏保活", "前往设置", new HomeUiAction(nativeHomeUi, 6));
                }
                if (!nativeHomeUi.settings.optBoolean("batteryAuthorized")) {
                    nativeHomeUi.addMenuRow(createColumn, "关闭电池优化", "前往设置", new HomeUiAction(nativeHomeUi, 7));
                }
                MaterialAlertDialogBuilder builder = nativeHomeUi.createDialogBuilder().setTitle("手动权限授权");
                builder.setView(createColumn);
                builder.setPositiveButton("完成", null);
                builder.show();
                return;
            case 9:
                nativeHomeUi.sendRequest("r0", new JSONObject(), null);
                return;
            default:
                nativeHomeUi.refreshRecoveries(true);
                return;
        }
    }
}
