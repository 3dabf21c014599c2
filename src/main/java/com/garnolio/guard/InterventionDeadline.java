/*
 * Gives the right to act to one caller at most. tryFire succeeds only before triggered is set, and
 * only for the first caller that flips fired from false to true. deadline is written from outside
 * and read under the lock.
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单次流程只允许一个调用方取得执行权。
 */
final class InterventionDeadline {
    /** 只能有一条触发路径拿到执行权。 */
    public final AtomicBoolean fired = new AtomicBoolean();
    /** 置位后不再允许取得执行权。 */
    public volatile boolean triggered;
    /** 由外部写入的时刻。 */
    public long deadline;

    public InterventionDeadline() {}

    public final synchronized boolean tryFire() {
        return !triggered && fired.compareAndSet(false, true);
    }

    public final synchronized long getDeadline() {
        return deadline;
    }
}
