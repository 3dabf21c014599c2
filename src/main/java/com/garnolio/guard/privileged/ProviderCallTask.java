/*
 * Runs one of two ProviderBridge unregistration calls, picked by kind, passing the target, class
 * and argument captured at construction.
 */
package com.garnolio.guard.privileged;

// Runnable that forwards to one of two observer-unregistration lambda bodies, selected by kind.
public final class ProviderCallTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Class type;
    public final Object argument;

    public ProviderCallTask(Object target, Class type, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.type = type;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kind 0 unregisters a uid observer and every other value unregisters a process observer.
        // Type and argument are read into locals and passed in the same order the constructor
        // stored them.
        switch (kind) {
            case 0: {
                Class typeCopy = this.type;
                Object argumentCopy = this.argument;
                ProviderBridge.unregisterUidObserver(target, typeCopy, argumentCopy);
                return;
            }
            default: {
                Class typeCopy = this.type;
                Object argumentCopy = this.argument;
                ProviderBridge.unregisterProcessObserver(target, typeCopy, argumentCopy);
                return;
            }
        }
    }
}
