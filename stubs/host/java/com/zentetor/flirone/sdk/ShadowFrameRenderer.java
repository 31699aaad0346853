package com.zentetor.flirone.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libsystemimage's native methods of FrameRenderer: the live view of ThermalEngine.
 * The span, scene and isotherm temperatures are in the unit set by setMeasurementUnitNative, as
 * the IR scale shows them; the engine keeps kelvin.
 */
@Implements(FrameRenderer.class)
public class ShadowFrameRenderer {
    private static ThermalEngine.Picture live() {
        return ThermalEngine.live;
    }

    @Implementation
    protected static void setZoomFactorNative(float zoomFactor) {
        ThermalEngine.zoom = zoomFactor;
    }

    @Implementation
    protected static void setFusionModeNative(int fusionModeCode) {
        live().fusionMode = fusionModeCode;
    }

    @Implementation
    protected static int getFusionMode() {
        return live().fusionMode;
    }

    @Implementation
    protected static void setNativeMsxStrength(double newStrength) {
        live().msx = newStrength;
    }

    @Implementation
    protected static void setBlendingStrength(double blendingStrength) {
        live().blending = blendingStrength;
    }

    @Implementation
    protected static void startRecording() {
        ThermalEngine.recording = true;
    }

    @Implementation
    protected static void stopRecording() {
        ThermalEngine.recording = false;
    }

    @Implementation
    protected static void nativeSetVividIr(boolean vividIrEnabled) {
        ThermalEngine.vividIr = vividIrEnabled;
    }

    @Implementation
    protected static int getPaletteIsothermColor(int index) {
        return ThermalEngine.paletteIsothermColor(live(), index);
    }

    @Implementation
    protected static void setIsotherm(double min, double max, int colorIndex) {
        synchronized (ThermalEngine.class) {
            live().isotherm = true;
            live().isoMin = live().toKelvin(min);
            live().isoMax = live().toKelvin(max);
            live().isoColor = colorIndex;
        }
    }

    @Implementation
    protected static boolean isIsothermActive() {
        return live().isotherm;
    }

    @Implementation
    protected static void removeIsotherm() {
        live().isotherm = false;
    }

    @Implementation
    protected static ByteBuffer nativeGetSpanColors() {
        return ThermalEngine.spanColors(live());
    }

    @Implementation
    protected static double nativeGetSpanMin() {
        return live().toUnit(live().spanLow());
    }

    @Implementation
    protected static double nativeGetSpanMax() {
        return live().toUnit(live().spanHigh());
    }

    @Implementation
    protected static double nativeGetSceneMin() {
        return live().toUnit(live().sceneMin);
    }

    @Implementation
    protected static double nativeGetSceneMax() {
        return live().toUnit(live().sceneMax);
    }

    @Implementation
    protected static void nativeSetAutoAdjust(boolean enabled) {
        synchronized (ThermalEngine.class) {
            live().spanMin = live().spanLow();
            live().spanMax = live().spanHigh();
            live().autoAdjust = enabled;
        }
    }

    @Implementation
    protected static boolean nativeGetAutoAdjust() {
        return live().autoAdjust;
    }

    /**
     * A span set by hand locks it.
     */
    @Implementation
    protected static void nativeSetPaletteTemperatureSpan(double min, double max) {
        synchronized (ThermalEngine.class) {
            live().spanMin = live().toKelvin(min);
            live().spanMax = live().toKelvin(max);
            live().autoAdjust = false;
        }
    }

    /**
     * True while a pipeline is set up.
     */
    @Implementation
    protected static boolean onDrawFrameNative(int width, int height) {
        return ThermalEngine.pipelineReady;
    }

    @Implementation
    protected static void setupPipeline(int leptonMajorVersion, String model, float rotationDegrees, int vidFrameDelay, int thermalFrameDelay,
                                        boolean fusionEnabled, String calibrationFolder) {
        synchronized (ThermalEngine.class) {
            if ((Math.round(rotationDegrees - ThermalEngine.rotation) / 90) % 2 != 0) {
                ThermalEngine.rotate(live(), Math.round(rotationDegrees - ThermalEngine.rotation));
            }
            ThermalEngine.rotation = rotationDegrees;
            ThermalEngine.fusionEnabled = fusionEnabled;
            ThermalEngine.calibrationPath = calibrationFolder;
            ThermalEngine.pipelineReady = true;
        }
    }

    @Implementation
    protected static void teardownPipeline() {
        ThermalEngine.pipelineReady = false;
    }

    @Implementation
    protected static int getImageHeight() {
        return ThermalEngine.SCALE * live().height;
    }

    @Implementation
    protected static int getImageWidth() {
        return ThermalEngine.SCALE * live().width;
    }

    @Implementation
    protected static void setPalette(String paletteFile) {
        ThermalEngine.setPalette(live(), paletteFile);
    }

    @Implementation
    protected static void setEmissivity(double emissivity) {
        live().emissivity = emissivity;
    }

    @Implementation
    protected static void setMeasurementUnitNative(int tempUnit) {
        live().unit = tempUnit;
    }
}
