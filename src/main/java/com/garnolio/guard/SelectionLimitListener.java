/*
 * Keeps a checkbox-driven set of package names within 200 entries, adding or removing this
 * listener's item as its box toggles and then running the change callback.
 */
package com.garnolio.guard;

import android.widget.CompoundButton;

import java.util.LinkedHashSet;
import java.util.Set;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class SelectionLimitListener implements CompoundButton.OnCheckedChangeListener {
    public final NativeHomeUi host;
    public final LinkedHashSet selection;
    public final String item;
    public final MaterialCheckBox checkBox;
    public final Runnable onChanged;

    public SelectionLimitListener(NativeHomeUi host, LinkedHashSet selection, String item,
                           MaterialCheckBox checkBox, Runnable onChanged) {
        this.host = host;
        this.selection = selection;
        this.item = item;
        this.checkBox = checkBox;
        this.onChanged = onChanged;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        Set<String> packageSelection = this.selection;
        String packageName = this.item;
        MaterialCheckBox packageBox = this.checkBox;
        // An item already in the set may be checked at the limit; only a new item beyond 200 is
        // refused, e.g. with 200 entries checking a new one unchecks the box and shows a notice.
        if (checked && packageSelection.size() >= 200 && !packageSelection.contains(packageName)) {
            // setChecked(false) fires this listener again with checked false; remove then finds
            // nothing to drop, but onChanged still runs.
            packageBox.setChecked(false);
            host.showNotice("每次最多选择 200 项");
            return;
        }
        if (checked) packageSelection.add(packageName);
        else packageSelection.remove(packageName);
        onChanged.run();
    }
}
