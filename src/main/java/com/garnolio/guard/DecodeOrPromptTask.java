/*
 * Runs one of three jobs, chosen by the constructor that sets mode. Mode 0 applies an
 * emergency-prompt decision at most once. Mode 1 opens a "preparing" overlay for an emergency
 * intervention, provided its token is still current and no other prompt is in the way. Mode 2
 * decodes a downsampled bitmap from a content URI and posts it to a main-thread Handler. All jobs
 * share the untyped fields, which run casts back by mode, so each constructor's argument order
 * decides what each field holds.
 */
package com.garnolio.guard;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DecodeOrPromptTask implements Runnable {
    /**
     * Each of these four fields holds a different type in each mode, and run casts it blindly, so
     * a field must only be read under the mode whose constructor filled it.
     */
    public final Object subject;
    public final Serializable text;
    public final Object engine;
    public final Object holder;
    public final long time;
    public final int mode;

    /**
     * Mode 2 image decode: the resolver opens the URI string, the handler receives the result, and
     * the weak holder and token travel with the posted bitmap.
     */
    public DecodeOrPromptTask(ContentResolver subject, String text, Handler engine, WeakReference holder, long time) {
        this.mode = 2;
        this.subject = subject;
        this.text = text;
        this.engine = engine;
        this.holder = holder;
        this.time = time;
    }

    /**
     * Mode 0 decision: text is the block id and time is the instance id passed to applyDecision.
     */
    public DecodeOrPromptTask(EmergencyPrompt.Decision subject, GuardEngine engine, String text, long time, EmergencyPrompt.Overlay holder) {
        this.mode = 0;
        this.subject = subject;
        this.engine = engine;
        this.text = text;
        this.time = time;
        this.holder = holder;
    }

    /**
     * Mode 1 prompt: time is the token creation time, text is the finished flag and holder is the
     * deadline task handed to the pre-draw listener.
     */
    public DecodeOrPromptTask(GuardEngine engine, long time, MultiStepTask subject, AtomicBoolean text, TaskRunnable holder) {
        this.mode = 1;
        this.engine = engine;
        this.time = time;
        this.subject = subject;
        this.text = text;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                EmergencyPrompt.Decision decision = (EmergencyPrompt.Decision) subject;
                GuardEngine self = (GuardEngine) engine;
                String blockId = (String) text;
                long instanceId = time;
                EmergencyPrompt.Overlay overlay = (EmergencyPrompt.Overlay) holder;
                // Only the caller that wins tryClaim acts, so a second tap or a late timeout does
                // nothing; cancel(false) stops a pending timeout without interrupting one already
                // running.
                if (decision.once.tryClaim()) {
                    if (decision.timeout != null) decision.timeout.cancel(false);
                    if (self.applyDecision(instanceId, blockId)) overlay.close();
                    else {
                        decision.markFailed(true);
                        EmergencyPrompt.executor.execute(new GuardTask(self, 2));
                    }
                }
            }
            case 1 -> {
                final GuardEngine self = (GuardEngine) engine;
                final long tokenCreatedAt = time;
                final MultiStepTask completeOnce = (MultiStepTask) subject;
                final AtomicBoolean finished = (AtomicBoolean) text;
                final TaskRunnable deadline = (TaskRunnable) holder;
                // A stale token returns without running completeOnce, unlike every other early
                // exit below.
                if (!EmergencyPrompt.isTokenCurrent(tokenCreatedAt, self)) return;
                if (EmergencyPrompt.isSuppressed()) {
                    completeOnce.run();
                    return;
                }
                // An overlay of this same engine that is neither pending nor the standby overlay
                // is dismissed to make room; any overlay still current afterwards ends the call
                // without showing a new one.
                if (EmergencyPrompt.current != null && EmergencyPrompt.currentEngine == self
                        && EmergencyPrompt.pendingSince == 0L && EmergencyPrompt.current != EmergencyPrompt.standbyOverlay) {
                    EmergencyPrompt.dismiss(EmergencyPrompt.current);
                }
                if (EmergencyPrompt.current != null) {
                    completeOnce.run();
                    return;
                }
                EmergencyPrompt.Overlay overlay = EmergencyPrompt.createOverlay(self, "紧急安全介入", "正在准备介入选项");
                // When no overlay can be created, GuardTask mode 9 is queued and completion still
                // runs.
                if (overlay == null) {
                    EmergencyPrompt.executor.execute(new GuardTask(self, 9));
                    completeOnce.run();
                    return;
                }
                final EmergencyPrompt.Overlay preparingOverlay = overlay;
                final GuardEngine engineValue = self;
                preparingOverlay.show();
                preparingOverlay.root.getViewTreeObserver().addOnPreDrawListener(
                        new EmergencyPrompt$1(preparingOverlay, engineValue, tokenCreatedAt, finished,
                                deadline));

                GuardEngine engineRef = engineValue;
                AtomicReference ownerRef = new AtomicReference(preparingOverlay);
                AtomicBoolean exceptionRef = new AtomicBoolean();
                long createdAt = tokenCreatedAt;
                EmergencyPrompt.Overlay refreshed = preparingOverlay;
                GuardEngine overlaySelf = engineRef;
                // On success completeOnce is deliberately not run here: the overlay becomes
                // pendingOverlay if the token is still current, otherwise it is closed; on failure
                // GuardTask mode 10 is queued and completion runs.
                if (EmergencyPrompt.showProgress(overlaySelf, refreshed, ownerRef, exceptionRef, createdAt,
                        "正在确认本次介入的应用与执行条件，请稍候。", Long.MAX_VALUE)) {
                    if (EmergencyPrompt.isTokenCurrent(createdAt, overlaySelf)) {
                        EmergencyPrompt.pendingOverlay = refreshed;
                    } else {
                        refreshed.close();
                    }
                    return;
                }
                EmergencyPrompt.executor.execute(new GuardTask(overlaySelf, 10));
                completeOnce.run();
            }
            default -> {
                ContentResolver resolver = (ContentResolver) subject;
                String candidateUri = (String) text;
                Handler mainHandler = (Handler) engine;
                WeakReference holderRef = (WeakReference) holder;
                long promptToken = time;
                // Stays null if any step fails, and a null bitmap is still posted below.
                Bitmap decoded = null;
                try {
                    Uri uri = Uri.parse(candidateUri);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The bounds-only pass reads the size without allocating pixels; the stream is
                    // opened a second time because this pass consumes it.
                    bounds.inJustDecodeBounds = true;
                    try (InputStream input = resolver.openInputStream(uri)) {
                        if (input != null) BitmapFactory.decodeStream(input, null, bounds);
                    }
                    if (bounds.outWidth > 0 && bounds.outHeight > 0 && !Thread.currentThread().isInterrupted()) {
                        // Downsample by powers of two until the longest side fits within 1600px.
                        BitmapFactory.Options decode = new BitmapFactory.Options();
                        int sampleSize = 1;
                        // Ceiling division, widened to long so adding sampleSize cannot overflow;
                        // for a 5000px longest side: 5000 > 1600, then 2500 > 1600, then 1250
                        // fits, giving sampleSize 4.
                        while ((Math.max(bounds.outWidth, bounds.outHeight) + (long) sampleSize - 1L) / sampleSize > 1600L) {
                            sampleSize *= 2;
                        }
                        decode.inSampleSize = sampleSize;
                        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        try (InputStream input = resolver.openInputStream(uri)) {
                            if (input != null) decoded = BitmapFactory.decodeStream(input, null, decode);
                        }
                    }
                } catch (Exception | LinkageError | OutOfMemoryError ignored) {
                    // An unreadable or undecodable image leaves no bitmap.
                }
                // An interrupted decode recycles any bitmap and posts nothing, so the holder never
                // receives it.
                if (Thread.currentThread().isInterrupted()) {
                    if (decoded != null) decoded.recycle();
                    return;
                }
                // MultiStepTask mode 6 carries the holder, token, URI and the possibly null bitmap
                // back onto the main thread.
                mainHandler.post(new MultiStepTask(holderRef, promptToken, candidateUri, decoded, 6));
            }
        }
    }
}
