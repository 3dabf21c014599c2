/*
 * Carries two untyped objects and, by kind, performs one deferred action. The actions are:
 * delivering a JSON result to a ValueConsumer, reporting a trigger error, completing a shortcut
 * test, counting down before finishing a broadcast's PendingResult, copying a stream into a
 * process's stdin, or removing a Handler callback. The casts depend on kind, so the creator must
 * pair the objects to match.
 */
package com.garnolio.guard;

import android.content.BroadcastReceiver;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class GuardDispatchTask2 implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public GuardDispatchTask2(Object first, int i, Object second) {
        this.kind = i;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ValueConsumer) first)
                        .accept((JSONObject) second);
                return;
            case 1:
                GuardEngine engine = (GuardEngine) first;
                Exception error = (Exception) second;
                engine.reportFailure("trigger", "", false, error.toString());
                return;
            case 2:
                GuardEngine testEngine = (GuardEngine) first;
                JSONObject result = (JSONObject) second;
                RescueNotification.notifyRescue(testEngine.context,
                        "快捷键测试成功");
                testEngine.completeShortcutTest(result);
                return;
            case 3:
                AtomicInteger remaining = (AtomicInteger) first;
                BroadcastReceiver.PendingResult pendingResult
                        = (BroadcastReceiver.PendingResult) second;
                // Each task decrements the shared counter and only the one reaching zero calls
                // finish, so finish runs once however many tasks share it.
                if (remaining.decrementAndGet() == 0) pendingResult.finish();
                return;
            case 4:
                Process process = (Process) first;
                InputStream input = (InputStream) second;
                // Try-with-resources closes stdin even for a null input or a failed copy, so the
                // process reaches end of input.
                try (OutputStream output = process.getOutputStream()) {
                    if (input != null) {
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // The 256 MiB cap is 268,435,456 bytes and is checked before the
                            // write, so the chunk that crosses it is never written.
                            if (total > 256 * 1024 * 1024) {
                                throw new IOException(
                                        "APK 管道超过大小限制");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                } catch (IOException failure) {
                    // run cannot throw checked exceptions, so the failure is wrapped and left to
                    // whatever runs the task.
                    throw new UncheckedIOException(failure);
                }
                break;
            default:
                ((Handler) first).removeCallbacks((Runnable) second);
                break;
        }
    }
}
