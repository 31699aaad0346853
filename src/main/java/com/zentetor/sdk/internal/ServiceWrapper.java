/*
 * Adapts any ILeptonCameraServiceInternal to the public LeptonCameraService and I2CInterface. The
 * constructor opens the camera at once and turns the service's result code into an exception. So a
 * wrapper exists only after a successful open, and construction fails instead. Later calls catch
 * remote failures, log them, and return a fallback instead of throwing: null, -1 or an empty array
 * depending on the method. getI2C returns the wrapper itself, so the I2C calls share the same
 * opened service.
 */
package com.zentetor.sdk.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.ThermalCameraAccessException;
import com.zentetor.sdk.lepton_i2c.I2CInterface;

import java.io.IOException;

public class ServiceWrapper implements LeptonCameraService, I2CInterface
{
    private final static String TAG = "LeptonServiceWrapper";

    /**
     * These are the int codes from the service's getFrameStatus; any other value maps to
     * FrameStatus.Error.
     */
    private static final int FRAME_STATUS_READY = 1;
    private static final int FRAME_STATUS_NOT_READY = 0;

    final ILeptonCameraServiceInternal service;

    /**
     * A fresh Binder per wrapper, passed to open as this client's identity token.
     */
    private final IBinder clientToken = new Binder();

    public ServiceWrapper(ILeptonCameraServiceInternal service)
    {
        this.service = service;

        // Opening here means a failed open makes the constructor throw. The package name passed is
        // fixed.
        tryOpen("MyFLIR");
    }

    private void tryOpen(String packageName)
    {
        // Escapes double quotes so the logged name stays inside its quotes.
        Log.v(TAG, "tryOpen(\"" + packageName.replace("\"", "\\\"") + "\")");

        int result;

        try
        {
            result = this.service.open(this.clientToken, packageName);
        }
        catch (RemoteException e)
        {
            Log.wtf(TAG, "RemoteException", e);

            throw new ThermalCameraAccessException(ThermalCameraAccessException.SYSTEM_SERVICE_ERROR, e);
        }

        // Maps result codes to outcomes. For example, 2 gives DEVICE_IN_USE, while 3 and any code
        // not listed give UNKNOWN_ERROR.
        switch (result)
        {
            case 0: // all ok
            {
                return;
            }
            case 1:
            {
                throw new SecurityException("Failed to open thermal camera: missing permission");
            }
            case 2:
            {
                throw new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_IN_USE);
            }
            case 4:
            {
                throw new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_ERROR);
            }
            default:
                throw new ThermalCameraAccessException(ThermalCameraAccessException.UNKNOWN_ERROR);
        }
    }

    @Override
    public FrameStatus getFrameStatus()
    {
        int result;

        try
        {
            result = this.service.getFrameStatus();
        }
        catch (RemoteException e)
        {
            Log.wtf(TAG, "Error getting frame status", e);

            // A remote failure returns null, which is distinct from Error for an unexpected status
            // code.
            return null;
        }

        if (result == FRAME_STATUS_READY) return FrameStatus.Ready;
        if (result == FRAME_STATUS_NOT_READY) return FrameStatus.NotReady;

        return FrameStatus.Error;
    }

    @Override
    public I2CInterface getI2C() { return this; }

    @Override
    public int getVisCamId()
    {
        Log.v(TAG, "getVisCamId()");

        try
        {
            return this.service.getVisCamId();
        }
        catch (NoSuchMethodError | RemoteException e)
        {
            Log.w(TAG, "Error getting the visual camera ID", e);

            return -1;
        }
    }

    @Override
    public byte[] i2cRead(short register, short length)
    {
        Log.v(TAG, "i2cRead(" + register + ", " + length + ")");

        try
        {
            // The short register and length are widened to int for the internal interface.
            return this.service.i2cRead(register, length);
        }
        catch (RemoteException e)
        {
            Log.wtf(TAG, "Error reading from I2C", e);

            return null;
        }
    }

    @Override
    public int i2cWrite(short register, byte[] buffer)
    {
        Log.v(TAG, "i2cWrite(" + register + ", <BUF>)");

        try
        {
            return this.service.i2cWrite(register, buffer);
        }
        catch (RemoteException e)
        {
            Log.wtf(TAG, "Error writing to I2C", e);

            return -1;
        }
    }

    @Override
    public byte[] readCalibrationData()
    {
        Log.v(TAG, "readCalibrationData()");

        try
        {
            return this.service.readCalibrationData();
        }
        catch (RemoteException | IOException e)
        {
            Log.wtf(TAG, "Error reading calibration data", e);

            // Failure returns an empty array rather than null, so callers detect it by length 0.
            return new byte[0];
        }
    }

    @Override
    public byte[] readFrame()
    {
        try
        {
            // With ServiceV1 behind it, this can be the shared frame buffer, which the next call
            // overwrites.
            return this.service.readFrame();
        }
        catch (RemoteException e)
        {
            Log.wtf(TAG, "Error reading frame", e);

            return new byte[0];
        }
    }

    @Override
    public void release()
    {
        Log.v(TAG, "release()");

        try
        {
            this.service.release();
        }
        catch (RemoteException e)
        {
            // Remote errors on release are logged and swallowed.
            Log.wtf(TAG, "Error releasing", e);
        }
    }

    @Override
    public int writeCalibrationData(byte[] buffer)
    {
        Log.v(TAG, "writeCalibrationData(<BUF>)");

        try
        {
            return this.service.writeCalibrationData(buffer);
        }
        catch (RemoteException | IOException e)
        {
            Log.wtf(TAG, "Error writing calibration data", e);

            // -1 signals a remote or file failure; otherwise the service's result is returned.
            return -1;
        }
    }
}
