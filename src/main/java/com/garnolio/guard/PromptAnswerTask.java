/*
 * Answers the prompt with this requestId through the outer instance of the captured owner. Kinds 0
 * and 1 answer false and any other kind answers true, so negative kinds answer true as well.
 */
package com.garnolio.guard;

public final class PromptAnswerTask implements Runnable {

    public final int kind;
    public final ExtensionProtection$1 owner;
    public final String requestId;

    public PromptAnswerTask(
            ExtensionProtection$1 guard$1,
            String str,
            int i
    ) {
        this.kind = i;
        this.owner = guard$1;
        this.requestId = str;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.this$0.answer(requestId, false);
                break;
            case 1:
                owner.this$0.answer(requestId, false);
                break;
            default:
                owner.this$0.answer(requestId, true);
                break;
        }
    }
}
