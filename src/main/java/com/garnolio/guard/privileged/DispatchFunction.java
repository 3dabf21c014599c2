/*
 * Implements Function by selecting one of five static mappers through the kind set at
 * construction, then casting the argument to the type that mapper takes.
 */
package com.garnolio.guard.privileged;

import java.util.function.Function;

// Function that forwards to one of several static lambda bodies, selected by kind.
public final class DispatchFunction implements Function {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {
        // Kind 0 ignores its argument, and kinds 1 to 3 cast it to String. Any other value casts
        // it to ClientRegistry.Identity, so a mismatched argument throws ClassCastException here.
        switch (kind) {
            case 0:
                return BinderDistributor.newUidProcessSet();
            case 1:
                return BinderDistributor.newPackageProcessSet((String) o);
            case 2:
                return CommandGrantStore.mapGrantKey((String) o);
            case 3:
                return PrivilegedServer.approvalGateMapper((String) o);
            default:
                return PrivilegedServer.clientDispatchMapper((ClientRegistry.Identity) o);
        }
    }
}
