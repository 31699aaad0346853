/*
 * Receives word of the camera connecting and disconnecting, and of each frame's meter, charging
 * and correction telemetry.
 */
package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Device;

/**
 * Registered through MyFlirConnection.registerDeviceCallback to follow the thermal camera.
 */
public interface DeviceCallback {
    void onDeviceConnected(Device device);

    void onDeviceDisconnected();

    void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection);
}
