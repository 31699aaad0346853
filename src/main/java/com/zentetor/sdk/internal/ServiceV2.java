/*
 * Wraps a typed ILeptonCameraService proxy for the binder registered as
 * "flir.lepton_camera_service". The lookup uses reflection on ServiceManager, preferring
 * getServiceOrThrow over getService. After that, each method forwards straight to the proxy, and
 * RemoteException reaches the caller unchanged.
 */
package com.zentetor.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

public class ServiceV2 implements ILeptonCameraServiceInternal
{
    private final ILeptonCameraService service;

    /**
     * Instances come only from tryGetService, which guarantees a non-null service.
     */
    private ServiceV2(ILeptonCameraService service)
    {
        this.service = service;
    }

    @SuppressLint("PrivateApi")
    public static ILeptonCameraServiceInternal tryGetService(Context context)
    {
        ILeptonCameraService service = null;

        try
        {
            Method getServiceMethod = null;

            try { getServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getServiceOrThrow", String.class); }
            catch (NoSuchMethodException e) { getServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getService", String.class); }

            IBinder binder = null;

            try {
                // Any exception from the reflective call ends the lookup with null, including one
                // thrown by the looked-up method itself.
                binder = (IBinder)getServiceMethod.invoke(null, "flir.lepton_camera_service");
            } catch (Exception e) {
                return null;
            }

            if (binder != null)
            {
                // Stub.asInterface turns the raw binder into the generated AIDL proxy.
                service = ILeptonCameraService.Stub.asInterface(binder);
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException e)
        {
            // A missing ServiceManager class or lookup method is logged and leaves service null,
            // so null is returned.
            e.printStackTrace();
        }

        if (service != null)
            return new ServiceV2(service);

        return null;
    }

    @Override
    public int getFrameStatus() throws RemoteException {
        return service.getFrameStatus();
    }

    @Override
    public String getModelId() throws RemoteException { return service.getModelId(); }

    @Override
    public int getVisCamId() throws RemoteException { return service.getVisCamId(); }

    @Override
    public byte[] i2cRead(int register, int length) throws RemoteException { return service.i2cRead(register, length); }
    @Override
    public int i2cWrite(int register, byte[] buffer) throws RemoteException {return service.i2cWrite(register, buffer); }
    @Override
    public int open(IBinder token, String packageName) throws RemoteException { return service.open(token, packageName); }
    /**
     * The service returns the bytes directly, so no temporary file or IOException is involved,
     * unlike the file-based path.
     */
    @Override
    public byte[] readCalibrationData() throws RemoteException { return service.readCalibrationData(); }
    @Override
    public byte[] readFrame() throws RemoteException { return service.readFrame(); }
    @Override
    public void release() throws RemoteException { service.release(); }
    @Override
    public int writeCalibrationData(byte[] buffer) throws RemoteException { return service.writeCalibrationData(buffer); }
}
