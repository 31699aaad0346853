package com.zentetor.flirone.sdk;

import com.zentetor.sdk.camera_client.LeptonCameraService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of MyFlirConnection (see ThermalEngine).
 */
@Implements(MyFlirConnection.class)
public class ShadowMyFlirConnection {
    @Implementation
    protected static void refreshCalibrationData(String path) {
        ThermalEngine.calibrationPath = path;
        ThermalEngine.reloadAlignment();
    }

    @Implementation
    protected static void startMonarch(DeviceConnection deviceConnection, LeptonCameraService leptonService, int maj, String model) {
        ThermalEngine.startMonarch(deviceConnection, leptonService, maj, model);
    }

    @Implementation
    protected static void stopStreaming() {
        ThermalEngine.stopStreaming();
    }

    @Implementation
    protected static void startStreaming() {
        ThermalEngine.startStreaming();
    }
}
