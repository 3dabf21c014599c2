/*
 * Handles a dialog click on the home UI, acting on the one string given at construction. Depending
 * on mode it removes a shortcut by id, copies the text to the clipboard, requests package
 * recovery, or copies a command and shows a notice.
 */
package com.garnolio.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
  public final int mode;
  public final NativeHomeUi ui;
  public final String text;

  public DialogClickHandler2(final NativeHomeUi panel, final String value, final int mode) {
    this.mode = mode;
    this.ui = panel;
    this.text = value;
  }

  @Override
  public final void onClick(final DialogInterface dialogInterface, final int n) {
    switch (mode) {
      case 3: {
        JSONObject body;
        NativeHomeUi ui;
        int id;
        String keyText;
        // Sends removeAdbShortcut with the body {"id": text}, and the reply goes to HomeUiCallback
        // with id 8.
        keyText = "id";
        final String shortcutId = this.text;
        body = NativeHomeUi.jsonOf(keyText, shortcutId);
        ui = this.ui;
        keyText = "removeAdbShortcut";
        id = 8;
        ui.sendRequest(keyText, body, new HomeUiCallback(ui, id));
        return;
      }
      case 2: {
        final ClipboardManager system_service = this.ui.activity.getSystemService(ClipboardManager.class);
        // When there is no clipboard service, the copy is skipped silently.
        if (system_service != null) {
          system_service.setPrimaryClip(ClipData.newPlainText("安装标识", this.text));
        }

        return;
      }
      case 1: {
        dialogInterface.dismiss();
        JSONArray packages = new JSONArray().put(this.text);
        // n is the clicked item index or button. remove is true only for n == 1, so item 0 or a
        // positive button (-1) asks for recovery without removal.
        final boolean remove = n == 1;
        JSONObject body = NativeHomeUi.jsonOf("packages", packages);
        // A JSONException here is ignored, which leaves remove out of the body.
        try {
          body.put("remove", remove);
        } catch (JSONException ignored) {
        }
        NativeHomeUi ui = this.ui;
        ui.sendRequest("recoverPackages", body, new HomeUiCallback(ui, 0));
        return;
      }
      case 0: {
        final String text = this.text;
        final NativeHomeUi ui = this.ui;
        ui.copyCommand(text);
        ui.showNotice("诊断证据已复制");
        return;
      }
      // Any mode other than 0 to 3 copies the text as an execution result.
      default: {
        final ClipboardManager system_service = this.ui.activity.getSystemService(ClipboardManager.class);
        if (system_service != null) {
          system_service.setPrimaryClip(ClipData.newPlainText("执行结果", this.text));
        }

      }
    }
  }
}
