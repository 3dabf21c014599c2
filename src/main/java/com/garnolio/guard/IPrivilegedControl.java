package com.garnolio.guard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Control channel from the manager app to the privileged server (written by hand in the AIDL
 * layout: Stub on the server side, Stub.Proxy in the app).
 */
public interface IPrivilegedControl extends IInterface {
    String DESCRIPTOR = "com.garnolio.guard.IPrivilegedControl";

    String status() throws RemoteException;

    String execute(String[] arguments) throws RemoteException;

    void approve(String id, boolean allowed) throws RemoteException;

    void approveWithMode(String id, int mode) throws RemoteException;

    void notifyPackageChanged(String packageName, boolean added, boolean replaced) throws RemoteException;

    void setAllowlist(String[] allowlist) throws RemoteException;

    void setScope(String[] scope, boolean strict) throws RemoteException;

    void setClientAccessEnabled(boolean enabled) throws RemoteException;

    void setSuppression(String level, boolean suppression, boolean declaration, boolean autostart)
            throws RemoteException;

    String selfRecovery(String profile, IBinder cancel, boolean requestAutostart) throws RemoteException;

    void setClientPermission(String packageName, boolean allowed) throws RemoteException;

    boolean scheduleThreatDeletion(String fileKey, String componentId, String targetDigest, long delayMillis)
            throws RemoteException;

    void cancelThreatDeletion(String fileKey, boolean stopTracking) throws RemoteException;

    void shutdown() throws RemoteException;

    abstract class Stub extends Binder implements IPrivilegedControl {
        static final int TRANSACTION_status = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_approve = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_approveWithMode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_notifyPackageChanged = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setAllowlist = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setScope = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setClientAccessEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setSuppression = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_selfRecovery = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setClientPermission = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_scheduleThreatDeletion = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_cancelThreatDeletion = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrivilegedControl asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPrivilegedControl) return (IPrivilegedControl) local;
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
            if (code < TRANSACTION_status || code > TRANSACTION_shutdown) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_status: {
                    String result = status();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_execute: {
                    String result = execute(data.createStringArray());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_approve:
                    approve(data.readString(), data.readInt() != 0);
                    break;
                case TRANSACTION_approveWithMode:
                    approveWithMode(data.readString(), data.readInt());
                    break;
                case TRANSACTION_notifyPackageChanged:
                    notifyPackageChanged(data.readString(), data.readInt() != 0, data.readInt() != 0);
                    break;
                case TRANSACTION_setAllowlist:
                    setAllowlist(data.createStringArray());
                    break;
                case TRANSACTION_setScope:
                    setScope(data.createStringArray(), data.readInt() != 0);
                    break;
                case TRANSACTION_setClientAccessEnabled:
                    setClientAccessEnabled(data.readInt() != 0);
                    break;
                case TRANSACTION_setSuppression:
                    setSuppression(data.readString(), data.readInt() != 0, data.readInt() != 0,
                            data.readInt() != 0);
                    break;
                case TRANSACTION_selfRecovery: {
                    String result = selfRecovery(data.readString(), data.readStrongBinder(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setClientPermission:
                    setClientPermission(data.readString(), data.readInt() != 0);
                    break;
                case TRANSACTION_scheduleThreatDeletion: {
                    boolean result = scheduleThreatDeletion(data.readString(), data.readString(),
                            data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelThreatDeletion:
                    cancelThreatDeletion(data.readString(), data.readInt() != 0);
                    break;
                default:
                    shutdown();
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IPrivilegedControl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call with the written arguments and returns the reply, positioned after the status. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String status() throws RemoteException {
                return readString(call(TRANSACTION_status, start()));
            }

            @Override
            public String execute(String[] arguments) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(arguments);
                return readString(call(TRANSACTION_execute, data));
            }

            @Override
            public void approve(String id, boolean allowed) throws RemoteException {
                Parcel data = start();
                data.writeString(id);
                data.writeInt(allowed ? 1 : 0);
                call(TRANSACTION_approve, data).recycle();
            }

            @Override
            public void approveWithMode(String id, int mode) throws RemoteException {
                Parcel data = start();
                data.writeString(id);
                data.writeInt(mode);
                call(TRANSACTION_approveWithMode, data).recycle();
            }

            @Override
            public void notifyPackageChanged(String packageName, boolean added, boolean replaced)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeInt(added ? 1 : 0);
                data.writeInt(replaced ? 1 : 0);
                call(TRANSACTION_notifyPackageChanged, data).recycle();
            }

            @Override
            public void setAllowlist(String[] allowlist) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(allowlist);
                call(TRANSACTION_setAllowlist, data).recycle();
            }

            @Override
            public void setScope(String[] scope, boolean strict) throws RemoteException {
                Parcel data = start();
                data.writeStringArray(scope);
                data.writeInt(strict ? 1 : 0);
                call(TRANSACTION_setScope, data).recycle();
            }

            @Override
            public void setClientAccessEnabled(boolean enabled) throws RemoteException {
                Parcel data = start();
                data.writeInt(enabled ? 1 : 0);
                call(TRANSACTION_setClientAccessEnabled, data).recycle();
            }

            @Override
            public void setSuppression(String level, boolean suppression, boolean declaration,
                                       boolean autostart) throws RemoteException {
                Parcel data = start();
                data.writeString(level);
                data.writeInt(suppression ? 1 : 0);
                data.writeInt(declaration ? 1 : 0);
                data.writeInt(autostart ? 1 : 0);
                call(TRANSACTION_setSuppression, data).recycle();
            }

            @Override
            public String selfRecovery(String profile, IBinder cancel, boolean requestAutostart)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(profile);
                data.writeStrongBinder(cancel);
                data.writeInt(requestAutostart ? 1 : 0);
                return readString(call(TRANSACTION_selfRecovery, data));
            }

            @Override
            public void setClientPermission(String packageName, boolean allowed) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeInt(allowed ? 1 : 0);
                call(TRANSACTION_setClientPermission, data).recycle();
            }

            @Override
            public boolean scheduleThreatDeletion(String fileKey, String componentId, String targetDigest,
                                                  long delayMillis) throws RemoteException {
                Parcel data = start();
                data.writeString(fileKey);
                data.writeString(componentId);
                data.writeString(targetDigest);
                data.writeLong(delayMillis);
                Parcel reply = call(TRANSACTION_scheduleThreatDeletion, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void cancelThreatDeletion(String fileKey, boolean stopTracking) throws RemoteException {
                Parcel data = start();
                data.writeString(fileKey);
                data.writeInt(stopTracking ? 1 : 0);
                call(TRANSACTION_cancelThreatDeletion, data).recycle();
            }

            @Override
            public void shutdown() throws RemoteException {
                call(TRANSACTION_shutdown, start()).recycle();
            }
        }
    }
}
