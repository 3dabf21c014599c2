/*
 * A Consumer for settings results from NativeHomeUi, with the action chosen by mode. Mode 0 builds
 * and shows a dialog with a close handler and an on-show listener, both given the shared
 * preferences. Modes 1 and 2 store a Boolean toggle under their own key, set autoRefresh and call
 * refreshContent. The last mode stores the snow setting and switches the snow overlay directly.
 */
package com.garnolio.guard;

import android.content.SharedPreferences;

import java.util.function.Consumer;

import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class NativeHomeConsumer implements Consumer<Object> {
    public final NativeHomeUi ui;
    public final SharedPreferences preferences;
    public final int mode;

    public NativeHomeConsumer(NativeHomeUi ui, SharedPreferences preferences, int mode) {
        this.mode = mode;
        this.ui = ui;
        this.preferences = preferences;
    }

    @Override
    public final void accept(Object result) {
        switch (mode) {
            case 0: {
                JSONObject status = (JSONObject) result;
        NativeHomeUi me = ui;
        MaterialAlertDialogBuilder builder = me.createDialogBuilder().setTitle(
            "\u7eaf\u51c0\u6a21\u5f0f"
        );
        builder.setMessage("开发者测试：不进行特征扫描介入。运行态窗口、无障碍、悬浮窗、行为和恢复防护仍保持。");
        SharedPreferences preferences = this.preferences;
        builder.setNegativeButton("关闭",
            new DialogClickHandler(
                3,
                preferences
            )
        );
 // The positive button gets no listener here. The on-show listener runs after show, once the
 // dialog's buttons exist, and receives the dialog and the preferences.
 builder.setPositiveButton(
            "继续",
            null
        );
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(
            new DialogButtonOnShowListener(
                me,
                dialog,
                preferences
            )
        );
 dialog.show();
                return;
            }
            case 1: {
                // The toggle modes cast result to Boolean, so a null result throws on
                // booleanValue.
                Boolean enabled = (Boolean) result;
                NativeHomeUi me = ui;
        preferences.edit().putBoolean(
            "textNavigation",
            enabled.booleanValue()
        ).apply();
        me.autoRefresh = true;
        me.refreshContent();
                return;
            }
            case 2: {
                Boolean enabled = (Boolean) result;
                NativeHomeUi me = ui;
        preferences.edit().putBoolean(
            "appearanceMotionEnabled",
            enabled.booleanValue()
        ).apply();
        // Running animators are cancelled first. Each card then re-reads the motion setting from
        // its context, and its lastFrameTime is zeroed.
        me.cancelAnimators();
        for (NativeLiquidGlassCard card : me.backdrop.cards.keySet()) {
            card.motionEnabled = NativeMotion.isMotionEnabled(card.getContext());
            card.lastFrameTime = 0L;
            // With motion off, the press velocity, amount and target are zeroed so no card is left
            // holding a partial press.
            if (!card.motionEnabled) {
                card.pressVelocity = 0f;
                card.pressAmount = 0f;
                card.pressTarget = 0f;
            }
            card.invalidate();
        }
        // The snow overlay's active flag follows the UI's visibility, and its frame time is reset
        // the same way as the cards'.
        me.snowOverlay.active = me.visible;
        me.snowOverlay.lastFrameTime = 0L;
        me.snowOverlay.invalidate();
        me.autoRefresh = true;
        me.refreshContent();
                return;
            }
            default: {
                Boolean enabled = (Boolean) result;
                NativeHomeUi me = ui;
        preferences.edit().putBoolean(
            "snowEnabled",
            enabled.booleanValue()
        ).apply();
        me.snowOverlay.setSnowing(enabled.booleanValue());
            }
        }
    }
}
