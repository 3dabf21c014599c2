/*
 * Exercises AdbShortcutStore, which keeps shortcuts as a JSONArray of objects holding id, name and
 * command, and AdbShortcutCommand, which tokenizes, checks and fills in commands. Store calls
 * return new arrays, so an earlier array can still be checked after later calls. A refusal is
 * expected as an IllegalArgumentException whose message contains a given fragment.
 */
package com.garnolio.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// A plain Application: these classes need only a Context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdbShortcutsTest {
    /**
     * Only IllegalArgumentException counts as a refusal; the AssertionError from fail is not
     * caught, so accepted input fails the test, and so does any other exception.
     */
    private static void refused(Runnable action, String message) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void storeAddsUpdatesPersistsAndRefusesBadEntries() throws Exception {
        JSONArray empty = new JSONArray();
        // Name and command are trimmed, and empty still has length 0 afterwards, so add returns a
        // new array instead of appending to its argument.
        JSONArray one = AdbShortcutStore.add(empty, "  停止 ", " am force-stop 包名 ");
        assertEquals(0, empty.length());
        assertEquals(1, one.length());
        JSONObject entry = one.getJSONObject(0);
        assertEquals("停止", entry.getString("name"));
        assertEquals("am force-stop 包名", entry.getString("command"));
        // The same name and command a second time are dropped as a duplicate.
        assertEquals(1, AdbShortcutStore.add(one, "停止", "am force-stop 包名").length());

        String id = entry.getString("id");
        // update finds the entry by id, keeps that id, and changes only the returned copy, so one
        // still holds the old name.
        JSONArray updated = AdbShortcutStore.update(one, id, "列表", "pm list packages");
        assertEquals("列表", updated.getJSONObject(0).getString("name"));
        assertEquals(id, updated.getJSONObject(0).getString("id"));
        assertEquals("停止", one.getJSONObject(0).getString("name"));

        refused(() -> add(one, "", "id"), "名称不能为空");
        refused(() -> add(one, "x".repeat(81), "id"), "不能超过 80");
        add(one, "x".repeat(80), "id");
        // Names may have at most 80 characters, and add checks the command the way validate does,
        // so a pipe is refused here too.
        refused(() -> add(one, "bad", "ls | grep a"), "不支持管道");

        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has nothing saved, and a save followed by a load gives back the same
        // JSON text.
        assertEquals(0, AdbShortcutStore.load(context).length());
        AdbShortcutStore.save(context, updated);
        assertEquals(updated.toString(), AdbShortcutStore.load(context).toString());
    }

    private static JSONArray add(JSONArray list, String name, String command) {
        try {
            return AdbShortcutStore.add(list, name, command);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void exportThenImportMergesWithoutDuplicatesAndRefusesBadFiles() throws Exception {
        JSONArray list = AdbShortcutStore.add(new JSONArray(), "a", "id -u");
        list = AdbShortcutStore.add(list, "b", "pm path 包名");
        String all = AdbShortcutStore.buildExport(list, null);
        // A null id list exports every shortcut, and a list of ids exports only those entries
        // under the shortcuts key.
        String onlyB = AdbShortcutStore.buildExport(list, new JSONArray().put(list.getJSONObject(1).getString("id")));
        assertEquals(1, new JSONObject(onlyB).getJSONArray("shortcuts").length());

        JSONArray merged = AdbShortcutStore.mergeImport(all, new JSONArray());
        assertEquals(2, merged.length());
        assertEquals("pm path 包名", merged.getJSONObject(1).getString("command"));
        // Imported entries keep their order but get new ids. A second import of the same file adds
        // nothing even though the ids in merged differ from the file's, so duplicates are not
        // matched by id. A bare array is accepted as well.
        assertNotEquals(list.getJSONObject(0).getString("id"), merged.getJSONObject(0).getString("id"));
        assertEquals(2, AdbShortcutStore.mergeImport(all, merged).length());
        assertEquals(3, AdbShortcutStore.mergeImport("[{\"name\":\"c\",\"command\":\"ls\"}]", merged).length());

        JSONArray base = merged;
        refused(() -> merge("{oops", base), "不是有效的 JSON");
        refused(() -> merge("{\"other\":[]}", base), "没有快捷指令");
        // One bad entry refuses the whole import, and entries count from 1, so the empty name is
        // reported as entry 2.
        refused(() -> merge("[{\"name\":\"ok\",\"command\":\"ls\"},{\"name\":\"\",\"command\":\"ls\"}]", base),
                "第 2 条指令无效");
        refused(() -> {
            try {
                AdbShortcutStore.buildExport(base, new JSONArray().put("missing"));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }, "没有可导出");
    }

    private static JSONArray merge(String text, JSONArray current) {
        try {
            return AdbShortcutStore.mergeImport(text, current);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void commandTokenizesQuotesAndRefusesShellSyntax() {
        // Single quotes keep $ and | literally. Inside double quotes a backslash escapes the
        // quote, so the double-quoted c\"d gives c"d. Outside quotes a backslash keeps a space
        // inside one token. The adb and shell words stay in the result.
        assertArrayEquals(new String[] {"adb", "shell", "am", "start", "a b", "c\"d", "e f", "$x|y"},
                AdbShortcutCommand.tokenize("adb shell am start 'a b' \"c\\\"d\" e\\ f '$x|y'"));
        assertArrayEquals(new String[] {"pm", "list"}, AdbShortcutCommand.parse("shell pm list"));
        AdbShortcutCommand.validate("adb shell settings get secure x");

        // A redirect gets the same message as a pipe, and backticks are refused even inside double
        // quotes.
        refused(() -> AdbShortcutCommand.validate("ls > /sdcard/x"), "不支持管道");
        refused(() -> AdbShortcutCommand.validate("echo $(id)"), "命令替换");
        refused(() -> AdbShortcutCommand.validate("echo \"`id`\""), "命令替换");
        refused(() -> AdbShortcutCommand.validate("id\nreboot"), "一次只能执行一条");
        refused(() -> AdbShortcutCommand.validate("echo 'open"), "引号未闭合");
        refused(() -> AdbShortcutCommand.validate("  "), "不能为空");
        refused(() -> AdbShortcutCommand.validate("adb install x.apk"), "仅支持 adb shell");
        refused(() -> AdbShortcutCommand.validate("adb shell"), "请在 adb shell 后填写");
    }

    @Test
    public void expandFillsPlaceholdersAndRefusesMissingValues() {
        // The arguments after the command are the target package, the current package and the user
        // id. The adb shell prefix is dropped, 用户ID becomes 10, both 包名 and 报名 become com.a.b, and
        // 当前包名 becomes com.cur.app. 包名x is kept as written because only whole tokens are replaced.
        assertArrayEquals(new String[] {"pm", "disable-user", "--user", "10", "com.a.b", "com.a.b", "com.cur.app", "包名x"},
                AdbShortcutCommand.expand("adb shell pm disable-user --user 用户ID 包名 报名 当前包名 包名x",
                        "com.a.b", "com.cur.app", "10"));
        // A placeholder the command uses needs a usable value, while a null for an unused
        // placeholder is fine.
        refused(() -> AdbShortcutCommand.expand("pm clear 包名", "notapackage", null, "0"), "有效的目标应用包名");
        refused(() -> AdbShortcutCommand.expand("am force-stop 当前包名", null, "", "0"), "无法获取当前应用包名");
        refused(() -> AdbShortcutCommand.expand("pm list users --user 用户ID", null, null, "-1"), "无法确认当前 Android 用户");
    }
}
