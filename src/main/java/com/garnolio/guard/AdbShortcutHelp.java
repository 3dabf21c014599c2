package com.garnolio.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rows of the shortcut help page (HomeRenderTask, "builtin-shortcut-help"): section headers,
 * notes, and example commands that are copied to the clipboard when tapped.
 */
public final class AdbShortcutHelp {
    private AdbShortcutHelp() {
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static void addHeader(LinearLayout root, String text, int color) {
        Context context = root.getContext();
        TextView header = new TextView(context);
        header.setText(text);
        header.setTextSize(17);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(color);
        header.setPadding(0, dp(context, 20), 0, dp(context, 8));
        root.addView(header);
    }

    public static void addNote(LinearLayout root, String text, int color) {
        Context context = root.getContext();
        TextView note = new TextView(context);
        note.setText(text);
        note.setTextSize(14);
        note.setTextColor(color);
        note.setPadding(0, dp(context, 4), 0, dp(context, 4));
        root.addView(note);
    }

    /** A titled example command; tapping the row copies the command. */
    public static void addCommand(LinearLayout root, String title, String command, int textColor, int accentColor) {
        Context context = root.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(context, 8), 0, dp(context, 8));
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextSize(14);
        label.setTextColor(textColor);
        row.addView(label);
        TextView code = new TextView(context);
        code.setText(command);
        code.setTextSize(13);
        code.setTypeface(Typeface.MONOSPACE);
        code.setTextColor(accentColor);
        code.setTextIsSelectable(true);
        row.addView(code);
        row.setContentDescription(title + "：" + command);
        row.setOnClickListener(new CopyAction(command));
        root.addView(row);
    }

    /** Copies one example command. */
    public static final class CopyAction implements View.OnClickListener {
        public final String command;

        public CopyAction(String command) {
            this.command = command;
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("ADB 指令", command));
                NativeNotice.showNotice(context, "已复制指令", "success", false);
            }
        }
    }
}
