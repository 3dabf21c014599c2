/*
 * Computes a value on the first getValue call and returns the cached result afterward. It uses
 * double-checked locking on itself, with Sentinel.UNINITIALIZED marking the empty state.
 */
package app.util.lazy;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class SafeLazy implements Serializable {

    /**
     * Volatile so the unlocked first check sees a value that another thread published under the
     * lock.
     */
    public volatile Object value;
    public Function0 initializer;

    public final Object lock;

    public SafeLazy(Function0 runnable) {
        this.initializer = runnable;
        this.value = Sentinel.UNINITIALIZED;
        this.lock = this;
    }

    public Object getValue() {
        Object val = value;
        if (val != Sentinel.UNINITIALIZED) {
            return val;
        }
        synchronized (lock) {
            val = value;
            if (val != Sentinel.UNINITIALIZED) {
                return val;
            }
            Function0 oldInitializer = initializer;
            Intrinsics.checkNotNull(oldInitializer);
            val = oldInitializer.invoke();
            value = val;
            // The initializer is dropped only after success, so it can be collected. If invoke
            // throws, value stays unset and the next call retries.
            initializer = null;
        }
        return val;
    }

    @Override
    public String toString() {
        // Checks without computing, so printing never triggers initialization.
        if (value != Sentinel.UNINITIALIZED) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
