/*
 * Gets a LeptonCameraManager from Context.getSystemService under "flir.lepton_camera_service" and
 * forwards every call straight to it. None of the methods declares RemoteException, so failures
 * from the manager reach the caller as whatever unchecked exception it throws.
 */
package com.zentetor.sdk.internal;

import android.content.Context;
import android.os.IBinder;

public final class ServiceV3 implements ILeptonCameraServiceInternal
{
    private static final String TAG = "LeptonServiceV3";

    private final LeptonCameraManager mManager;

    private final int LEPTON_POWER_OFF = 0;
    private final int LEPTON_POWER_ON = 1;

    public ServiceV3(LeptonCameraManager manager)
    {
        mManager = manager;
    }

    public static ILeptonCameraServiceInternal tryGetService(Context context)
    {
        // getSystemService returns null when nothing is registered under this name, and then so
        // does this method. A registered object of another type makes the cast throw
        // ClassCastException.
        LeptonCameraManager manager = (LeptonCameraManager)context.getSystemService("flir.lepton_camera_service");

        if (manager != null)
            return new ServiceV3(manager);

        return null;
    }

    @Override
    public int getFrameStatus()
    {
        return this.mManager.getFrameStatus();
    }

    @Override
    public String getModelId() { return mManager.getModelId(); };

    @Override
    public int getVisCamId() { return mManager.getVisCamId(); }

    @Override
    public byte[] i2cRead(int registerAddress, int length) { return mManager.i2cRead(registerAddress, length); }

    @Override
    public int i2cWrite(int registerAddress, byte[] buffer) {  return mManager.i2cWrite(registerAddress, buffer); }

    @Override
    public int open( IBinder token, String packageName) {
        return this.mManager.open(token, packageName);
    }

    @Override
    public byte[] readCalibrationData()
    {
        return mManager.readCalibrationData();
    }

    @Override
    public byte[] readFrame()
    {
        return mManager.readFrame();
    }

    @Override
    public void release()
    {
        mManager.release();
    }

    @Override
    public int writeCalibrationData(byte[] buffer)
    {
        return mManager.writeCalibrationData(buffer);
    }
}
