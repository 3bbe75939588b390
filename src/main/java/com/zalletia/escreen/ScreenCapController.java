/*
 * Controls screen capture across processes, through a Binder interface laid out in the AIDL
 * pattern. A service extends Stub to implement the five methods, and Stub's onTransact turns each
 * incoming transaction code back into a call, writing the result into the reply. Proxy is the
 * client side: each method writes the interface token and arguments into a Parcel, sends it with
 * the matching code, then reads back any exception and the return value. asInterface picks between
 * the local object and a Proxy, so callers only ever see the interface.
 */
package com.zalletia.escreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScreenCapController extends IInterface {
    public void setCaptureMode(int mode) throws RemoteException;

    public boolean isCapturing() throws RemoteException;

    void startCapture() throws RemoteException;

    void stopCapture() throws RemoteException;

    public int getCaptureState() throws RemoteException;



    public static abstract class Stub extends Binder implements ScreenCapController {
        /**
         * The proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same string. asInterface also uses it to
         * find a local implementation.
         */
        private static final java.lang.String DESCRIPTOR = "com.zalletia.escreen.ScreenCapController";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in this order. Stub and Proxy share these
         * constants, so a client compiled with different numbers would call the wrong method.
         */
        static final int TRANSACTION_isCapturing = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startCapture = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopCapture = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setCaptureMode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCaptureState = IBinder.FIRST_CALL_TRANSACTION + 4;


        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.zalletia.escreen.ScreenCapController interface,
         * generating a proxy if needed.
         */
        public static ScreenCapController asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, the lookup returns the stub itself and calls skip parceling.
            // Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ScreenCapController))) {
                return ((ScreenCapController) iin);
            }
            return new ScreenCapController.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isCapturing: {
                    // enforceInterface throws SecurityException if the caller's token doesn't
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isCapturing();
                    // The no-exception header must come before any result, because the proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_startCapture: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startCapture();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopCapture: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopCapture();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCaptureMode:{
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int argument the proxy wrote after the token.
                    this.setCaptureMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCaptureState:{
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCaptureState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ScreenCapController {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void setCaptureMode(int mode) throws RemoteException{
                // Both parcels come from a shared pool and are recycled in the finally block, even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    // Flags of 0 make this a two-way call that blocks until the service replies.
                    remote.transact(Stub.TRANSACTION_setCaptureMode, _data, _reply, 0);
                    // Rethrows on this side any exception that the service wrote into the reply.
                    _reply.readException();
                }finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isCapturing() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isCapturing, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, which matches how onTransact encodes the
                    // result.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void startCapture() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_startCapture, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopCapture() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stopCapture, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getCaptureState() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getCaptureState, _data, _reply, 0);
                    _reply.readException();
                    // The reply must be read in the order onTransact wrote it: header first, then
                    // the int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

}
