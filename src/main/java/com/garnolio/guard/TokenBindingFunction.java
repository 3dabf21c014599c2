/*
 * Function that, for an intervention ticket, looks up the target bound to the token and starts
 * binding work for it on the engine's executor. It always returns a CompletableFuture and never
 * throws; the input argument is ignored.
 */
package com.garnolio.guard;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class TokenBindingFunction implements Function {

    public final GuardEngine engine;
    public final long token;
    public final String bindingId;

    public TokenBindingFunction(long token, GuardEngine engine, String bindingId) {
        this.engine = engine;
        this.token = token;
        this.bindingId = bindingId;
    }

    @Override
    public final Object apply(Object obj) {
        GuardEngine guardEngine = this.engine;
        long token = this.token;
        String bindingId = this.bindingId;
        CompletableFuture completableFuture = new CompletableFuture();
        Throwable error;
        try {
            String targetKey = (String) guardEngine.ticketTargets.get(token);
            // A token with no target, or an empty one, fails the future with a SecurityException
            // instead of dispatching.
            if (targetKey == null || targetKey.isEmpty()) {
                throw new SecurityException("介入票据未绑定目标身份");
            }
            // The future is returned right away, so the dispatched task holds the only reference
            // that can complete it normally.
            guardEngine.executor.execute(new DispatchedTask(guardEngine, bindingId, targetKey, completableFuture, 14));
            return completableFuture;
        } catch (Exception | LinkageError e) {
            error = e;
        }
        // A rejected execution or linkage failure also reaches the caller through the future.
        completableFuture.completeExceptionally(error);
        return completableFuture;
    }
}
