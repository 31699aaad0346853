/*
 * Declares ten remote calls and a Stub whose nested Proxy marshals each one into a Parcel: the
 * interface token first, then the arguments in parameter order, sent under a numeric transaction
 * code. Each reply is checked for a remote exception before its result is read. Codes and argument
 * order must match the service side exactly, since the binder carries only the code and the raw
 * parcel contents.
 */
package com.zentetor.sdk.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the thermal camera service "flir.lepton_camera_service", in the form
 * the AIDL tool gives it: Stub.asInterface turns the service's binder into calls.
 */
public interface ILeptonCameraService extends IInterface
{
    int getFrameStatus() throws RemoteException;

    String getModelId() throws RemoteException;

    int getVisCamId() throws RemoteException;

    byte[] i2cRead(int register, int length) throws RemoteException;

    int i2cWrite(int register, byte[] buffer) throws RemoteException;

    int open(IBinder token, String packageName) throws RemoteException;

    byte[] readCalibrationData() throws RemoteException;

    byte[] readFrame() throws RemoteException;

    void release() throws RemoteException;

    int writeCalibrationData(byte[] buffer) throws RemoteException;

    abstract class Stub extends Binder implements ILeptonCameraService
    {
        /**
         * Written as the token at the head of every request and used for the same-process lookup;
         * it must equal the descriptor the service checks.
         */
        private static final String DESCRIPTOR = "com.zentetor.sdk.internal.ILeptonCameraService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in alphabetical method order, so open is
         * FIRST + 5; inserting or reordering one shifts every later code and breaks calls to an
         * existing service.
         */
        static final int TRANSACTION_getFrameStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getModelId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getVisCamId = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_i2cRead = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_i2cWrite = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_readCalibrationData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_readFrame = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_writeCalibrationData = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub()
        {
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service lives in this process, else a proxy that transacts
         * with it.
         */
        public static ILeptonCameraService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;

            // In the same process this returns the Stub itself, so calls become direct Java calls
            // with no parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILeptonCameraService)
                return (ILeptonCameraService) local;

            // A fresh, lightweight wrapper on every call; it holds only the binder.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements ILeptonCameraService
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Sends the call and returns the reply, its exception already read; the caller
             * recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                // Ownership rule: data is always recycled here, on success and failure alike, so
                // callers must not touch it afterwards. On success the reply goes to the caller,
                // who must recycle it; on failure it is recycled here before the rethrow.
                Parcel reply = Parcel.obtain();
                try
                {
                    // Flag 0 makes the call synchronous: the thread blocks until the service
                    // replies.
                    remote.transact(code, data, reply, 0);
                    // Throws here if the service wrote an exception into the reply, so a result is
                    // read only after a clean call.
                    reply.readException();
                    return reply;
                }
                catch (RemoteException | RuntimeException e)
                {
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    data.recycle();
                }
            }

            private Parcel request()
            {
                Parcel data = Parcel.obtain();
                // The token lets the service reject a parcel meant for another interface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callInt(int code, Parcel data) throws RemoteException
            {
                Parcel reply = call(code, data);
                // The read sits in try/finally so the reply is recycled even if the read throws.
                try { return reply.readInt(); } finally { reply.recycle(); }
            }

            private byte[] callBytes(int code, Parcel data) throws RemoteException
            {
                Parcel reply = call(code, data);
                // createByteArray gives null when the service wrote a null array, so callers must
                // allow a null result.
                try { return reply.createByteArray(); } finally { reply.recycle(); }
            }

            @Override
            public int getFrameStatus() throws RemoteException { return callInt(TRANSACTION_getFrameStatus, request()); }

            @Override
            public String getModelId() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_getModelId, request());
                // May be null if the service wrote a null string.
                try { return reply.readString(); } finally { reply.recycle(); }
            }

            @Override
            public int getVisCamId() throws RemoteException { return callInt(TRANSACTION_getVisCamId, request()); }

            @Override
            public byte[] i2cRead(int register, int length) throws RemoteException
            {
                Parcel data = request();
                // Register, then length: the service must read them back in this order.
                data.writeInt(register);
                data.writeInt(length);
                return callBytes(TRANSACTION_i2cRead, data);
            }

            @Override
            public int i2cWrite(int register, byte[] buffer) throws RemoteException
            {
                Parcel data = request();
                data.writeInt(register);
                // writeByteArray writes the length and then the bytes; a null buffer is written as
                // length -1.
                data.writeByteArray(buffer);
                return callInt(TRANSACTION_i2cWrite, data);
            }

            @Override
            public int open(IBinder token, String packageName) throws RemoteException
            {
                Parcel data = request();
                // Sends the caller's binder object itself, so the service can reach or watch this
                // process's token.
                data.writeStrongBinder(token);
                data.writeString(packageName);
                return callInt(TRANSACTION_open, data);
            }

            @Override
            public byte[] readCalibrationData() throws RemoteException { return callBytes(TRANSACTION_readCalibrationData, request()); }

            @Override
            public byte[] readFrame() throws RemoteException { return callBytes(TRANSACTION_readFrame, request()); }

            @Override
            public void release() throws RemoteException { call(TRANSACTION_release, request()).recycle(); }

            @Override
            public int writeCalibrationData(byte[] buffer) throws RemoteException
            {
                Parcel data = request();
                data.writeByteArray(buffer);
                // Same layout as i2cWrite's buffer: length-prefixed bytes after the token.
                return callInt(TRANSACTION_writeCalibrationData, data);
            }
        }
    }
}
