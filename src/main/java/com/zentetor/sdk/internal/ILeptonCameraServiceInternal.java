/*
 * A version-neutral view of the camera service, used by ServiceWrapper. It mirrors
 * ILeptonCameraService's calls, but the calibration read and write may also throw IOException, so
 * an implementation can report I/O failures besides remote ones. The status codes documented below
 * are what callers test results against.
 */
package com.zentetor.sdk.internal;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * One version of the phone's thermal camera service, as ServiceWrapper uses it.
 */
public interface ILeptonCameraServiceInternal
{
    /**
     * 0 opened, 1 missing permission, 2 in use, 4 device error; other values are unknown errors.
     */
    int open(IBinder token, String packageName) throws RemoteException;

    /**
     * 1 when a frame is ready, 0 when not yet; other values are errors.
     */
    int getFrameStatus() throws RemoteException;

    String getModelId() throws RemoteException;

    int getVisCamId() throws RemoteException;

    /**
     * Reads length 16-bit words from the sensor's registers, starting at register.
     */
    byte[] i2cRead(int register, int length) throws RemoteException;

    int i2cWrite(int register, byte[] buffer) throws RemoteException;

    byte[] readFrame() throws RemoteException;

    byte[] readCalibrationData() throws RemoteException, IOException;

    int writeCalibrationData(byte[] buffer) throws RemoteException, IOException;

    void release() throws RemoteException;
}
