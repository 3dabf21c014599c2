/*
 * Tests AppearanceProfile, a theme made from a named preset plus settings, a background image,
 * text overrides and per-role components, which toJson writes out and fromJson reads back with
 * validation. One test round-trips a profile and edits its JSON on the way. One feeds altered
 * files that must be refused. One checks how ARGB color strings are parsed and formatted.
 */
package com.garnolio.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: these classes need only a Context, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppearanceProfileTest {
    /**
     * Accepts only an IllegalArgumentException containing the fragment. An empty fragment accepts
     * any such refusal, since every message contains the empty string.
     */
    private static void rejected(String message, Runnable action) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void jsonRoundTripKeepsEveryPartAndFillsLeftOutRolesFromThePreset() throws Exception {
        // The profile is built through the with methods, and then its card is edited as raw JSON,
        // so fromJson has to read card values that toJson did not write.
        AppearanceProfile profile = AppearanceProfile.fromPreset("brutalist", true)
                .withSettings(" 我的外观 ", 80, "dark")
                .withBackground(new AppearanceProfile.Image("/9j/AAAA", 1080, 2340))
                .withLabel("section.scan", " 扫描 ");
        JSONObject json = new JSONObject(profile.toJson());
        json.getJSONObject("components").getJSONObject("card").put("color", "#80FF0000").put("cornerRadius", 12.5);
        AppearanceProfile back = AppearanceProfile.fromJson(json.toString());

        // Name and label come back trimmed, as they were when passed to withSettings and
        // withLabel.
        assertEquals("我的外观", back.name);
        assertEquals("dark", back.themeMode);
        assertEquals(80, back.backgroundBrightness);
        assertEquals("/9j/AAAA", back.backgroundImage.data);
        assertEquals(2340, back.backgroundImage.height);
        assertEquals("扫描", back.labelOverrides.get("section.scan"));
        assertEquals("brutalist", back.preset);
        AppearanceProfile.Component card = back.component(AppearanceProfile.Role.CARD);
        // The color text #80FF0000 is read as ARGB, with the alpha 0x80 first.
        assertEquals(0x80FF0000, card.color);
        assertEquals(12.5f, card.cornerRadius, 0f);
        assertEquals(profile.component(AppearanceProfile.Role.BUTTON).toJson().toString(),
                back.component(AppearanceProfile.Role.BUTTON).toJson().toString());
        // Writing a parsed profile again gives the same text.
        assertEquals(back.toJson(), AppearanceProfile.fromJson(back.toJson()).toJson());
        assertNull(back.withBackground(null).backgroundImage);

        // Roles the file leaves out come from its preset (light palette for a light profile).
        AppearanceProfile sparse = AppearanceProfile.fromJson(
                "{\"name\":\"x\",\"themeMode\":\"light\",\"metadata\":{\"preset\":\"mint\"}}");
        AppearanceProfile mint = AppearanceProfile.fromPreset("mint", false);
        // The loop compares every Role constant, although the sparse file names no components at
        // all.
        for (AppearanceProfile.Role role : AppearanceProfile.Role.values()) {
            assertEquals(role.name(), mint.component(role).toJson().toString(), sparse.component(role).toJson().toString());
        }
        // A file without metadata falls back to the original preset.
        assertEquals("original", AppearanceProfile.fromJson("{\"name\":\"y\"}").preset);
    }

    @Test
    public void fromJsonRejectsBadFiles() throws Exception {
        String good = AppearanceProfile.fromPreset("original", false).toJson();
        rejected("外观配置为空", () -> AppearanceProfile.fromJson(""));
        rejected("格式错误", () -> AppearanceProfile.fromJson("{\"themeMode\":\"dark\"}"));
        rejected("不支持的外观配置版本", () -> AppearanceProfile.fromJson(edit(good, "version", 2)));
        rejected("主题模式无效", () -> AppearanceProfile.fromJson(edit(good, "themeMode", "sepia")));
        // Limits shown here: a name may have at most 32 characters, a background brightness of 126
        // is out of range, and a corner radius of 64.5 is too large.
        rejected("外观名称不能超过 32", () -> AppearanceProfile.fromJson(edit(good, "name", "n".repeat(33))));
        rejected("背景亮度超出范围", () -> AppearanceProfile.fromJson(edit(good, "backgroundBrightness", 126)));
        // brand.name cannot be overridden, and an override that is blank after trimming is
        // refused.
        rejected("此文字不可替换", () -> AppearanceProfile.fromJson(edit(good, "labels", "{\"brand.name\":\"x\"}")));
        rejected("标题不能为空", () -> AppearanceProfile.fromJson(edit(good, "labels", "{\"section.help\":\" \"}")));
        rejected("圆角超出范围", () -> AppearanceProfile.fromJson(editCard(good, "cornerRadius", 64.5)));
        rejected("颜色格式", () -> AppearanceProfile.fromJson(editCard(good, "color", "#12345")));
        rejected("背景图片尺寸无效", () -> AppearanceProfile.fromJson(
                edit(good, "backgroundImage", "{\"data\":\"x\",\"width\":0,\"height\":10}")));
        // An unknown material must be refused, with any message.
        rejected("", () -> AppearanceProfile.fromJson(editCard(good, "material", "glass")));
    }

    private static String edit(String text, String key, Object value) {
        try {
            JSONObject json = new JSONObject(text);
            // A String starting with { is parsed into a JSONObject, so labels and backgroundImage
            // can be replaced by objects. Other values, such as the number 2, go in as they are.
            json.put(key, value instanceof String && ((String) value).startsWith("{") ? new JSONObject((String) value) : value);
            return json.toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String editCard(String text, String key, Object value) {
        try {
            JSONObject json = new JSONObject(text);
            json.getJSONObject("components").getJSONObject("card").put(key, value);
            return json.toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void colorsParseAndFormatAsArgb() {
        // parseColor ignores case, surrounding spaces and a missing #, and gives six digits full
        // alpha. formatColor pads to eight uppercase digits, so 0x0A becomes #0000000A. 0xFEDCBA98
        // is a negative int and still survives the round trip.
        assertEquals(0x80FF0000, AppearanceProfile.parseColor("#80ff0000"));
        assertEquals(0xFF00FF00, AppearanceProfile.parseColor(" 00FF00 "));
        assertEquals("#80FF0000", AppearanceProfile.formatColor(0x80FF0000));
        assertEquals("#0000000A", AppearanceProfile.formatColor(0x0A));
        assertEquals(0xFEDCBA98, AppearanceProfile.parseColor(AppearanceProfile.formatColor(0xFEDCBA98)));
        // Null, empty, 3, 7 and 9 digits, a non-hex letter and a sign character are each refused.
        for (String bad : new String[] {null, "", "#FFF", "#FF00000", "#GG000000", "#FF0000000", "#+F00000"}) {
            rejected("颜色格式", () -> AppearanceProfile.parseColor(bad));
        }
    }
}
