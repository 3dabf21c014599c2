/*
 * Runs one home screen action on a JSON payload, chosen by action. Action 0 and the default build
 * evidence text from evidence and launchLog and show it. Action 1 opens the ADB shortcut editor, 2
 * runs an ADB shortcut, 3 queues a settings write and 8 resolves a threat. Actions 4 and 6 call
 * handleScanAction with false, and 5, 7 and 9 call it with true.
 */
package com.garnolio.guard;

import android.app.Activity;

import org.json.JSONObject;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class NativeHomeAction implements Runnable {
    public final NativeHomeUi ui;
    public final JSONObject payload;
    public final int action;

    public NativeHomeAction(NativeHomeUi nativeHomeUi, JSONObject jSONObject, int i) {
        this.action = i;
        this.ui = nativeHomeUi;
        this.payload = jSONObject;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                JSONObject jsonObject = this.payload;
                String evidenceText = NativeHomeUi.buildEvidence(jsonObject.optString("evidence"), jsonObject.optString("launchLog"));
                NativeHomeUi nativeHomeUi = this.ui;
                nativeHomeUi.showStartupEvidence(evidenceText);
                return;
            case 1:
                NativeHomeUi nativeHomeUi2 = this.ui;
                nativeHomeUi2.showAdbShortcutEditor(this.payload);
                return;
            case 2:
                JSONObject jsonObject2 = this.payload;
                NativeHomeUi nativeHomeUi3 = this.ui;
                // Nothing happens while actionBusy is set, so a second tap during a running action
                // is ignored.
                if (!nativeHomeUi3.actionBusy) {
                    try {
                        String shortcutId = jsonObject2.optString("id");
                        String shortcutName = jsonObject2.optString("name");
                        // parse may throw IllegalArgumentException for a bad command. Its message
                        // is then shown as a notice and nothing runs.
                        for (String commandPart : AdbShortcutCommand.parse(jsonObject2.optString("command"))) {
                            // A package-name placeholder opens the editor before the command runs.
                            boolean needsResolve = "包名".equals(commandPart) || "报名".equals(commandPart);
                            // The first placeholder found stops the scan and opens the editor
                            // instead. UiResultConsumer kind 0 receives the shortcut id and name,
                            // and the shortcut is not run from here.
                            if (needsResolve) {
                                Activity activity2 = nativeHomeUi3.activity;
                                MaterialAlertDialogBuilder dialog = nativeHomeUi3.createDialogBuilder();
                                AdbShortcutEditor.Colors colors = new AdbShortcutEditor.Colors(nativeHomeUi3.textColor, nativeHomeUi3.accentColor2, nativeHomeUi3.accentColor, nativeHomeUi3.accentColor3);
                                String _shortcutId = shortcutId;
                                AdbShortcutEditor.show(activity2, dialog, colors, new UiResultConsumer(nativeHomeUi3, _shortcutId, shortcutName, 0));
                                return;
                            }
                        }
                        // This is reached only when no part of the command is a placeholder; null
                        // is passed as the third argument.
                        nativeHomeUi3.runAdbShortcut(shortcutId, shortcutName, null);
                    } catch (IllegalArgumentException e) {
                        nativeHomeUi3.showNotice(e.getMessage());
                    }
                }
                return;
            case 3:
                JSONObject jsonObject3 = this.payload;

                NativeHomeUi nativeHomeUi4 = this.ui;
                nativeHomeUi4.queueSettingsWrite(jsonObject3, null);
                return;
            case 4:
                JSONObject jsonObject4 = this.payload;

                this.ui.handleScanAction(jsonObject4, false);
                return;
            case 5:
                JSONObject jsonObject5 = this.payload;
                this.ui.handleScanAction(jsonObject5, true);
                return;
            case 6:
                JSONObject jsonObject6 = this.payload;
                this.ui.handleScanAction(jsonObject6, false);
                return;
            case 7:
                JSONObject jsonObject7 = this.payload;
                this.ui.handleScanAction(jsonObject7, true);
                return;
            case 8:
                JSONObject jsonObject8 = this.payload;
                this.ui.resolveThreat(jsonObject8);
                return;
            case 9:
                JSONObject jsonObject9 = this.payload;

                this.ui.handleScanAction(jsonObject9, true);
                return;
            default:
                JSONObject jsonObject10 = this.payload;

                String evidenceText2 = NativeHomeUi.buildEvidence(jsonObject10.optString("evidence"), jsonObject10.optString("launchLog"));
                NativeHomeUi nativeHomeUi5 = this.ui;
                nativeHomeUi5.showStartupEvidence(evidenceText2);
                return;
        }
    }
}
