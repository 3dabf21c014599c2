/*
 * Predicate that parses each string as a flattened component name and compares it with a fixed
 * component; a string that does not parse yields null and so does not match.
 */
package com.garnolio.guard;

import android.content.ComponentName;

import java.util.function.Predicate;

public final class ComponentNameMatcher implements Predicate<String> {
    public final int mode;
    public final ComponentName component;

    public ComponentNameMatcher(ComponentName component, int mode) {
        this.mode = mode;
        this.component = component;
    }

    @Override
    public boolean test(String item) {
        return component.equals(ComponentName.unflattenFromString(item));
    }
}
