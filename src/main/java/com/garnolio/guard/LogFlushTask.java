package com.garnolio.guard;

/**
 * Log writer work on AppLog.executor: mode 0 flushes the in-memory entries to the log file (the
 * periodic flush GuardApp schedules, and the write after the log is cleared).
 */
final class LogFlushTask implements Runnable {
    public final int mode;

    public LogFlushTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) AppLog.flush();
    }
}
