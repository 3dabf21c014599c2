/*
 * TextWatcher that hands the whole current text, as a String, to the callback on every change; the
 * before and after callbacks are left empty.
 */
package com.garnolio.guard;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

class NativeHomeUi$6 implements TextWatcher {
    public final Consumer callback;

    public NativeHomeUi$6(Consumer callback) {
        this.callback = callback;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        callback.accept(charSequence.toString());
    }
}
