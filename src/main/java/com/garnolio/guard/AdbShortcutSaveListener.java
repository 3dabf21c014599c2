/*
 * Handles the save button of the shortcut edit dialog. It trims and checks the name and command,
 * marks the dialog busy, builds a JSON request with id, name and command, and sends it through the
 * home holder's request channel with a UiCallbackConsumer as the result callback. One listener
 * serves both adding and editing: an empty shortcutId picks the add request, and any other id
 * picks the update request. A validation or send failure shows its message on the command field
 * and puts the dialog controls back in their usable state.
 */
package com.garnolio.guard;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

// 快捷指令编辑对话框的保存按钮：校验输入后提交新增或更新请求
public final class AdbShortcutSaveListener implements View.OnClickListener {
    public final EditText nameInput;
    public final EditText commandInput;
    public final boolean isEdit;
    public final String shortcutId;
    public final AlertDialog dialog;
    public final MaterialButton saveButton;
    public final HomeMenuListener homeHolder;
    public final Activity activity;
    public final HomeUiAction onSuccess;

    public AdbShortcutSaveListener(final Activity activity, final EditText nameInput,
                                   final EditText commandInput, final MaterialButton saveButton,
                                   final HomeMenuListener homeHolder, final HomeUiAction onSuccess, final AlertDialog dialog,
                                   final String shortcutId, final boolean isEdit) {
        this.nameInput = nameInput;
        this.commandInput = commandInput;
        this.isEdit = isEdit;
        this.shortcutId = shortcutId;
        this.dialog = dialog;
        this.saveButton = saveButton;
        this.homeHolder = homeHolder;
        this.activity = activity;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(final View view) {
        final String name = nameInput.getText().toString().trim();
        final String command = commandInput.getText().toString().trim();
        // Length is counted in UTF-16 chars after trimming, so an 81-char name fails here and the
        // command is never checked.
        if (name.isEmpty() || name.length() > 80) {
            nameInput.setError("名称不能为空且不能超过 80 字符");
            return;
        }
        try {
            // The command rules live in AdbShortcutCommand.validate. Any RuntimeException it
            // throws becomes the field error, and a generic text is used when the exception has no
            // message.
            AdbShortcutCommand.validate(command);
        } catch (final RuntimeException exception) {
            commandInput.setError(exception.getMessage() == null
                ? "保存失败，请重试" : exception.getMessage());
            AdbShortcutEditor.setBusy(dialog, nameInput, commandInput,
                saveButton, false);
            return;
        }
        try {
            // An edit with an empty id is refused before the busy state is set, because the
            // request name chosen below would otherwise turn it into an add.
            if (isEdit && shortcutId.isEmpty()) {
                throw new IllegalArgumentException("快捷指令身份无效，请刷新后重试");
            }
            // Busy is set before the request is built and sent, and the catch below clears it if
            // either step throws.
            AdbShortcutEditor.setBusy(dialog, nameInput, commandInput, saveButton,
                true);
            final UiCallbackConsumer resultNotice = new UiCallbackConsumer(
                activity, dialog, onSuccess, commandInput, nameInput,
                saveButton);
            final JSONObject request = NativeHomeUi.jsonOf("id", shortcutId);
            try {
                // JSONObject.put throws JSONException only for a null key or a non-finite number,
                // so these ignored catches do not fire for string values.
                request.put("name", name);
            } catch (final JSONException ignored) {
            }
            try {
                request.put("command", command);
            } catch (final JSONException ignored) {
            }
            // Add versus update is chosen by whether shortcutId is empty, not by isEdit.
            homeHolder.home.requests.send(shortcutId.isEmpty()
                ? "addAdbShortcut" : "updateAdbShortcut", request,
                resultNotice);
        } catch (final RuntimeException exception) {
            commandInput.setError(exception.getMessage() == null
                ? "保存失败，请重试" : exception.getMessage());
            AdbShortcutEditor.setBusy(dialog, nameInput, commandInput,
                saveButton, false);
        }
    }
}
