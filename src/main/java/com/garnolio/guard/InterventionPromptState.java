/*
 * Tracks one pending prompt ID, where 0 means none. matches only reads it. consume clears it to 0
 * atomically, so only one caller holding the current ID succeeds. Non-positive IDs always fail.
 */
package com.garnolio.guard;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 弹窗从显示到消费只允许同一个 ID 拿到权限。
 */
final class InterventionPromptState {

    public final AtomicLong pendingId = new AtomicLong();

    public InterventionPromptState() {}

    public final boolean matches(long id) {
        return id > 0L && pendingId.get() == id;
    }

    public final boolean consume(long id) {
        return id > 0L && pendingId.compareAndSet(id, 0L);
    }
}
