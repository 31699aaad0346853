/*
 * Drives a camera system service through hand-built Binder transactions. Each request Parcel
 * starts with the service name as its interface token, followed by a numeric transaction code. The
 * codes are 1 and 2 for properties, 3 and 4 for I2C, 5 and 6 for calibration, 7 for a frame, 8 for
 * frame status, and 9 and 10 for power. tryGetService finds the binder by reflection on
 * ServiceManager and builds the instance. After that, open and release switch power on and off.
 * Calibration data passes through a temporary cf.zip file in the app's external files directory,
 * whose path is given to the service. readFrame keeps one buffer that is shared across calls.
 */
package com.zentetor.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zentetor.sdk.camera_client.ThermalCameraAccessException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServiceV1 implements ILeptonCameraServiceInternal
{
    private final Context context;
    private final IBinder binder;
    /**
     * Holds the name the binder was found under, and doubles as the interface token for every
     * request.
     */
    private final String interfaceToken;

    /**
     * These values are passed to setPower to choose transaction 10 (off) or 9 (on).
     */
    private final int LEPTON_POWER_OFF = 0;
    private final int LEPTON_POWER_ON = 1;

    public ServiceV1(Context context, IBinder binder, String interfaceToken)
    {
        this.context = context;
        this.binder = binder;
        this.interfaceToken = interfaceToken;
    }

    @SuppressLint("PrivateApi")
    public static ServiceV1 tryGetService(Context context)
    {
        // This is the first name tried; a null lookup falls back to the second name at the next
        // step.
        String serviceName = "ThermalCameraService";

        IBinder binder = null;

        try
        {
            Method getServiceMethod;

            // Uses getServiceOrThrow where the platform has it and falls back to getService
            // otherwise, looking both up by reflection.
            try { getServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getServiceOrThrow", String.class); }
            catch (NoSuchMethodException e) { getServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getService", String.class); }

            // The ServiceManager methods are static, so the invoke target is null.
            binder = (IBinder)getServiceMethod.invoke(null, serviceName);

            if (binder == null)
            {
                serviceName = "LeptonCameraService";
                binder = (IBinder)getServiceMethod.invoke(null, serviceName);
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {   }

        // At this point serviceName is the name that produced the binder, and it becomes the
        // interface token.
        if (binder != null)
            return new ServiceV1(context, binder, serviceName);

        return null;
    }

    /**
     * Returns the directory path with a trailing slash so a file name can be appended. Throws
     * without a context or when external storage is unavailable.
     */
    private static final String getCameraFilesPath(Context context) throws IOException
    {
        if (context == null)
            throw new IOException("No context for the camera files");

        if (context.getExternalFilesDir(null) == null)
            throw new IOException("External storage unavailable");

        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * Sends transaction 1. The key and value each go as a length-prefixed byte array followed by a
     * zero byte. For the key, that byte is added only when its length is a multiple of 4: "abc"
     * gets none and "abcd" gets one.
     */
    private void setProperty(String key, String value) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            byte[] keyAsBytes = key.getBytes(StandardCharsets.UTF_8);
            data.writeByteArray(keyAsBytes);
            if(keyAsBytes.length % 4 == 0) // one more zero byte when the key length is a multiple of 4
                data.writeByte((byte)0x00);
            data.writeByteArray(value.getBytes(StandardCharsets.UTF_8));
            data.writeByte((byte)0x00);

            // Flags 0 make this a synchronous call, so the reply is filled before transact
            // returns.
            binder.transact(1, data, reply, 0);

            // Rethrows an exception that the service wrote into the reply header.
            reply.readException();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends transaction 2 with the key as a byte array plus a zero byte. The reply is parsed as a
     * byte array first and then as the exception header, in that order. A null array yields null.
     */
    private String getProperty(String key) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            data.writeByteArray(key.getBytes(StandardCharsets.UTF_8));
            data.writeByte((byte)0x00);

            binder.transact(2, data, reply, 0);

            byte[] valueRaw = reply.createByteArray();

            reply.readException();

            if (valueRaw  != null)
                return new String(valueRaw, StandardCharsets.UTF_8);

            return null;
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends transaction 6 with the path, encoded in the platform default charset, plus a zero
     * byte. readCalibrationData expects the file to exist at that path once this returns.
     */
    private void copyCalibration(String path) throws RemoteException
    {
        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            byte[] calibrationPathBytes = path.getBytes();
            data.writeByteArray(calibrationPathBytes);
            data.writeByte((byte)0x00);

            binder.transact(6, data, reply, flags);

            reply.readException();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends transaction 5 with the path encoded like copyCalibration. The caller must have written
     * the file at that path first.
     */
    private void saveCalibration(String path) throws RemoteException
    {
        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            byte[] calibrationPathBytes = path.getBytes();
            data.writeByteArray(calibrationPathBytes);
            data.writeByte((byte)0x00);

            binder.transact(5, data, reply, flags);

            reply.readException();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends an empty request (token only): code 9 for LEPTON_POWER_ON or code 10 for
     * LEPTON_POWER_OFF. It returns 0 whenever the reply carries no exception.
     */
    private int setPower(int setOn) throws  RemoteException
    {
        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            if(setOn == LEPTON_POWER_ON)
                this.binder.transact(9, data, reply, flags);
            if(setOn == LEPTON_POWER_OFF)
                this.binder.transact(10, data, reply, flags);
            reply.readException();
            return 0;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Allocated by the first readFrame at the size of the reply, then filled in place on later
     * calls. Parcel.readByteArray throws when the incoming length differs, so the frame size must
     * stay constant. Callers get the same array each time, and its contents are overwritten by the
     * next read.
     */
    private byte[] frameBuffer;

    @Override
    public String getModelId()
    {
        // There is no model-ID transaction here, so this is always null.
        return null;
    }

    @Override
    public byte[] readFrame() throws RemoteException
    {
        int flags = 0;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            this.binder.transact(7, data, reply, flags);

            if (this.frameBuffer == null)
                this.frameBuffer = reply.createByteArray();
            else
                reply.readByteArray(this.frameBuffer);

            return this.frameBuffer;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public int getVisCamId()
    {
        // Picks camera 2 by device name and 0 otherwise. For example, model "BV9800" contains
        // "BV9", and model "Armor 9" starts with "Armor" and ends with "9", so both get 2.
        if (Build.MODEL.contains("BV9"))
            return 2;
        if (Build.MODEL.startsWith("Armor") && Build.MODEL.endsWith("9"))
            return 2;
        if (Build.MANUFACTURER.equals("alps"))
            return 2;
        return 0;
    }

    @Override
    public int i2cWrite(int register, byte[] words) throws RemoteException
    {
        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            data.writeString(Character.toString((char) register) + '\0');

            StringBuilder sb = new StringBuilder();
            // Packs byte pairs little-endian into 16-bit chars, so {0x34, 0x12} becomes 0x1234.
            // The char cast drops any sign bits from the high byte. An odd trailing byte is
            // dropped, so 5 bytes send 2 words.
            for (int i = 0; i < words.length / 2; i++)
            {
                int word = ((int)words[i*2] & 0xff);
                word |= ((int)words[i*2 + 1] << 8);
                sb.append((char)word);
            }
            data.writeString(sb.toString());

            // Sends the word count, not the byte count.
            data.writeInt(words.length / 2);

            this.binder.transact(3, data, reply, flags);

            // Returns the service's int result unchanged; this reply has no exception header to
            // read.
            return reply.readInt();
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public byte[] i2cRead(int register, int dataLength) throws RemoteException
    {
        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken(this.interfaceToken);

            data.writeString(Character.toString((char)register) + '\0');
            data.writeInt(dataLength);

            this.binder.transact(4, data, reply, flags);

            int responseLength = reply.readInt();

            // The service reports how many 16-bit words it returned; any mismatch with the request
            // gives null.
            if (responseLength != dataLength)
                return null;

            // Each reply int carries two words, little-endian. With dataLength 3, the buffer is 6
            // bytes: the int read at i=0 fills bytes 0 to 3, and the one at i=4 fills bytes 4 and
            // 5, with its upper half ignored.
            byte[] data_buf = new byte[dataLength << 1];

            for (int i = 0; i < data_buf.length; i += 4)
            {
                int received = reply.readInt();
                data_buf[i] = (byte)(received & 0xff);
                data_buf[i + 1] = (byte)((received >> 8) & 0xff);

                if (i + 2 < data_buf.length)
                {
                    data_buf[i + 2] = (byte)((received >> 16) & 0xff);
                    data_buf[i + 3] = (byte)((received >> 24) & 0xff);
                }
            }

            return data_buf;
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public void release() throws RemoteException
    {
        // Powers the camera off through transaction 10; remote failures surface as
        // RemoteException.
        if (setPower(LEPTON_POWER_OFF) != 0) {
            throw new ThermalCameraAccessException(ThermalCameraAccessException.SYSTEM_SERVICE_ERROR);
        }
    }

    @Override
    public int open(IBinder token, String packageName) throws RemoteException
    {
        // The token and package name are not sent. The camera is powered on and 0 is returned
        // whenever no exception occurs.
        setPower(LEPTON_POWER_ON);

        return 0;
    }

    @Override
    public int writeCalibrationData(byte[] rawData) throws RemoteException, IOException
    {
        // Writes the bytes to cf.zip and asks the service to load them from that path. The file is
        // deleted even if saveCalibration throws. readCalibrationData uses the same file name.
        String zipPath = getCameraFilesPath(this.context) + "cf.zip";

        Files.write(Paths.get(zipPath), rawData);

        try {
            saveCalibration(zipPath);
        } finally {
            (new File(zipPath)).delete();
        }

        return 0;
    }

    @Override
    public int getFrameStatus() throws RemoteException {

        int flags = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken(this.interfaceToken);
            // Transaction 8 returns a bare int status with no exception header.
            this.binder.transact(8, data, reply, flags);
            return reply.readInt();
        }
        finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public byte[] readCalibrationData() throws RemoteException, IOException
    {
        byte[] rawData;

        String zipPath = getCameraFilesPath(this.context) + "cf.zip";

        // The service writes the calibration file here. If this call throws, no file is deleted
        // because the try block has not started yet.
        copyCalibration(zipPath);

        try
        {
            // The file is deleted whether or not the read succeeds.
            rawData = Files.readAllBytes(Paths.get(zipPath));
        }
        finally
        {
            (new File(zipPath)).delete();
        }

        return rawData;
    }
}
