/*
 * Dispatches on `kind` to one of six callbacks, casting `owner`, `payload` and the accepted value
 * to the types that branch expects. A mismatched combination fails with ClassCastException. Kinds
 * 0 and 1 edit an AppearanceProfileUi draft. Kind 2 handles the acknowledgement of the write at
 * the head of the NativeHomeUi settings queue. Kinds 3 to 5 handle a delay choice, a picked app,
 * and the app-list response that builds a searchable picker dialog. Any other kind forwards a JSON
 * result to MainActivity and refreshes it.
 */
package com.garnolio.guard;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AppSelectionHandler implements Consumer {
  public final Object owner;
  public final int kind;
  public final Object payload;

  public AppSelectionHandler(Object owner, int kind, Object payload) {
    this.kind = kind; this.owner = owner; this.payload = payload;
  }

  @Override
  public final void accept(Object t) {
    // Only the name changes; brightness and theme mode are copied from the current draft. If
    // withSettings throws IllegalArgumentException, the draft stays as it was, nameValid becomes
    // false and the message is shown as the field error.
    switch (kind) {case 0 -> {AppearanceProfileUi ui = (AppearanceProfileUi) owner;
    TextView enabledField = (EditText) payload;
    String label = (String) t;
    try {
      var profile = ui.draft;
      ui.applyDraft(profile.withSettings(label, profile.backgroundBrightness, profile.themeMode));
      ui.nameValid = true;
      enabledField.setError(null);
    } catch (IllegalArgumentException error) {
      ui.nameValid = false;
      enabledField.setError(error.getMessage());
    }
  }

  case 1 -> {AppearanceProfileUi ui = (AppearanceProfileUi) owner;
    // The payload setter receives the integer, and the preview is redrawn after every change.
    var setter = (Consumer) payload;
    setter.accept((Integer) t);
    ui.refreshPreview();
  }

  case 2 -> {NativeHomeUi ui = (NativeHomeUi) owner;
    NativeHomeUi.SettingsWrite write = (NativeHomeUi.SettingsWrite) payload;
    JSONObject ack = (JSONObject) t;
    ui.pending = false;
    ArrayDeque<NativeHomeUi.SettingsWrite> queue = ui.settingsQueue;
    // The acknowledged write must be the head of the queue. removeFirst drops it and throws
    // NoSuchElementException if the queue is empty.
    queue.removeFirst();
    ui.refreshEpoch++;
    JSONObject nextSettings = ack.optJSONObject("settings");
    // Only an ok acknowledgement that carries a settings object replaces the confirmed settings.
    // Otherwise a notice is shown and the previous originalSettings are kept.
    if (ack.optBoolean("ok") && nextSettings != null) ui.originalSettings = NativeHomeUi.copyJson(nextSettings);
    else ui.showNotice(ack.optString("message", "设置未保存"));
    // The effective settings start from a copy, so the overlay below never mutates
    // originalSettings. If nothing is confirmed, they start from an empty object.
    ui.effectiveSettings = NativeHomeUi.copyJson(ui.originalSettings == null ? new JSONObject() : ui.originalSettings);
    // Re-apply writes that are still queued on top of the confirmed settings
    for (NativeHomeUi.SettingsWrite queued : queue) {
      // Writes are applied head to tail, so later writes win. Example: confirmed {a:1} with queued
      // {a:2} then {b:3} gives {a:2,b:3}.
      JSONObject target = ui.effectiveSettings;
      JSONObject source = queued.json;
      Iterator<String> iterator = source.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        Object value = source.opt(key);
        try { target.put(key, value); } catch (JSONException ignored) {}
      }
    }
    JSONObject root = ui.settings;
    try { root.put("settings", ui.effectiveSettings); } catch (JSONException ignored) {}
    // onDone runs only for an ok acknowledgement. The next queued write is flushed before a status
    // refresh is requested.
    if (ack.optBoolean("ok") && write.onDone != null) write.onDone.run();
    if (!queue.isEmpty()) ui.flushSettingsQueue();
    ui.autoRefresh = true;
    ui.requestStatus();
  }

  case 3 -> {NativeHomeUi ui = (NativeHomeUi) owner;
    int[] selectedDelay = (int[]) payload;
    String value = (String) t;
    // A single-element array serves as the mutable holder for the chosen delay. For "custom", a
    // dialog prefilled with the current value lets ChoiceDialogClickHandler kind 2 validate and
    // store the number.
    if ("custom".equals(value)) {
      EditText input = ui.createEditField("秒数（3~120）", String.valueOf(selectedDelay[0]));
      MaterialAlertDialogBuilder builder = ui.createDialogBuilder().setTitle("自定义倒计时");
      builder.setView(input);
      builder.setNegativeButton("取消", null);
      builder.setPositiveButton("确定", new ChoiceDialogClickHandler(2, input, ui, selectedDelay));
      builder.show();
    } else {
      selectedDelay[0] = Integer.parseInt(value);
    }
  }

  case 4 -> {NativeHomeUi ui = (NativeHomeUi) owner;
    EditText field = (EditText) payload;
    JSONObject app = (JSONObject) t;
    // An absent packageName becomes an empty string. That value is shown in the field and passed
    // to putAndOpen under "target".
    ui.pendingQuery = app.optString("packageName");
    field.setText(ui.pendingQuery);
    ui.putAndOpen("target", ui.pendingQuery);
  }

  case 5 -> {NativeHomeUi ui = (NativeHomeUi) owner;
    AppSelectionHandler selector = (AppSelectionHandler) payload;
    JSONObject response = (JSONObject) t;
    // A null shizukuChoice means the waiting dialog is already gone, so the response is dropped.
    if (ui.shizukuChoice == null) return;
    if (!response.optBoolean("ok")) {
      ui.shizukuChoice.dismiss();
      ui.showNotice(response.optString("message"));
      return;
    }
    if (ui.shizukuChoice != null) ui.shizukuChoice.dismiss();
    JSONArray list = response.optJSONArray("apps");
    if (list == null) return;
    ViewGroup root = ui.createCardLayout();
    EditText query = ui.createEditField("搜索应用或包名", "");
    root.addView(query);
    ScrollView scroll = new ScrollView(ui.activity);
    LinearLayout options = ui.createColumn();
    scroll.addView(options);
    // -1 is MATCH_PARENT width, and the list area is capped at 330 dp.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, ui.dp(330)));
    MaterialAlertDialogBuilder builder = ui.createDialogBuilder().setTitle("选择应用");
    builder.setView(root);
    builder.setNegativeButton("取消", null);
    AlertDialog dialog = builder.create();
    // The picker replaces the waiting dialog in shizukuChoice, so later responses see it as the
    // current dialog.
    ui.shizukuChoice = dialog;
    dialog.setOnDismissListener(new DialogDismissListener(ui, 2));
    FilterConsumer filter = new FilterConsumer(ui, options, list, selector, 1);
    // Filtering with an empty query fills the full list first. Each text change then re-filters
    // through the watcher.
    filter.accept("");
    query.addTextChangedListener(new SearchTextWatcher(filter));
    dialog.show();
  }

  default -> {MainActivity activity = (MainActivity) owner;
    MultiCallbackAdapter reply = (MultiCallbackAdapter) payload;
    JSONObject result = (JSONObject) t;
    activity.replyOnUi(reply, "native", result);
    activity.refreshUi();
  }}
  }
}
