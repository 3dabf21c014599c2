/*
 * Routes every method call made on a dynamic proxy to one of two static ProviderBridge handlers.
 * The binder, proxy, method and arguments pass through unchanged, and the handler's return value
 * becomes the proxy call's result.
 */
package com.garnolio.guard.privileged;

import android.os.Binder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

// InvocationHandler that forwards proxy calls to one of two observer handlers, selected by kind.
public final class BinderInvocationHandler implements InvocationHandler {
    public final int kind;
    public final Binder binder;

    public BinderInvocationHandler(Binder binder, int kind) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // Only kind 0 selects the process observer handler; every other value, negatives included,
        // goes to the uid observer handler.
        switch (kind) {
            case 0:
                return ProviderBridge.processObserverHandler(binder, proxy, method, args);
            default:
                return ProviderBridge.uidObserverHandler(binder, proxy, method, args);
        }
    }
}
