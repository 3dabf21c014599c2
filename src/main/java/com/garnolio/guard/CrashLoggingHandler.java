/*
 * Uncaught-exception handler that logs the exception's class and message and flushes the log. It
 * then hands the crash to the previous handler, or kills its own process if no previous handler
 * was given.
 */
package com.garnolio.guard;

public final class CrashLoggingHandler implements java.lang.Thread.UncaughtExceptionHandler {
  public final java.lang.Thread.UncaughtExceptionHandler defaultHandler;

  public CrashLoggingHandler(java.lang.Thread.UncaughtExceptionHandler defaultHandler) {
    this.defaultHandler = defaultHandler;
  }

  @Override
  public final void uncaughtException(java.lang.Thread thread, java.lang.Throwable throwable) {
    com.garnolio.guard.AppLog.log("ERROR", "crash", throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    // Flushing first keeps the log entry when the process then dies.
    com.garnolio.guard.AppLog.flush();
    if (this.defaultHandler != null) {
      this.defaultHandler.uncaughtException(thread, throwable);
    } else {
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }
}
