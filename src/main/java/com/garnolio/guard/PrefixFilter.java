/*
 * A Predicate with two tests chosen by mode. Mode 0 matches String keys that begin with the prefix
 * followed by a colon: prefix "app" matches "app:1" but not "apple". Any other mode matches map
 * entries whose AutomaticThreat has no source file and whose packageName equals the prefix
 * exactly.
 */
package com.garnolio.guard;

import java.util.Map;
import java.util.function.Predicate;

public final class PrefixFilter implements Predicate<Object> {
    public final String prefix;
    public final int mode;

    public PrefixFilter(String prefix, int mode) {
        this.mode = mode;
        this.prefix = prefix;
    }

    @Override
    public final boolean test(Object object) {
        switch (mode) {
            case 0: {
                String key = (String) object;
                return key.startsWith(this.prefix + ":");
            }
            default: {
                Map.Entry<String, TrendAntivirusEngine.AutomaticThreat> entry =
                    (Map.Entry<String, TrendAntivirusEngine.AutomaticThreat>) object;
                // The null check comes first, and packageName must be non-null or equals throws.
                return entry.getValue().sourceFile == null
                    && entry.getValue().packageName.equals(this.prefix);
            }
        }
    }
}
