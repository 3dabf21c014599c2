/*
 * Receives permission-request results over binder and hands each one to onRequestResult, which
 * subclasses implement.
 */
package app.evmefen.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import aidl.RequestPermissionListener;

public abstract class RequestPermissionListenerStub extends Binder implements RequestPermissionListener {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The token is checked only for call codes, so system codes such as the interface query
        // need no descriptor in the parcel.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.rosan.evmefen.aidl.IEvmefenRequestPermissionListener");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.rosan.evmefen.aidl.IEvmefenRequestPermissionListener");
            return true;
        }

        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }

        // The result is one int read from the parcel. Nothing is written to reply, so the caller
        // gets an empty reply.
        onRequestResult(data.readInt());
        return true;
    }
}
