package com.garnolio.guard;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The dialogs of the ADB shortcuts: the add / edit dialog (saved through DialogShowListener3 →
 * AdbShortcutSaveListener → UiCallbackConsumer → PermissionPromptTask) with its busy state, and the prompt for the
 * package name that a command with the 包名 placeholder needs before it runs.
 */
public final class AdbShortcutEditor {
    private AdbShortcutEditor() {
    }

    /** The screen's colors: text, secondary text, danger (delete) and accent. */
    public static final class Colors {
        public final int text;
        public final int secondary;
        public final int danger;
        public final int accent;

        public Colors(int text, int secondary, int danger, int accent) {
            this.text = text;
            this.secondary = secondary;
            this.danger = danger;
            this.accent = accent;
        }
    }

    /**
     * Opens the editor for shortcut, or for a new shortcut when it is null. The extra button below
     * the fields imports a JSON file (new shortcut) or deletes the shortcut (edit).
     */
    public static void showEditor(NativeHomeUi ui, JSONObject shortcut) {
        Activity activity = ui.activity;
        boolean isEdit = shortcut != null;
        String id = isEdit ? shortcut.optString("id") : "";
        Colors colors = new Colors(ui.textColor, ui.accentColor2, ui.accentColor, ui.accentColor3);
        LinearLayout content = ui.createColumn();
        content.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(8));
        content.addView(label(ui, "名称", colors.text));
        EditText nameInput = ui.createEditField("例如 列出第三方应用", isEdit ? shortcut.optString("name") : "");
        content.addView(nameInput);
        ui.addSpacer(content, 12);
        content.addView(label(ui, "指令", colors.text));
        EditText commandInput = ui.createEditField("例如 adb shell pm list packages -3", isEdit ? shortcut.optString("command") : "");
        commandInput.setSingleLine(false);
        commandInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        commandInput.setMinLines(3);
        commandInput.setTypeface(Typeface.MONOSPACE);
        content.addView(commandInput);
        TextView note = ui.createTextView(12, "占位参数：包名、当前包名、用户ID，需用空格与其他参数分开。", false);
        note.setTextColor(colors.secondary);
        content.addView(note);
        ui.addSpacer(content, 8);
        MaterialButton extraButton = new MaterialButton(activity);
        extraButton.setText(isEdit ? "删除此指令" : "导入 JSON");
        extraButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(isEdit ? colors.danger : colors.accent));
        content.addView(extraButton, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        MaterialAlertDialogBuilder builder = ui.createDialogBuilder();
        builder.setTitle(isEdit ? "编辑快捷指令" : "添加快捷指令");
        builder.setView(scroll);
        builder.setNegativeButton("取消", null);
        // The save button's listener is set once the dialog shows, so a refused input keeps it open.
        builder.setPositiveButton("保存", null);
        AlertDialog dialog = builder.create();
        extraButton.setOnClickListener(new EditorAction(ui, dialog, shortcut));
        dialog.setOnShowListener(new DialogShowListener3(activity, nameInput, commandInput, extraButton,
                new HomeMenuListener(ui), new HomeUiAction(ui, 4), dialog, id, isEdit));
        dialog.show();
    }

    /** While busy (a save request is out) the fields and buttons are disabled and the dialog can't be cancelled. */
    public static void setBusy(AlertDialog dialog, EditText nameInput, EditText commandInput, MaterialButton button, boolean busy) {
        nameInput.setEnabled(!busy);
        commandInput.setEnabled(!busy);
        button.setEnabled(!busy);
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (save != null) {
            save.setEnabled(!busy);
            save.setText(busy ? "正在保存…" : "保存");
        }
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null) {
            cancel.setEnabled(!busy);
        }
        dialog.setCancelable(!busy);
    }

    /**
     * Asks for the package name that replaces 包名 in a shortcut's command; a valid name closes the
     * prompt and goes to onPackage.
     */
    public static void show(Activity activity, MaterialAlertDialogBuilder builder, Colors colors, Consumer onPackage) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AdbShortcutHelp.dp(activity, 24), AdbShortcutHelp.dp(activity, 8),
                AdbShortcutHelp.dp(activity, 24), 0);
        TextView note = new TextView(activity);
        note.setText("指令中的“包名”会替换为这里填写的包名。");
        note.setTextColor(colors.secondary);
        content.addView(note);
        EditText input = new EditText(activity);
        input.setHint("例如 com.example.app");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTextColor(colors.text);
        input.setHintTextColor(colors.secondary);
        content.addView(input);
        builder.setTitle("填写目标包名");
        builder.setView(content);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("执行", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PackagePrompt(dialog, input, onPackage));
        dialog.show();
    }

    static TextView label(NativeHomeUi ui, String text, int color) {
        TextView label = ui.createTextView(14, text, true);
        label.setTextColor(color);
        return label;
    }

    /** The editor's extra button: imports a JSON file (new shortcut) or asks to delete (edit). */
    public static final class EditorAction implements View.OnClickListener {
        public final NativeHomeUi ui;
        public final AlertDialog dialog;
        public final JSONObject shortcut;

        public EditorAction(NativeHomeUi ui, AlertDialog dialog, JSONObject shortcut) {
            this.ui = ui;
            this.dialog = dialog;
            this.shortcut = shortcut;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            if (shortcut == null) {
                new HomeUiAction(ui, 3).run();
                return;
            }
            MaterialAlertDialogBuilder confirm = ui.createDialogBuilder();
            confirm.setTitle("删除快捷指令？");
            confirm.setMessage(shortcut.optString("name"));
            confirm.setNegativeButton("取消", null);
            confirm.setPositiveButton("删除", new DialogClickHandler2(ui, shortcut.optString("id"), 3));
            confirm.show();
        }
    }

    /** The package prompt's "run" button: checks the name, then closes and hands it on. */
    public static final class PackagePrompt implements DialogInterface.OnShowListener, View.OnClickListener {
        public final AlertDialog dialog;
        public final EditText input;
        public final Consumer onPackage;

        public PackagePrompt(AlertDialog dialog, EditText input, Consumer onPackage) {
            this.dialog = dialog;
            this.input = input;
            this.onPackage = onPackage;
        }

        @Override
        public void onShow(DialogInterface ignored) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            String packageName = input.getText().toString().trim();
            if (!AdbShortcutCommand.isPackageName(packageName)) {
                input.setError("请填写有效的包名，例如 com.example.app");
                return;
            }
            dialog.dismiss();
            onPackage.accept(packageName);
        }
    }
}
