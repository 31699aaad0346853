package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of CircleMeasurement (see ShadowMeasurement).
 */
@Implements(CircleMeasurement.class)
public class ShadowCircleMeasurement extends ShadowAreaMeasurement {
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

    @Implementation
    protected int getWidthNative(int id) {
        return ThermalEngine.mark(id).w;
    }

    @Implementation
    protected void setSizeNative(int id, int width, int height) {
        setSize(id, width, height);
    }

    @Implementation
    protected double getMinTemperatureNative(int id) {
        return ThermalEngine.measure(id)[1];
    }

    @Implementation
    protected double getMaxTemperatureNative(int id) {
        return ThermalEngine.measure(id)[2];
    }

    @Implementation
    protected boolean getMinVisibleNative(int id) {
        return ThermalEngine.mark(id).minVisible;
    }

    @Implementation
    protected boolean getMaxVisibleNative(int id) {
        return ThermalEngine.mark(id).maxVisible;
    }

    @Implementation
    protected void setMinVisibleNative(boolean visible, int id) {
        ThermalEngine.mark(id).minVisible = visible;
    }

    @Implementation
    protected void setMaxVisibleNative(boolean visible, int id) {
        ThermalEngine.mark(id).maxVisible = visible;
    }

    @Implementation
    protected void updateMinMarkerNative(long imagePointer, int id) {
        setMarker("minMarker", id, 1);
    }

    @Implementation
    protected void updateMaxMarkerNative(long imagePointer, int id) {
        setMarker("maxMarker", id, 2);
    }
}
