package com.garnolio.guard;

import android.app.Dialog;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Answer of a home-screen request, chosen by kind. Kind 2: the disarm before a protection change
 * finished, so the prepared request (a Runnable) is sent now. Kind 3: the options were saved, so
 * their dialog closes. A failed answer runs nothing and shows its message.
 */
public final class KeyCollector implements Consumer<Object> {
    public final int kind;
    public final Object target;

    public KeyCollector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        JSONObject result = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        if (!result.optBoolean("ok")) {
            if (NativeNotice.appContext != null) {
                NativeNotice.showPlainNotice(NativeNotice.appContext, result.optString("message", "操作失败"));
            }
            return;
        }
        if (kind == 2) {
            ((Runnable) target).run();
        } else {
            ((Dialog) target).dismiss();
        }
    }
}
