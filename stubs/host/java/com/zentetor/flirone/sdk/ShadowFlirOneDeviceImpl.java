package com.zentetor.flirone.sdk;

import android.media.Image;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libsystemimage's native methods of FlirOneDeviceImpl (see ThermalEngine): sensor
 * commands go to the camera over I2C; temperatures are in kelvin.
 */
@Implements(FlirOneDeviceImpl.class)
public class ShadowFlirOneDeviceImpl {
    @RealObject
    private FlirOneDeviceImpl device;

    @Implementation
    protected double getRangeMin() {
        return ThermalEngine.rangeMin();
    }

    @Implementation
    protected double getRangeMax() {
        return ThermalEngine.rangeMax();
    }

    @Implementation
    protected void nativeReceivedVisualFrame(Image image, long timestamp) {
        ThermalEngine.receivedVisualFrame(image);
    }

    @Implementation
    protected double nativeGetMaxTemperature() {
        return ThermalEngine.live.sceneMax;
    }

    @Implementation
    protected double nativeGetMinTemperature() {
        return ThermalEngine.live.sceneMin;
    }

    @Implementation
    protected double nativeGetSpanMinTemperature() {
        return ThermalEngine.live.spanLow();
    }

    @Implementation
    protected double nativeGetSpanMaxTemperature() {
        return ThermalEngine.live.spanHigh();
    }

    @Implementation
    protected DeviceInfo getDeviceInfoNative() {
        Object[] values = ThermalEngine.deviceInfo();
        Class<?>[] types = new Class<?>[values.length];
        java.util.Arrays.fill(types, String.class);
        return ReflectionHelpers.callConstructor(DeviceInfo.class, ReflectionHelpers.ClassParameter.fromComponentLists(types, values));
    }

    @Implementation
    protected void nativeForceFFC() {
        device.onCalibrationPerformed(ThermalEngine.runFfc());
    }

    @Implementation
    protected void setAutoShutter(boolean toggle) {
        ThermalEngine.setAutoShutter(toggle);
    }

    @Implementation
    protected void setFocus(float focus) {
        ThermalEngine.focus = focus;
    }

    /**
     * Takes the alignment again from the calibration files.
     */
    @Implementation
    protected void cancelAutoAlignment() {
        ThermalEngine.reloadAlignment();
    }

    @Implementation
    protected Device.AlignmentParameters getAlignmentParametersNative(double targetDistance) {
        return ThermalEngine.alignmentAt(targetDistance);
    }

    @Implementation
    protected String saveCurrentAlignmentNative(String templateFile) {
        return ThermalEngine.saveAlignment(templateFile);
    }

    @Implementation
    protected boolean setAlignmentParameters(double rotation, double translationX, double translationY, double scale, double targetDistance) {
        ThermalEngine.setAlignment(rotation, translationX, translationY, scale, targetDistance);
        return true;
    }

    /**
     * The device hears of the sensor's gain mode as soon as the command is done: the new one, or
     * the old one when the sensor did not take it.
     */
    @Implementation
    protected void nativeSetGainMode(boolean highGain) {
        ThermalEngine.setGainMode(highGain);
        device.onGainModeChanged(ThermalEngine.highGain);
    }

    @Implementation
    protected boolean capturePhoto(String filename, String deviceName, double latitude, double longitude, int orientation) {
        return ThermalEngine.capture(filename, deviceName, latitude, longitude);
    }
}
