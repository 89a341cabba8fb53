/*
 * Five printer calls travel over Android binder IPC, each returning an int status. On the client,
 * asInterface gives either the service object itself, when it lives in the same process, or a
 * Proxy that writes the interface token and arguments into a Parcel, transacts with the remote
 * binder and reads back an exception marker and the int. On the service side, Stub.onTransact
 * checks the code range, verifies the token, reads the arguments in the same order and dispatches
 * to the abstract methods. The descriptor, the transaction codes and the argument layout must
 * match on both sides, or calls reach the wrong method or are refused.
 */
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the Ciontek POS service's AIDL interface, written out by hand in the shape the
 * aidl tool gives: only the printer calls CiontekPrinter makes.
 */
public interface ICiontekPosService extends IInterface {

    int Lib_PrnInit() throws RemoteException;

    int Lib_PrnSetGray(int level) throws RemoteException;

    int Lib_PrnBmp(Bitmap bitmap) throws RemoteException;

    int Lib_PrnStart() throws RemoteException;

    int Lib_PrnCheckStatus() throws RemoteException;

    abstract class Stub extends Binder implements ICiontekPosService {
        private static final String DESCRIPTOR = "com.ciontek.ciontekposservice.ICiontekPosService";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, and onTransact's range check
         * assumes they are contiguous; the remote service must use the same numbers.
         */
        static final int TRANSACTION_Lib_PrnInit = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_Lib_PrnSetGray = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_Lib_PrnBmp = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_Lib_PrnStart = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_Lib_PrnCheckStatus = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICiontekPosService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is in this process, so calls skip parceling;
            // otherwise every call goes through a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICiontekPosService) {
                return (ICiontekPosService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query carries no interface token, so it is answered before
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the five printer calls are left to Binder's own handling.
            if (code < TRANSACTION_Lib_PrnInit || code > TRANSACTION_Lib_PrnCheckStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            // This reads the token the Proxy wrote first and rejects a mismatch, leaving data
            // positioned at the first argument.
            data.enforceInterface(DESCRIPTOR);
            int result;
            switch (code) {
                case TRANSACTION_Lib_PrnInit:
                    result = Lib_PrnInit();
                    break;
                case TRANSACTION_Lib_PrnSetGray:
                    result = Lib_PrnSetGray(data.readInt());
                    break;
                case TRANSACTION_Lib_PrnBmp:
                    // The marker int from Proxy.call comes first: non-zero means a bitmap follows,
                    // 0 passes null.
                    result = Lib_PrnBmp(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_Lib_PrnStart:
                    result = Lib_PrnStart();
                    break;
                // After the range check, only the status-check code can reach this branch.
                default:
                    result = Lib_PrnCheckStatus();
                    break;
            }
            // The no-exception marker must come before the result, because the Proxy calls
            // readException and then readInt.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements ICiontekPosService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int Lib_PrnInit() throws RemoteException {
                return call(TRANSACTION_Lib_PrnInit, null, null);
            }

            @Override
            public int Lib_PrnSetGray(int level) throws RemoteException {
                // A non-null Integer is what makes call write level as the single int argument.
                return call(TRANSACTION_Lib_PrnSetGray, level, null);
            }

            @Override
            public int Lib_PrnBmp(Bitmap bitmap) throws RemoteException {
                return call(TRANSACTION_Lib_PrnBmp, null, bitmap);
            }

            @Override
            public int Lib_PrnStart() throws RemoteException {
                return call(TRANSACTION_Lib_PrnStart, null, null);
            }

            @Override
            public int Lib_PrnCheckStatus() throws RemoteException {
                return call(TRANSACTION_Lib_PrnCheckStatus, null, null);
            }

            /* one round trip: the token, then an int argument or a bitmap with its non-null marker */
            private int call(int code, Integer arg, Bitmap bitmap) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    // Only the bitmap call writes a marker; a null bitmap sends 0, which the stub
                    // turns back into null.
                    if (code == TRANSACTION_Lib_PrnBmp) {
                        if (bitmap != null) {
                            data.writeInt(1);
                            bitmap.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // Flags 0 make the call synchronous: it blocks until the reply is filled.
                    mRemote.transact(code, data, reply, 0);
                    // An exception the service wrote in place of a result is rethrown here;
                    // otherwise the next int is the status.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
