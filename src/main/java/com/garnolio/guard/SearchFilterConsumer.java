/*
 * Rebuilds a filtered list of check rows each time a query string arrives. It clears the
 * container, then walks the map in insertion order and adds a row for every entry whose value
 * followed by its key contains the query, ignoring case. Each row shares the same seen set and
 * onDone, and onDone runs once after all rows are added.
 */
package com.garnolio.guard;

import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class SearchFilterConsumer implements Consumer {
    public final NativeHomeUi ui;
    public final LinearLayout container;
    public final LinkedHashMap entries;
    public final LinkedHashSet seen;
    public final DialogTask onDone;

    public SearchFilterConsumer(NativeHomeUi nativeHomeUi, LinearLayout linearLayout, LinkedHashMap linkedHashMap, LinkedHashSet linkedHashSet, DialogTask showCallback) {
        this.ui = nativeHomeUi;
        this.container = linearLayout;
        this.entries = linkedHashMap;
        this.seen = linkedHashSet;
        this.onDone = showCallback;
    }

    @Override
    public final void accept(Object obj) {

        String str = (String) obj;
        LinearLayout _linearLayout_container;

        _linearLayout_container = this.container;

        _linearLayout_container.removeAllViews();
        String lowerCase = str.toLowerCase(Locale.ROOT);
        Iterator it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Value and key are joined with no separator, so a match can span the join; for
            // example, value Maps with key com.x matches the query scom. An empty query matches
            // every entry.
            if (((String) entry.getValue() + (String) entry.getKey()).toLowerCase(Locale.ROOT).contains(lowerCase)) {
                ui.addCheckRow(container, (String) entry.getValue(), (String) entry.getKey(), seen, onDone);
            }
        }
        onDone.run();
    }
}
