/*
 * Holds a fixed table of named color presets and lookups over it; each preset has a label, a
 * summary, and one six-entry color array for light mode and one for dark mode. findPreset scans
 * the table in order and falls back to the first entry, so an unknown id yields a preset rather
 * than null. tierFor maps a preset id to a tier string.
 */
package com.garnolio.guard;

/** 外观预设与原版默认配色的纯数据来源。 */
abstract class AppearancePresets {

    /**
     * Immutable only at the field level: the arrays are stored by reference, so changing an
     * element changes the shared preset.
     */
    public static final class Preset {
        public final String id;
        public final String label;
        public final String summary;
        public final int[] lightColors;
        public final int[] darkColors;

        public Preset(String id, String label, String summary, int[] lightColors, int[] darkColors) {
            this.id = id;
            this.label = label;
            this.summary = summary;
            this.lightColors = lightColors;
            this.darkColors = darkColors;
        }
    }

    /**
     * Order matters: findPreset returns the first match and uses index 0 as its fallback, so the
     * original preset must stay first.
     */
    public static final Preset[] PRESETS = new Preset[] {
        new Preset("original", "原版配色", "经典配色",
            new int[] {-592138, -1, -15724528, -9934744, -13080657, -14185143},
            new int[] {-16777216, -14408668, -921103, -6645094, -7490065, -8268645}),
        new Preset("droket", "Droket风格", "温暖柔和的 M3 配色",
            new int[] {-1805, -923425, -14280174, -9084073, -7449811, -13278392},
            new int[] {-15133937, -13884386, -924970, -3228498, -1395313, -6632278}),
        new Preset("scifi", "科幻风格", "深空蓝与冰川青",
            new int[] {-853761, -2036488, -15717821, -11507069, -16749694, -15173544},
            new int[] {-16248289, -15456453, -1903617, -6243374, -10166799, -8591936}),
        new Preset("contrast", "高对比风格", "鲜明黑白，清晰易读",
            new int[] {-1, -1, -16777216, -13421773, -16762223, -16754397},
            new int[] {-16777216, -15724528, -1, -2039584, -4991233, -5966404}),
        new Preset("violet", "紫罗兰浅调", "轻柔丁香与浅紫",
            new int[] {-330241, -989449, -13885384, -9610884, -9154153, -13081017},
            new int[] {-15133921, -13884874, -726533, -3492135, -2706955, -5842510}),
        new Preset("cool_lime", "青灰冷柠", "冷调青灰，柠檬点缀",
            new int[] {-788490, -1839894, -14929872, -11507865, -10918400, -14128820},
            new int[] {-15655907, -14536140, -1707024, -5126203, -2496140, -6758989}),
        new Preset("mint", "薄荷清新", "轻盈薄荷与柔和绿意",
            new int[] {-853002, -1969432, -15190740, -11703201, -14521520, -14257340},
            new int[] {-15721192, -14666196, -1968151, -5714759, -7348039, -6232397}),
        new Preset("brutalist", "粗野主义风格", "硬朗描边，大胆黄黑",
            new int[] {-1560, -4202, -15263977, -12173011, -9357824, -14657752},
            new int[] {-15395563, -13619934, -2870, -2896977, -11193, -5119068})
    };

    public static Preset findPreset(String id) {
        // equals is called on the candidate's non-null id, so a null argument simply matches
        // nothing and reaches the fallback.
        for (Preset candidate : PRESETS)
            if (candidate.id.equals(id)) return candidate;
        return PRESETS[0];
    }

    public static String tierFor(String presetId) {
        // Only the exact string ordinary gives ordinary; every other id, null included, gives
        // premium.
        return "ordinary".equals(presetId) ? "ordinary" : "premium";
    }

}
