/*
 * Defines a Binder interface with six cross-process calls, together with the code that turns each
 * call into a Parcel and back. A caller wraps an IBinder with Stub.asInterface and gets either the
 * local object or a Proxy. Each Proxy method writes the interface token and its arguments, calls
 * transact with a fixed code, then reads back an exception or the result. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes the reply. Both processes must agree on the argument order and on the
 * transaction codes.
 */
package com.garnolio.guard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteExecutor extends IInterface {

    /**
     * Local implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteExecutor {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object. A caller in the same process then gets direct Java calls instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.garnolio.guard.IRemoteExecutor interface,
         * generating a proxy if needed.
         */
        public static IRemoteExecutor asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy with nothing behind it.
            if ((obj == null)) {
                return null;
            }
            // The lookup is non-null only when the binder lives in this process and was attached
            // under the same descriptor. In that case no parceling happens at all.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteExecutor))) {
                return (IRemoteExecutor) iin;
            }
            // Otherwise the binder belongs to another process, and every call is marshalled
            // through transact.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user call codes carry the interface token. System codes such as
            // INTERFACE_TRANSACTION arrive without it. For user codes, enforceInterface throws a
            // SecurityException when the caller wrote a different descriptor.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // The reply to INTERFACE_TRANSACTION is the descriptor, so a peer can ask
                    // which interface this binder exposes.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_execute: {
                    String[] _arg0;
                    // createStringArray reads a length followed by that many strings. A null array
                    // written by writeStringArray comes back as null.
                    _arg0 = data.createStringArray();
                    String _result = this.execute(_arg0);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_install: {
                    ParcelFileDescriptor _arg0;
                    // First reads the presence flag written by writeTypedObject. A flag of 0
                    // yields a null descriptor, and the creator is not called.
                    _arg0 = _Parcel.readParcelFileDescriptor(data);
                    long _arg1;
                    _arg1 = data.readLong();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    String _result = this.install(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_selfRecovery: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    IBinder _arg3;
                    _arg3 = data.readStrongBinder();
                    boolean _arg4;
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value
                    // reads back as true.
                    _arg4 = (0 != data.readInt());
                    String _result = this.selfRecovery(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_configureExtension: {
                    String[] _arg0;
                    _arg0 = data.createStringArray();
                    IExtensionApproval _arg1;
                    // The approval binder goes through IExtensionApproval.Stub.asInterface. A null
                    // binder becomes null, and a same-process object comes back unwrapped.
                    _arg1 = IExtensionApproval.Stub.asInterface(data.readStrongBinder());
                    IBinder _arg2;
                    _arg2 = data.readStrongBinder();
                    IBinder _result = this.configureExtension(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The implementation's binder goes back as is, and it may be null.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_approveExtension: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    this.approveExtension(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this switch does not know go to the Binder base handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements IRemoteExecutor {
            /**
             * The remote binder that every transact call goes through.
             */
            private IBinder mRemote;

            /**
             * Constructs the proxy.
             */
            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String execute(String[] cmdWithArgs) throws RemoteException {
                // Parcels come from a shared pool. They are recycled in finally, so they return to
                // the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(cmdWithArgs);
                    // Flags 0 makes this a two-way call that blocks until the remote onTransact
                    // returns a reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    // readException rethrows an exception that the remote side wrote in place of
                    // writeNoException. The result is therefore read only after a successful call.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String install(ParcelFileDescriptor fd, long length, String expectedSha256, String expectedSignatureSha256) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the descriptor, or 0 when fd is null. With flags 0,
                    // ParcelFileDescriptor.writeToParcel leaves the caller's descriptor open.
                    _Parcel.writeParcelFileDescriptor(_data, fd);
                    // These writes must stay in the same order as the reads in onTransact:
                    // descriptor, long, then the two strings.
                    _data.writeLong(length);
                    _data.writeString(expectedSha256);
                    _data.writeString(expectedSignatureSha256);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_install, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String selfRecovery(String transactionId, String transactionHash, String approvalTokenHash, IBinder challenge, boolean dryRun) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(transactionId);
                    _data.writeString(transactionHash);
                    _data.writeString(approvalTokenHash);
                    // The challenge binder is passed as is. The receiver gets either a proxy to it
                    // or, in the same process, the same object.
                    _data.writeStrongBinder(challenge);
                    // Encoded as 1 or 0 to match the nonzero test on the receiving side.
                    _data.writeInt(((dryRun) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_selfRecovery, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder configureExtension(String[] arguments, IExtensionApproval approval, IBinder callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(arguments);
                    // writeStrongInterface writes approval.asBinder(), or a null binder when
                    // approval is null.
                    _data.writeStrongInterface(approval);
                    _data.writeStrongBinder(callback);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_configureExtension, _data, _reply, 0);
                    _reply.readException();
                    // The result is returned as a raw binder, and the caller decides which
                    // interface to wrap it in.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void approveExtension(String conversationId, boolean approved) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(conversationId);
                    _data.writeInt(((approved) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_approveExtension, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Changing their order or values breaks
         * calls between processes that were built with a different numbering.
         */
        static final int TRANSACTION_execute = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_install = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_selfRecovery = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_configureExtension = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_approveExtension = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_destroy = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }
    /**
     * A do-nothing implementation. Every method that returns a value returns null, and its
     * asBinder is null, so it cannot itself be sent through a Parcel.
     */
    public static class Default implements IRemoteExecutor {
        @Override
        public String execute(String[] cmdWithArgs) {
            return null;
        }

        @Override
        public String install(ParcelFileDescriptor fd, long length, String expectedSha256, String expectedSignatureSha256) {
            return null;
        }

        @Override
        public String selfRecovery(String transactionId, String transactionHash, String approvalTokenHash, IBinder challenge, boolean dryRun) {
            return null;
        }

        @Override
        public IBinder configureExtension(String[] arguments, IExtensionApproval approval, IBinder callback) {
            return null;
        }

        @Override
        public void approveExtension(String conversationId, boolean approved) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** Binder 接口描述符。 */
    String DESCRIPTOR = "com.garnolio.guard.IRemoteExecutor";

    /**
     * When the call goes through a Proxy, each of these methods throws RemoteException if the
     * transaction fails, for example because the remote process died.
     */
    String execute(String[] cmdWithArgs) throws RemoteException;

    String install(ParcelFileDescriptor fd, long length, String expectedSha256, String expectedSignatureSha256) throws RemoteException;

    String selfRecovery(String transactionId, String transactionHash, String approvalTokenHash, IBinder challenge, boolean dryRun) throws RemoteException;

    IBinder configureExtension(String[] arguments, IExtensionApproval approval, IBinder callback) throws RemoteException;

    void approveExtension(String conversationId, boolean approved) throws RemoteException;

    void destroy() throws RemoteException;

    /**
     * Helpers for nullable Parcelables, encoded as a leading int flag followed by the object's own
     * fields when the flag is 1.
     */
    class _Parcel {
        static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // When the flag is nonzero, the creator reads the fields that follow. When it is 0,
            // null is returned and nothing more is consumed.
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

        static private <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        public static ParcelFileDescriptor readParcelFileDescriptor(Parcel p) {
            return readTypedObject(p, ParcelFileDescriptor.CREATOR);
        }

        public static void writeParcelFileDescriptor(Parcel p, ParcelFileDescriptor v) {
            // Flags 0 means the value is not written as a return value, so the descriptor is not
            // closed after writing.
            writeTypedObject(p, v, 0);
        }
    }
}
