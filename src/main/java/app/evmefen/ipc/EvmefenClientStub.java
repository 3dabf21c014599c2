/*
 * Serves a local binder for the IEvmefenClient interface. Call transactions must carry its
 * interface token, and an interface query is answered with the descriptor. The first call code
 * replies with no exception and the int 1, and every other code falls through to Binder.
 */
package app.evmefen.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class EvmefenClientStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.rosan.evmefen.aidl.IEvmefenClient");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.rosan.evmefen.aidl.IEvmefenClient");
            return true;
        }

        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }

        reply.writeNoException();
        reply.writeInt(0b1);
        return true;
    }
}
