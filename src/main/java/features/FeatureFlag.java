/*
 * Lists the app's optional features and reports every one of them as both available and enabled.
 */
package features;

import java.util.EnumSet;

/**
 * The app's optional features. Screens show a feature's controls only while it is enabled.
 */
public enum FeatureFlag {
    BlendingFusion,
    CircleMeasurement,
    FullScreenMeasurement,
    HotColdFlags,
    ImageAnnotation,
    Isotherm,
    LineMeasurement,
    LowGain,
    MovableRectangleMeasurements,
    MovableSpotMeasurements,
    Msx,
    MsxStrength,
    ReportGeneration,
    ResizeableRectangleMeasurements,
    VividIr,
    Zoom;

    /**
     * The features this app offers, which decide the settings' defaults: all of them.
     */
    public static EnumSet<FeatureFlag> getAvailable() {
        // EnumSet.allOf builds a new set holding every constant, iterated in declaration order.
        return EnumSet.allOf(FeatureFlag.class);
    }

    /**
     * The features turned on: every available one. Each call returns a new set.
     */
    public static EnumSet<FeatureFlag> getEnabledFlags() {
        // Enabled therefore always equals available; no stored state is consulted.
        return getAvailable();
    }
}
