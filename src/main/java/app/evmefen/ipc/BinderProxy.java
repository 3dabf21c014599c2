/*
 * Each forwarded call goes to the server from DhizukuAuthorizer as a new parcel: the target
 * binder, the original code and flags, then the caller's whole payload. The server's answer lands
 * in the caller's reply parcel. Because queryLocalInterface returns null, AIDL proxies built on
 * this wrapper marshal every call through transact and never reach a local object.
 */
package app.evmefen.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.util.Objects;

import aidl.IDhizukuServer;

import client.DhizukuAuthorizer;

/**
 * Wraps a target binder so every transaction is routed through the Evmefen server, while liveness,
 * death links and dumps go straight to the target.
 */
public final class BinderProxy implements IBinder {
    /**
     * The real target. It must be non-null, and every method except transact and
     * queryLocalInterface calls it directly.
     */
    public final IBinder wrapped;

    public BinderProxy(IBinder wrapped) {
        Objects.requireNonNull(wrapped);
        this.wrapped = wrapped;
    }

    @Override
    public final void dump(FileDescriptor fd, String[] args) throws RemoteException {
        wrapped.dump(fd, args);
    }

    @Override
    public final void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        wrapped.dumpAsync(fd, args);
    }

    @Override
    public final String getInterfaceDescriptor() throws RemoteException {
        return wrapped.getInterfaceDescriptor();
    }

    @Override
    public final boolean isBinderAlive() {
        return wrapped.isBinderAlive();
    }

    @Override
    public final void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        wrapped.linkToDeath(recipient, flags);
    }

    @Override
    public final boolean pingBinder() {
        return wrapped.pingBinder();
    }

    @Override
    public final IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public final boolean transact(int code, Parcel source, Parcel reply, int flags) {
        IBinder targetBinder = wrapped;
        // A fresh parcel is needed because the header has to come before the caller's data. It is
        // recycled in finally on every path, including a failed call.
        Parcel data = Parcel.obtain();
        try {
            // Forwards the call through the server, prefixed with the target binder, code and flags
            data.writeInterfaceToken("com.rosan.evmefen.server");
            data.writeStrongBinder(targetBinder);
            data.writeInt(code);
            data.writeInt(flags);
            // The full source is copied, including any interface token it begins with, after the
            // four header values.
            data.appendFrom(source, 0, source.dataSize());
            return ((IDhizukuServer) DhizukuAuthorizer.getServer())
                    .remote
                    .transact(
                            11, data, reply,
                            0);
        } catch (RemoteException e) {
            // The error is rethrown unchecked because this transact declares no RemoteException.
            throw new RuntimeException(e);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return wrapped.unlinkToDeath(recipient, flags);
    }
}
