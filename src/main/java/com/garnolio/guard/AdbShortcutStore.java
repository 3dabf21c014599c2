package com.garnolio.guard;

import android.content.Context;

import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The saved ADB shortcuts: a JSONArray of {id, name, command} kept in the "droket-adb"
 * preferences. The list operations return a new array and leave their input as it was; callers
 * hold the class lock (synchronized (AdbShortcutStore.class)) from load to save, so that two
 * changes never overwrite each other.
 */
public final class AdbShortcutStore {
    static final String PREFS = "droket-adb";
    static final String KEY = "adb-shortcuts";
    static final int MAX_NAME_LENGTH = 80;

    private AdbShortcutStore() {
    }

    /** The stored shortcuts; an empty array when none were saved. */
    public static JSONArray load(Context context) throws JSONException {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        return stored == null ? new JSONArray() : new JSONArray(stored);
    }

    /** Stores shortcuts in place of the saved list; written before it returns. */
    public static void save(Context context, JSONArray shortcuts) {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, shortcuts.toString()).commit()) {
            throw new IllegalStateException("快捷指令保存失败");
        }
    }

    /**
     * shortcuts with a new entry for name and command (both trimmed) appended. When an entry with
     * the same name and command already exists, an unchanged copy is returned.
     */
    public static JSONArray add(JSONArray shortcuts, String name, String command) throws JSONException {
        String trimmedName = checkName(name);
        String trimmedCommand = checkCommand(command);
        JSONArray next = copy(shortcuts);
        if (indexOf(next, trimmedName, trimmedCommand) < 0) {
            next.put(entry(newId(), trimmedName, trimmedCommand));
        }
        return next;
    }

    /** shortcuts with the entry of id renamed and given a new command; unchanged when id is gone. */
    public static JSONArray update(JSONArray shortcuts, String id, String name, String command) throws JSONException {
        String trimmedName = checkName(name);
        String trimmedCommand = checkCommand(command);
        JSONArray next = copy(shortcuts);
        for (int i = 0; i < next.length(); i++) {
            JSONObject shortcut = next.optJSONObject(i);
            if (shortcut != null && id.equals(shortcut.optString("id"))) {
                next.put(i, entry(id, trimmedName, trimmedCommand));
            }
        }
        return next;
    }

    /**
     * current with the shortcuts of an imported file appended, each with a new id. The file is an
     * export (an object with a "shortcuts" array) or a plain array of {name, command}; entries that
     * are already stored are skipped, and an invalid entry fails the whole import.
     */
    public static JSONArray mergeImport(String sourceJson, JSONArray current) throws JSONException {
        Object root;
        try {
            root = new JSONTokener(sourceJson == null ? "" : sourceJson.trim()).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("指令文件不是有效的 JSON");
        }
        JSONArray items = root instanceof JSONArray ? (JSONArray) root
                : root instanceof JSONObject ? ((JSONObject) root).optJSONArray("shortcuts") : null;
        if (items == null) {
            throw new IllegalArgumentException("指令文件中没有快捷指令");
        }
        JSONArray next = copy(current);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String name;
            String command;
            try {
                if (item == null) {
                    throw new IllegalArgumentException("格式错误");
                }
                name = checkName(item.optString("name"));
                command = checkCommand(item.optString("command"));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("第 " + (i + 1) + " 条指令无效：" + e.getMessage());
            }
            if (indexOf(next, name, command) < 0) {
                next.put(entry(newId(), name, command));
            }
        }
        return next;
    }

    /** The export file's text: the {name, command} of the shortcuts whose ids are listed (all when ids is null). */
    public static String buildExport(JSONArray shortcuts, JSONArray ids) throws JSONException {
        HashSet<String> wanted = null;
        if (ids != null) {
            wanted = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                wanted.add(ids.optString(i));
            }
        }
        JSONArray exported = new JSONArray();
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject shortcut = shortcuts.optJSONObject(i);
            if (shortcut != null && (wanted == null || wanted.contains(shortcut.optString("id")))) {
                exported.put(new JSONObject().put("name", shortcut.optString("name")).put("command", shortcut.optString("command")));
            }
        }
        if (exported.length() == 0) {
            throw new IllegalArgumentException("没有可导出的快捷指令");
        }
        return new JSONObject().put("format", "droket-adb-shortcuts").put("version", 1).put("shortcuts", exported).toString(2);
    }

    static String checkName(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("名称不能为空且不能超过 80 字符");
        }
        return trimmed;
    }

    static String checkCommand(String command) {
        String trimmed = command == null ? "" : command.trim();
        AdbShortcutCommand.validate(trimmed);
        return trimmed;
    }

    static JSONObject entry(String id, String name, String command) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("command", command);
    }

    static int indexOf(JSONArray shortcuts, String name, String command) {
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject shortcut = shortcuts.optJSONObject(i);
            if (shortcut != null && name.equals(shortcut.optString("name")) && command.equals(shortcut.optString("command"))) {
                return i;
            }
        }
        return -1;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static JSONArray copy(JSONArray shortcuts) throws JSONException {
        return new JSONArray(shortcuts.toString());
    }
}
