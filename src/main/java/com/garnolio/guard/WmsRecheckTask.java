package com.garnolio.guard;

/**
 * Posted by WmsPromptRetry 500 ms after a WMS intervention prompt was not accepted: while the
 * guard is still active it asks the engine again for the next attempt (the engine places the
 * prompt key's placeholder and queues a new WmsPromptRetry), so at most four attempts run.
 */
public final class WmsRecheckTask implements Runnable {
    public final GuardEngine engine;
    public final String packageName;
    public final String expectedValue;
    public final String message;
    public final int attempt;

    public WmsRecheckTask(GuardEngine engine, String packageName, String expectedValue, String message, int attempt) {
        this.engine = engine;
        this.packageName = packageName;
        this.expectedValue = expectedValue;
        this.message = message;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        if (engine.isGuardActive()) {
            engine.requestWmsPrompt(packageName, expectedValue, message, attempt + 1);
        }
    }
}
