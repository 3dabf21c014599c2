/*
 * Rechecks a WMS intervention for one package. If the intervention snapshot still equals
 * expectedValue, it submits a wmsConfirmedLock security event. A response with a positive ticket
 * and the event guard is accepted, and its time is stored under key in recentPrompts. When the
 * response is not accepted, the placeholder for key is removed, and while attempt is below 4 and
 * the guard is active, a WmsRecheckTask is posted to the main thread after 500 ms.
 */
package com.garnolio.guard;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

// GuardEngine 的 WMS 干预复查：未被服务器判定为 guard 时释放占位并延时重试
public final class WmsPromptRetry implements Runnable {
    public final GuardEngine engine;
    public final String expectedValue;
    public final String packageName;
    public final String key;
    public final int attempt;
    public final String message;

    public WmsPromptRetry(final GuardEngine engine, final String expectedValue,
                          final String packageName, final String key, final int attempt,
                          final String message) {
        this.engine = engine;
        this.expectedValue = expectedValue;
        this.packageName = packageName;
        this.key = key;
        this.attempt = attempt;
        this.message = message;
    }

    @Override
    public final void run() {
        boolean accepted = false;
        try {
            // A changed snapshot returns early, but finally still runs, so the placeholder is
            // released and a retry may be scheduled.
            if (!expectedValue.equals(
                InterventionSnapshot.describe(engine.context, packageName))) {
                return;
            }
            final JSONObject response = engine.submitSecurityEvent("securityEvent",
                new JSONObject()
                    .put("kind", "wmsConfirmedLock")
                    .put("packageName", packageName)
                    .put("message", "WMS 检测到第三方窗口再次出现"), false, packageName);
            if (response.optLong("ticket") > 0
                && "guard".equals(response.optString("event"))) {
                engine.recentPrompts.put(key, SystemClock.elapsedRealtime());
                engine.acceptGuardResult(response);
                accepted = true;
            }
        } catch (final Exception | LinkageError exception) {
            engine.recordFailure("wmsInterventionPrompt", packageName, false,
                exception.getMessage());
        } finally {
            // 已被接受的裁决保留占位，不再重试
            if (!accepted) {
                // remove(key, -1L) deletes the entry only while it still holds -1, so a real
                // timestamp stored for that key is kept.
                engine.recentPrompts.remove(key, -1L);
                // The same attempt number is passed on: with attempt 3 a retry is scheduled, and
                // with attempt 4 retries stop.
                if (attempt < 4 && engine.isGuardActive()) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                        new WmsRecheckTask(engine, packageName, expectedValue, message,
                            attempt), 500L);
                }
            }
        }
    }
}
