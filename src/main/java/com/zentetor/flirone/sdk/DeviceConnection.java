/*
 * Holds at most one FlirOneDeviceImpl, created on the main thread at connect and released at
 * disconnect. Every change to mDevice goes through this object's monitor. The field is also
 * volatile, so telemetry from any thread can read it without locking. Connection and telemetry
 * notices are posted to the main looper, so MyFlirConnection handles them in order there.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.Device;

/**
 * Owns the connected device. MyFlirConnection hands it to native startMonarch, which calls back
 * onTelemetryReceived and reads the camera files path given to connectMonarch. The callbacks hear
 * of the device and its telemetry on the main thread, as the views they update need.
 */
final class DeviceConnection {
    private final Context mContext;
    /**
     * Notices posted here run on the main thread after the posting call returns.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile FlirOneDeviceImpl mDevice;
    /**
     * The unpacked calibration, read by native code.
     */
    volatile String mCameraFilesPath;

    DeviceConnection(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the device on first use and tells the registered callbacks about it, both on the
     * main thread, so that a callback registering meanwhile hears of the device once.
     */
    void connectMonarch(String cameraFilesPath) {
        // Stored before the post, so the path is set even while the posted work is still waiting
        // to run.
        mCameraFilesPath = cameraFilesPath;
        mMainHandler.post(() -> {
            FlirOneDeviceImpl device;
            // Inside the lambda, this is the DeviceConnection, so the lock is the same monitor
            // that disconnect and getDevice use; a repeated connect reuses the existing device.
            synchronized (this) {
                if (mDevice == null) {
                    mDevice = new FlirOneDeviceImpl(mContext);
                }
                device = mDevice;
            }
            // Notified outside the lock, so callback code never runs while the monitor is held.
            MyFlirConnection.deviceDidConnect(device);
        });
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
            // Swapped under the lock and released outside it: only one caller gets the non-null
            // device, so it is released once.
            mDevice = null;
        }
        if (device != null) {
            device.release();
        }
        if (notify) {
            // The notice is posted even when no device was held.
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
        // Read once into a local, so a concurrent disconnect cannot null the field between the
        // check and the call.
        FlirOneDeviceImpl device = mDevice;
        if (device != null) {
            device.telemetryReceived(meterValue, batteryCharging, needsBackgroundCorrection);
        }
        // MyFlirConnection is told on every frame, whether or not a device object exists.
        mMainHandler.post(() -> MyFlirConnection.onTelemetryReceived(meterValue, batteryCharging, needsBackgroundCorrection));
    }
}
