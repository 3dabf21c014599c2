/*
 * Runnable that forwards an AtomicBoolean, an AtomicReference and a PrivilegedActionTask callback
 * to EmergencyPrompt.complete, passing null as the second argument. Both branches make the
 * identical call, so kind does not change what run does. The atomics given to the constructor are
 * the same instances complete receives, so its changes to them are seen by any other holder.
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EmergencyPromptTask4 implements Runnable {

    public final int kind;
    public final AtomicBoolean flag;
    public final AtomicReference result;
    public final PrivilegedActionTask callback;

    public EmergencyPromptTask4(
            AtomicBoolean atomicBoolean,
            AtomicReference reference,
            PrivilegedActionTask runnable,
            int kind
    ) {
        this.kind = kind;
        this.flag = atomicBoolean;
        this.result = reference;
        callback = runnable;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                EmergencyPrompt.complete(flag, null, result, callback);
                return;
            default:
                EmergencyPrompt.complete(
                        flag,
                        null,
                        result,
                        callback
                );
                return;
        }
    }
}
