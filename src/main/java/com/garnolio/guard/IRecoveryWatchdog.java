package com.garnolio.guard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of the root recovery process (RecoveryBootstrap), handed to the app through
 * PrivilegedControlProvider's "rootRecoveryBinder" call (written by hand in the AIDL layout).
 */
public interface IRecoveryWatchdog extends IInterface {
    String DESCRIPTOR = "com.garnolio.guard.IRecoveryWatchdog";

    /** Arms (reachable) or ends the recovery session; returns the JSON answer. */
    String selfRecovery(String sessionId, IBinder watched, boolean reachable) throws RemoteException;

    abstract class Stub extends Binder implements IRecoveryWatchdog {
        static final int TRANSACTION_selfRecovery = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRecoveryWatchdog asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRecoveryWatchdog) return (IRecoveryWatchdog) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_selfRecovery) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            String result = selfRecovery(data.readString(), data.readStrongBinder(), data.readInt() != 0);
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }

        private static final class Proxy implements IRecoveryWatchdog {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String selfRecovery(String sessionId, IBinder watched, boolean reachable)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    data.writeStrongBinder(watched);
                    data.writeInt(reachable ? 1 : 0);
                    remote.transact(TRANSACTION_selfRecovery, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
