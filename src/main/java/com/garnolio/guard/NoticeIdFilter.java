/*
 * Provides predicates selected by mode. Mode 0 tests behaviour-sample map entries, and every other
 * mode tests notice messages by urgency, progress flag or kind.
 */
package com.garnolio.guard;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class NoticeIdFilter implements Predicate {
    public final int mode;

    public NoticeIdFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object t) {
        int mode = this.mode;
        boolean result = true;
        switch (mode) {
            case 0:
                Map.Entry entry = (Map.Entry) t;
                HashMap samples = DynamicBehaviorEngine.samples;
                // Keeps an entry whose sample has no recorded events.
                return ((DynamicBehaviorEngine.Sample) entry.getValue()).events.isEmpty();
            case 1:
                NativeNotice.Message message = (NativeNotice.Message) t;
                Handler mainHandler = NativeNotice.mainHandler;
                // Passes only messages that are neither urgent nor progress updates; for example,
                // a non-urgent progress message yields false.
                return message.urgent || message.isProgress ? false : result;
            case 2:
                message = (NativeNotice.Message) t;
                mainHandler = NativeNotice.mainHandler;
                return !message.urgent;
            case 3:
                message = (NativeNotice.Message) t;
                mainHandler = NativeNotice.mainHandler;
                // The literal comes first, so a message with a null kind yields false instead of
                // throwing.
                return "authorizationProgress".equals(message.kind);
            case 4:
                message = (NativeNotice.Message) t;
                mainHandler = NativeNotice.mainHandler;
                return !message.urgent;
            default:
                return !((NativeNotice.Message) t).urgent;
        }
    }

}
