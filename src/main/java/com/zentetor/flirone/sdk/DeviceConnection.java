package com.zentetor.flirone.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.Device;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the connected device. MyFlirConnection hands it to native startMonarch, which calls back
 * onTelemetryReceived and reads the camera files path given to connectMonarch.
 */
final class DeviceConnection {
    private final Context mContext;
    private volatile FlirOneDeviceImpl mDevice;
    /**
     * The unpacked calibration, read by native code.
     */
    volatile String mCameraFilesPath;
    /**
     * The callbacks touch views and start animations: they are told on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The latest telemetry not told yet; only it waits for the main thread. */
    private final AtomicReference<Runnable> mPendingTelemetry = new AtomicReference<>();

    DeviceConnection(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the device on first use and tells the registered callbacks about it.
     */
    void connectMonarch(String cameraFilesPath) {
        FlirOneDeviceImpl device;
        synchronized (this) {
            mCameraFilesPath = cameraFilesPath;
            if (mDevice == null) {
                mDevice = new FlirOneDeviceImpl(mContext);
            }
            device = mDevice;
        }
        mMainHandler.post(() -> MyFlirConnection.deviceDidConnect(device));
    }

    /**
     * Releases and drops the device, so the next connect creates a new one.
     *
     * @param notify whether the registered callbacks are told
     */
    void disconnect(boolean notify) {
        FlirOneDeviceImpl device;
        synchronized (this) {
            device = mDevice;
            mDevice = null;
        }
        if (device != null) {
            device.release();
        }
        if (notify) {
            mMainHandler.post(MyFlirConnection::deviceDidDisconnect);
        }
    }

    synchronized Device getDevice() {
        return mDevice;
    }

    /**
     * Called by native code with each frame's telemetry.
     */
    void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
        FlirOneDeviceImpl device = mDevice;
        if (device != null) {
            device.telemetryReceived(meterValue, batteryCharging, needsBackgroundCorrection);
        }
        Runnable telemetry = () -> MyFlirConnection.onTelemetryReceived(meterValue, batteryCharging, needsBackgroundCorrection);
        if (mPendingTelemetry.getAndSet(telemetry) == null) {
            mMainHandler.post(() -> mPendingTelemetry.getAndSet(null).run());
        }
    }
}
