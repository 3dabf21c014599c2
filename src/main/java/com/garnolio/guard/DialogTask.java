/*
 * Runs one of several UI or background steps chosen by mode, mainly the shortcut export flow. Mode
 * 0 builds the export JSON and writes it to a cache file. It then posts mode 1 to the UI thread on
 * success, or mode 2 with the exception on failure. Mode 1 opens the system save picker and mode 2
 * reports the error, and both clear the activity's exportStarted flag. Mode 3 queues privileged
 * work, and any other mode refreshes a selection dialog.
 */
package com.garnolio.guard;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

import androidx.appcompat.app.AlertDialog;

public final class DialogTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Object request;

    /**
     * Builds an activity-bound task whose payload is the shortcut array, the export file or the
     * exception, depending on mode.
     */
    public DialogTask(MainActivity activity, MultiCallbackAdapter consumer, Serializable payload, int mode) {
        this.mode = mode;
        this.target = activity;
        this.request = consumer;
        this.payload = payload;
    }

    public DialogTask(int mode, KeyEvent.Callback target, Object payload, Object request) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                File file = null;
                MainActivity activity = (MainActivity) this.target;
                JSONArray shortcuts = (JSONArray) payload;
                MultiCallbackAdapter consumer = (MultiCallbackAdapter) this.request;
                WeakReference currentActivity = MainActivity.currentActivity;
                Exception failure;
                try {
                    String exported;
                    // Loading stored shortcuts and building the export hold the AdbShortcutStore
                    // class lock, so they do not interleave with other code synchronizing on that
                    // class.
                    synchronized (AdbShortcutStore.class) {
                        exported = AdbShortcutStore.buildExport(AdbShortcutStore.load(activity), shortcuts);
                    }
                    // A random UUID in the name keeps concurrent exports from sharing one cache
                    // file.
                    file = new File(activity.getCacheDir(), "droket-shortcuts-" + UUID.randomUUID() + ".json");
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(exported.getBytes(StandardCharsets.UTF_8));
                        // The descriptor is synced so the bytes are flushed to storage before the
                        // UI step can hand the file on.
                        output.getFD().sync();
                    }
                    activity.runOnUiThread(new DialogTask(1, activity, file, consumer));
                    return;
                } catch (Exception error) {
                    failure = error;
                }
                // file stays null when the failure came before the file was created; otherwise the
                // partial file is removed before the error is reported.
                if (file != null) {
                    file.delete();
                }
                activity.runOnUiThread(new DialogTask(activity, consumer, failure, 2));
                return;
            case 1:
                activity = (MainActivity) this.target;
                file = (File) payload;
                consumer = (MultiCallbackAdapter) this.request;
                activity.exportStarted = false;
                // If the activity has gone away no picker can be shown, so the cached file is
                // discarded and no reply is sent.
                if (activity.destroyed || activity.isFinishing()) {
                    file.delete();
                    return;
                }
                // The cache file's name is recorded on the activity before launching; if the
                // picker cannot start, the name is reset to an empty string and the file is
                // deleted.
                activity.pendingExportName = file.getName();
                try {
                    activity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT")
                            .setType("application/json").addCategory("android.intent.category.OPENABLE")
                            .putExtra("android.intent.extra.TITLE", "droket-shortcuts.json"), 112);
                    // Success here means only that the picker was launched, which pendingPicker
                    // true signals to the caller.
                    activity.replyOnUi(consumer, "native", MainActivity.okResult().put("pendingPicker", true));
                } catch (Exception error) {
                    activity.pendingExportName = "";
                    file.delete();
                    activity.replyOnUi(consumer, "native", ProcessRunner.failureResult("无法打开保存位置选择器"));
                }
                return;
            case 2:
                activity = (MainActivity) this.target;
                consumer = (MultiCallbackAdapter) this.request;
                Throwable cause = (Exception) payload;
                activity.exportStarted = false;
                String message = cause.getMessage();
                // A null or blank exception message falls back to a fixed default text.
                activity.replyOnUi(consumer, "native", ProcessRunner.failureResult(message == null || message.trim().isEmpty() ? "无法准备导出文件" : message));
                return;
            case 3:
                activity = (MainActivity) this.target;
                consumer = (MultiCallbackAdapter) this.request;
                String argument = (String) payload;
                activity.runAsync(activity.privilegedExecutor, consumer, "native", new MainActivityWork(activity, argument, 3));
                return;
            default:
                TextView view = (TextView) this.target;
                Set selected = (LinkedHashSet) payload;
                AlertDialog dialog = (AlertDialog) this.request;
                view.setText("已选择 " + selected.size() + " 项");
                // -1 is the dialog's positive button, enabled only while at least one item is
                // selected; if the dialog has no such button, only the label changes.
                if (dialog.getButton(-1) != null) {
                    dialog.getButton(-1).setEnabled(!selected.isEmpty());
                    return;
                }
                return;
        }
    }

}
