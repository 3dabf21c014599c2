/*
 * Callable that runs the stored commands on a remote executor and returns its reply. Both mode
 * branches make the same call, and any RemoteException passes to whoever calls call.
 */
package com.garnolio.guard;

public final class RemoteExecuteCallable
        implements java.util.concurrent.Callable {
  public final int mode;

  public final IRemoteExecutor executor;

  public final java.lang.String[] commands;

  public RemoteExecuteCallable(IRemoteExecutor executor,
      java.lang.String[] commands, int mode) {
    this.mode= mode;
    this.executor= executor;
    this.commands= commands;
  }

  @Override
  public final java.lang.Object call() throws android.os.RemoteException {
    switch (mode) {
      case 0: {
        return this.executor.execute(this.commands);
        }
      default: {
        return this.executor.execute(this.commands);
      }
    }
  }
}
