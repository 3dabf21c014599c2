package com.garnolio.guard;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.InterruptedIOException;

/**
 * 生成任务的进度上报器：提供取消/超时检查，并按阶段节流
 * （同阶段 150 ms 内不重复上报，首次到达完成状态除外）。
 */
final class PackagingProgress {
    /**
     * The deadline is in elapsedRealtime milliseconds, so wall-clock changes do not affect it.
     */
    public final long deadline;
    public final MultiCallbackAdapter serviceHolder;
    public String lastStage = "";
    public long lastReportElapsed;
    public boolean lastComplete;

    public PackagingProgress(long deadline, MultiCallbackAdapter serviceHolder) {
        this.deadline = deadline;
        this.serviceHolder = serviceHolder;
    }

    /** 协作式取消点：中断或超出 300 秒看门狗即抛出。 */
    public final void checkActive() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("生成已取消");
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            throw new InterruptedIOException("生成超过 300 秒，已停止");
        }
    }

    /** 上报一份进度（自动触发取消点，并按阶段节流）。 */
    public final void reportProgress(
            long done, long total, String stage) throws InterruptedIOException {
        checkActive();
        long now = SystemClock.elapsedRealtime();
        // With total 0 or below, a report never counts as complete.
        boolean complete = total > 0 && done >= total;
        // Same-stage reports within 150 ms are dropped, except the first one reaching completion.
        // Repeated completion reports are throttled too.
        if (lastStage.equals(stage)
                && now - lastReportElapsed < 150
                && (!complete || lastComplete)) {
            return;
        }
        lastStage = stage;
        lastReportElapsed = now;
        lastComplete = complete;
        // The holder's target must be a PackagingService; otherwise the cast throws.
        PackagingService service = (PackagingService) serviceHolder.target;
        int callbackId = PackagingService.NO_VALUE;
        Bundle data = new Bundle();
        data.putString("stage", stage);
        data.putLong("done", done);
        data.putLong("total", total);
        // 只保留最新一份进度，由服务侧读取。
        synchronized (service.lock) {
            // This replaces any unread bundle, so intermediate progress may never be seen.
            service.pendingBundle = data;
        }
    }
}
