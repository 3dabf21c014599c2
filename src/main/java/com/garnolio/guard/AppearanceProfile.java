/*
 * A custom appearance: its name, theme mode, optional background image and brightness, one
 * Component per Role, replacements for the replaceable labels, and free metadata (the preset it
 * was built from). Instances are immutable; every change goes through a with… copy, and the
 * constructor checks each value, so an invalid name, label or range throws
 * IllegalArgumentException. toJson and fromJson are the stored and shared form.
 */
package com.garnolio.guard;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AppearanceProfile {
    /** The parts of the screen the editor styles, in the order its component list shows. */
    enum Role {
        CARD("卡片"),
        NAVIGATION("导航栏"),
        BUTTON("按钮"),
        INPUT("输入框"),
        TEXT("文字"),
        SECONDARY_TEXT("次要文字"),
        DIALOG("对话框"),
        BACKGROUND("背景");

        public final String label;

        Role(String label) {
            this.label = label;
        }
    }

    enum Material {
        SOLID("纯色"),
        FROSTED("磨砂"),
        LIQUID("液态玻璃");

        public final String label;

        Material(String label) {
            this.label = label;
        }
    }

    /**
     * One role's look. Colours are ARGB; cornerRadius (0 to 64) and strokeWidth (0 to 8) are in
     * dp; opacity and blur (the frost strength) are percentages.
     */
    static final class Component {
        public final int color;
        public final int textColor;
        public final int strokeColor;
        public final float cornerRadius;
        public final float strokeWidth;
        public final Material material;
        public final int opacity;
        public final int blur;

        Component(int color, int textColor, int strokeColor, float cornerRadius, float strokeWidth,
                Material material, int opacity, int blur) {
            if (material == null) throw new IllegalArgumentException("表面材质无效");
            this.color = color;
            this.textColor = textColor;
            this.strokeColor = strokeColor;
            this.cornerRadius = range(cornerRadius, 64f, "圆角");
            this.strokeWidth = range(strokeWidth, 8f, "描边宽度");
            this.material = material;
            this.opacity = (int) range(opacity, 100f, "表面不透明度");
            this.blur = (int) range(blur, 100f, "磨砂强度");
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("color", formatColor(color))
                .put("textColor", formatColor(textColor))
                .put("strokeColor", formatColor(strokeColor))
                .put("cornerRadius", (double) cornerRadius)
                .put("strokeWidth", (double) strokeWidth)
                .put("material", material.name().toLowerCase(Locale.ROOT))
                .put("opacity", opacity)
                .put("blur", blur);
        }

        static Component fromJson(JSONObject json) throws JSONException {
            return new Component(parseColor(json.getString("color")),
                parseColor(json.getString("textColor")),
                parseColor(json.getString("strokeColor")),
                (float) json.getDouble("cornerRadius"),
                (float) json.getDouble("strokeWidth"),
                Material.valueOf(json.getString("material").toUpperCase(Locale.ROOT)),
                json.getInt("opacity"),
                json.getInt("blur"));
        }
    }

    /** A background picture: Base64 JPEG data and its pixel size. */
    static final class Image {
        public final String data;
        public final int width;
        public final int height;

        Image(String data, int width, int height) {
            if (data == null || data.isEmpty()) throw new IllegalArgumentException("背景图片为空");
            if (width <= 0 || height <= 0 || width > 32768 || height > 32768) {
                throw new IllegalArgumentException("背景图片尺寸无效");
            }
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The texts a profile may replace, by key, with their original wording. Section titles and the
     * appearance titles (keys starting with "appearance.") are here; brand names, permission and
     * security prompts and protection states are not, so they always keep their own text.
     */
    public static final Map<String, String> replaceableLabels;

    static {
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        labels.put("section.settings", "设置");
        labels.put("section.automatic", "主动安全");
        labels.put("section.recovery", "恢复中心");
        labels.put("section.scan", "静态扫描");
        labels.put("section.whitelist", "白名单");
        labels.put("section.shortcuts", "快捷指令");
        labels.put("section.help", "技术帮助");
        labels.put("appearance.style", "界面风格");
        labels.put("appearance.market", "外观市场");
        labels.put("appearance.background", "应用背景");
        labels.put("appearance.icon", "桌面图标");
        labels.put("appearance.bubbleIcon", "悬浮球图标");
        replaceableLabels = Collections.unmodifiableMap(labels);
    }

    public final String name;
    /** "system", "light" or "dark". */
    public final String themeMode;
    /** Null when the profile has no background picture. */
    public final Image backgroundImage;
    /** Percent, 0 to 125. */
    public final int backgroundBrightness;
    public final Map<Role, Component> components;
    public final Map<String, String> labelOverrides;
    public final Map<String, String> metadata;
    /** The preset the profile was built from, kept in metadata; "original" when none is named. */
    public final String preset;

    AppearanceProfile(String name, String themeMode, Image backgroundImage, int backgroundBrightness,
            Map<Role, Component> components, Map<String, String> labelOverrides,
            Map<String, String> metadata) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException("外观名称不能为空");
        if (trimmed.length() > 32) throw new IllegalArgumentException("外观名称不能超过 32 个字符");
        if (!"system".equals(themeMode) && !"light".equals(themeMode) && !"dark".equals(themeMode)) {
            throw new IllegalArgumentException("主题模式无效");
        }
        range(backgroundBrightness, 125f, "背景亮度");
        EnumMap<Role, Component> roles = new EnumMap<>(Role.class);
        for (Role role : Role.values()) {
            Component component = components == null ? null : components.get(role);
            if (component == null) throw new IllegalArgumentException("缺少组件：" + role.label);
            roles.put(role, component);
        }
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        if (labelOverrides != null) {
            for (Map.Entry<String, String> entry : labelOverrides.entrySet()) {
                labels.put(entry.getKey(), checkLabel(entry.getKey(), entry.getValue()));
            }
        }
        this.name = trimmed;
        this.themeMode = themeMode;
        this.backgroundImage = backgroundImage;
        this.backgroundBrightness = backgroundBrightness;
        this.components = Collections.unmodifiableMap(roles);
        this.labelOverrides = Collections.unmodifiableMap(labels);
        this.metadata = Collections.unmodifiableMap(
            metadata == null ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata));
        String presetId = this.metadata.get("preset");
        this.preset = presetId == null || presetId.isEmpty() ? "original" : presetId;
    }

    public Component component(Role role) {
        return components.get(role);
    }

    /**
     * Builds the profile of a preset from its light or dark palette (background, surface, text,
     * secondary text, accent, second accent). An unknown id gives the original preset.
     */
    public static AppearanceProfile fromPreset(String presetId, boolean dark) {
        AppearancePresets.Preset preset = AppearancePresets.findPreset(presetId);
        int[] p = dark ? preset.darkColors : preset.lightColors;
        // The brutalist preset draws hard, thick outlines with small corners.
        boolean hard = "brutalist".equals(preset.id);
        float outline = hard ? 2f : 0f;
        int line = hard ? p[2] : withAlpha(p[2], 0x1F);
        int onAccent = luminance(p[4]) > .5 ? 0xFF000000 : 0xFFFFFFFF;
        EnumMap<Role, Component> roles = new EnumMap<>(Role.class);
        roles.put(Role.CARD, new Component(p[1], p[2], line, hard ? 4f : 20f, outline,
            Material.SOLID, 100, 0));
        roles.put(Role.NAVIGATION, new Component(p[1], p[3], line, hard ? 4f : 24f, outline,
            Material.SOLID, 100, 0));
        roles.put(Role.BUTTON, new Component(p[4], onAccent, hard ? p[2] : p[4], hard ? 4f : 16f,
            outline, Material.SOLID, 100, 0));
        roles.put(Role.INPUT, new Component(p[1], p[2], hard ? p[2] : p[3], hard ? 4f : 12f,
            hard ? 2f : 1f, Material.SOLID, 100, 0));
        roles.put(Role.TEXT, new Component(0, p[2], 0, 0f, 0f, Material.SOLID, 0, 0));
        roles.put(Role.SECONDARY_TEXT, new Component(0, p[3], 0, 0f, 0f, Material.SOLID, 0, 0));
        roles.put(Role.DIALOG, new Component(p[1], p[2], line, hard ? 4f : 28f, outline,
            Material.SOLID, 100, 0));
        roles.put(Role.BACKGROUND, new Component(p[0], p[5], 0, 0f, 0f, Material.SOLID, 100, 0));
        LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
        metadata.put("preset", preset.id);
        return new AppearanceProfile(preset.label, "system", null, 100, roles, null, metadata);
    }

    /** Same background, components, labels and metadata under a new name, brightness and mode. */
    public AppearanceProfile withSettings(String name, int backgroundBrightness, String themeMode) {
        return new AppearanceProfile(name, themeMode, backgroundImage, backgroundBrightness,
            components, labelOverrides, metadata);
    }

    /** A null image removes the background picture. */
    public AppearanceProfile withBackground(Image image) {
        return new AppearanceProfile(name, themeMode, image, backgroundBrightness, components,
            labelOverrides, metadata);
    }

    /** A null text removes the replacement, so the label shows its original text again. */
    public AppearanceProfile withLabel(String key, String text) {
        LinkedHashMap<String, String> labels = new LinkedHashMap<>(labelOverrides);
        if (text == null) {
            labels.remove(key);
        } else {
            labels.put(key, text.trim());
        }
        return new AppearanceProfile(name, themeMode, backgroundImage, backgroundBrightness,
            components, labels, metadata);
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject()
                .put("version", 1)
                .put("name", name)
                .put("themeMode", themeMode)
                .put("backgroundBrightness", backgroundBrightness);
            if (backgroundImage != null) {
                json.put("backgroundImage", new JSONObject()
                    .put("data", backgroundImage.data)
                    .put("width", backgroundImage.width)
                    .put("height", backgroundImage.height));
            }
            JSONObject roles = new JSONObject();
            for (Map.Entry<Role, Component> entry : components.entrySet()) {
                roles.put(entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue().toJson());
            }
            json.put("components", roles);
            json.put("labels", new JSONObject(labelOverrides));
            json.put("metadata", new JSONObject(metadata));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses and checks a profile. Roles the JSON leaves out take the values of its preset; any
     * malformed or out-of-range value throws IllegalArgumentException.
     */
    public static AppearanceProfile fromJson(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("外观配置为空");
        try {
            JSONObject json = new JSONObject(text);
            int version = json.optInt("version", 1);
            if (version != 1) throw new IllegalArgumentException("不支持的外观配置版本：" + version);
            String themeMode = json.optString("themeMode", "system");
            LinkedHashMap<String, String> metadata = new LinkedHashMap<>();
            JSONObject meta = json.optJSONObject("metadata");
            if (meta != null) {
                for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    metadata.put(key, meta.getString(key));
                }
            }
            AppearanceProfile base = fromPreset(metadata.get("preset"), "dark".equals(themeMode));
            EnumMap<Role, Component> roles = new EnumMap<>(base.components);
            JSONObject parts = json.optJSONObject("components");
            if (parts != null) {
                for (Iterator<String> keys = parts.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Role role = Role.valueOf(key.toUpperCase(Locale.ROOT));
                    roles.put(role, Component.fromJson(parts.getJSONObject(key)));
                }
            }
            LinkedHashMap<String, String> labels = new LinkedHashMap<>();
            JSONObject overrides = json.optJSONObject("labels");
            if (overrides != null) {
                for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    labels.put(key, overrides.getString(key));
                }
            }
            Image image = null;
            JSONObject picture = json.optJSONObject("backgroundImage");
            if (picture != null) {
                image = new Image(picture.getString("data"), picture.getInt("width"),
                    picture.getInt("height"));
            }
            return new AppearanceProfile(json.getString("name"), themeMode, image,
                json.optInt("backgroundBrightness", 100), roles, labels, metadata);
        } catch (JSONException e) {
            throw new IllegalArgumentException("外观配置格式错误：" + e.getMessage(), e);
        }
    }

    /** Formats as #AARRGGBB in upper case, e.g. 0x80FF0000 gives "#80FF0000". */
    public static String formatColor(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }

    /** Reads #AARRGGBB or #RRGGBB (taken as opaque); anything else throws. */
    public static int parseColor(String text) {
        String hex = text == null ? "" : text.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if ((hex.length() != 8 && hex.length() != 6) || !hex.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("颜色格式应为 #AARRGGBB");
        }
        long value = Long.parseLong(hex, 16);
        return hex.length() == 6 ? (int) (0xFF000000L | value) : (int) value;
    }

    private static String checkLabel(String key, String text) {
        if (!replaceableLabels.containsKey(key)) {
            throw new IllegalArgumentException("此文字不可替换");
        }
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("标题不能为空");
        if (text.length() > 64) throw new IllegalArgumentException("标题不能超过 64 个字符");
        return text;
    }

    private static float range(float value, float max, String what) {
        if (!(value >= 0f && value <= max)) {
            throw new IllegalArgumentException(what + "超出范围");
        }
        return value;
    }

    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private static double luminance(int color) {
        return (0.299 * ((color >> 16) & 0xFF) + 0.587 * ((color >> 8) & 0xFF)
            + 0.114 * (color & 0xFF)) / 255;
    }
}
