/*
 * The three untyped slots hold different things depending on the constructor. The int constructor
 * builds lookups of ShortcutEditorShowListener entries for an API level, the ValueHolder
 * constructor pairs holders with a ProtoWriter for writeDelta, and the View constructor keeps a
 * view for applyTranslationY. For each entry, the int constructor binary-searches a level in the
 * entry's bounds and checks the span at that index. On a hit it records the Short value by index,
 * in an EnumMap and under the lowercase name.
 */
package app.reflect;

import android.view.View;

import data.ValueHolder;

import e4.d_2;
import e4.i_2;
import e4.k_2;
import e4.x0_2;
import e4.x_2;
import e4.y0_2;

import io.ProtoWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.RandomAccess;

import k0.e1_2;
import k0.s1_2;

import math.FloatMath;

public final class ApiLevelTable {

    /**
     * With the int constructor, a 256-slot array indexed by each visible entry's Short value.
     */
    public Object table;
    /**
     * Depending on the constructor: an EnumMap from entry to its Short value, the View used by
     * applyTranslationY, or a ValueHolder.
     */
    public final Object map;
    /**
     * Depending on the constructor: a lowercase-name map, the ProtoWriter that writeDelta casts
     * to, or an int pair.
     */
    public final Object scratch;

    /**
     * The last level written by writeDelta, or the raw api given to the int constructor.
     */
    public int apiLevel;
    public int resolvedLevel;

    public ApiLevelTable(ValueHolder table, ValueHolder map, ProtoWriter scratch) {
        this.table = table;
        this.map = map;
        this.scratch = scratch;
    }

    /**
     * The translation comes from the first task whose c() has bit 0x8 set, computed from its b()
     * and resolvedLevel, and the loop then stops. With no such task the view is left unchanged.
     */
    public final void applyTranslationY(s1_2 insets, List<e1_2> engineTasks) {
        for (e1_2 task : engineTasks) {
            if ((task.a.c() & 0x8) != 0) {
                float floatValue = FloatMath.compute(task.a.b(), resolvedLevel, 0);
                ((View) map).setTranslationY(floatValue);
                return;
            }
        }
    }

    /**
     * Writes only when level moves forward. For example, apiLevel 3 and level 7 call write(1),
     * then write varint 4, and set apiLevel to 7; an equal or lower level writes nothing.
     */
    public final void writeDelta(int level) throws IOException {
        ProtoWriter writer = (ProtoWriter) scratch;
        int delta = level - apiLevel;
        if (delta > 0) {
            writer.write(1);
            ProtoWriter.writeVarint(writer, delta);
            apiLevel = level;
        }
    }

    public ApiLevelTable(int api) {
        table = new ShortcutEditorShowListener[256];
        // Below 21 there is no resolved level, so the lookups below use the raw api and each
        // entry's fallback table.
        if (api < 21) {
            resolvedLevel = -1;
            apiLevel = api;
        } else {
            apiLevel = api;
            // Any api of 21 or more that no case matches keeps 178, for example api 30.
            resolvedLevel = 178;
            switch (api) {
                case 22: resolvedLevel = 45; break;
                case 23: resolvedLevel = 64; break;
                case 24:
                case 25: resolvedLevel = 79; break;
                case 26: resolvedLevel = 124; break;
                case 27: resolvedLevel = 131; break;
                case 28: resolvedLevel = 138; break;
                case 29: resolvedLevel = 170; break;
                case 19:
                case 20: resolvedLevel = 7; break;
                case 21: resolvedLevel = 39; break;
                default: if (api < 19) resolvedLevel = -1; break;
            }
        }
        map = new EnumMap<>(ShortcutEditorShowListener.class);
        scratch = new HashMap<String, ShortcutEditorShowListener>();
        // For example, api 26 searches level 124 in the primary tables, while api 18 searches 18
        // in the fallback tables.
        int apiLevelToUse = resolvedLevel == -1 ? apiLevel : resolvedLevel;
        for (ShortcutEditorShowListener shortcut : ShortcutEditorShowListener.values()) {
            x_2 table = resolvedLevel != -1 ? shortcut.primary : shortcut.fallback;
            Integer level = apiLevelToUse;
            List spans = table.b;
            k_2 key = new i_2(2, level);
            // Bounds not backed by random access are copied into an ArrayList, so get(mid) in the
            // search stays constant-time.
            List bounds = d_2.j(spans, x0_2.c);
            if (!(bounds instanceof RandomAccess)) {
                bounds = new ArrayList<>(bounds);
            }
            // Binary search over the bounds; without an exact match the entry just below is taken
            int low = 0;
            int high = bounds.size() - 1;
            int index;
            while (true) {
                if (low > high) {
                    // low - 1 is the last bound below the key, or -1 when the key is below every
                    // bound.
                    index = low - 1;
                    break;
                }
                // The unsigned shift halves the sum without a negative result even if low + high
                // overflows.
                int mid = (low + high) >>> 1;
                int comparison = key.b((k_2) bounds.get(mid));
                if (comparison < 0) {
                    high = mid - 1;
                    continue;
                }
                if (comparison <= 0) {
                    bounds.subList(low, high + 1);
                    index = mid;
                    break;
                }
                low = mid + 1;
            }
            Short value = null;
            if (index != -1) {
                y0_2 span = (y0_2) spans.get(index);
                // A value is taken only when span.b.v(level) holds and span.c.v(level) does not.
                if (!(!span.b.v(level) || span.c.v(level))) {
                    value = (Short) table.c.get(index);
                }
            }
            // An entry with no value at this level appears in none of the three lookups.
            if (value == null) {
                continue;
            }
            // Hidden entries stay out of the index array but still enter both maps, so lookup by
            // value skips them while lookup by entry or name finds them.
            if (!shortcut.flags.hidden) {
                ((ShortcutEditorShowListener[]) this.table)[value.shortValue()] = shortcut;
            }
            ((EnumMap<ShortcutEditorShowListener, Short>) map).put(shortcut, value);
            ((HashMap<String, ShortcutEditorShowListener>) scratch).put(shortcut.name.toLowerCase(), shortcut);
        }
    }

    /**
     * For applyTranslationY. map holds the view, table stays null and both levels start at 0.
     */
    public ApiLevelTable(View view) {
        scratch = new int[2];
        map = view;
    }
}
