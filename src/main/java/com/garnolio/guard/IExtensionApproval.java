/*
 * Declares a hand-written Binder interface with one one-way call, onRequest(packageName, token).
 * Stub is the receiving side: onTransact checks the interface token, then reads the two strings in
 * the order Proxy writes them. asInterface returns the local object when the binder lives in the
 * same process and otherwise wraps it in a Proxy. Default ignores every call.
 */
package com.garnolio.guard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtensionApproval extends IInterface {
    String DESCRIPTOR = "com.garnolio.guard.IExtensionApproval";

    void onRequest(String packageName, String token) throws RemoteException;

    abstract class Stub extends Binder implements IExtensionApproval {
        static final int TRANSACTION_onRequest = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExtensionApproval asInterface(final IBinder binder) {
            if (binder == null) return null;
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IExtensionApproval) return (IExtensionApproval) local;
            return new Proxy(binder);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply,
                final int flags) throws RemoteException {
            // For call codes, enforceInterface throws when the parcel's interface token is not
            // DESCRIPTOR, so mismatched callers never reach onRequest.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onRequest) {
                // The read order must match Proxy.onRequest: packageName first, then token.
                onRequest(data.readString(), data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IExtensionApproval {
            private final IBinder remote;

            public Proxy(final IBinder remote) { this.remote = remote; }

            @Override public IBinder asBinder() { return remote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onRequest(final String packageName, final String token)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(token);
                    // FLAG_ONEWAY with a null reply parcel means the caller does not wait, and
                    // exceptions thrown by the receiver never come back to it.
                    remote.transact(TRANSACTION_onRequest, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the parcel returns to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    class Default implements IExtensionApproval {
        @Override public void onRequest(final String packageName, final String token) { }
        @Override public android.os.IBinder asBinder() { return null; }
    }
}
