/*
 * Handles a save response. It reads the added or removed count, empties the caller's selection set
 * and shows a saved-count notice. When privilege sync failed and the note isn't suppressed, it
 * appends a retry note.
 */
package com.garnolio.guard;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SaveResultConsumer implements Consumer {
    public final boolean added;
    public final LinkedHashSet selectedItems;
    public final boolean suppressPrivilegeNote;
    public final NativeHomeUi homeUi;

    public SaveResultConsumer(NativeHomeUi homeUi, boolean added, LinkedHashSet selectedItems, boolean suppressPrivilegeNote) {
        this.homeUi = homeUi;
        this.added = added;
        this.selectedItems = selectedItems;
        this.suppressPrivilegeNote = suppressPrivilegeNote;
    }

    @Override
    public final void accept(Object result) {
        JSONObject response = (JSONObject) result;
        // The key depends on added, and a missing key counts as 0.
        int count = response.optInt(added ? "added" : "removed", 0);
        // This clears the set object passed in, so the caller's own selection becomes empty.
        selectedItems.clear();
        String message = "已保存 " + count + " 个";
        // The note is added only when privilegeSync is exactly "failed".
        if (!suppressPrivilegeNote && "failed".equals(response.optString("privilegeSync"))) {
            message = message + "，特权同步待重试";
        }
        homeUi.showNotice(message);
    }
}
