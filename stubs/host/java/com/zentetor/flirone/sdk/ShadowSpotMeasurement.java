package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of SpotMeasurement (see ShadowMeasurement).
 */
@Implements(SpotMeasurement.class)
public class ShadowSpotMeasurement extends ShadowMeasurement {
    @Implementation
    protected int createNative() {
        return create();
    }

    @Implementation
    protected String getLabelNative(int id) {
        return ThermalEngine.mark(id).label;
    }

    @Implementation
    protected void setLabelNative(String label, int id) {
        ThermalEngine.mark(id).label = label;
    }

    @Implementation
    protected double getTemperatureNative(int id) {
        return ThermalEngine.measure(id)[0];
    }

    @Implementation
    protected int getXPosNative(int id) {
        return ThermalEngine.mark(id).x;
    }

    @Implementation
    protected int getYPosNative(int id) {
        return ThermalEngine.mark(id).y;
    }

    @Implementation
    protected void setPositionNative(int id, int x, int y) {
        setPosition(id, x, y);
    }

    @Implementation
    protected void removeNative(int id) {
        ThermalEngine.mark(id).removed = true;
    }
}
