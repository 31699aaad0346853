package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.LineMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of LineMeasurement (see ShadowMeasurement).
 */
@Implements(LineMeasurement.class)
public class ShadowLineMeasurement extends ShadowAreaMeasurement {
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
    protected int getHeightNative(int id) {
        return ThermalEngine.mark(id).h;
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

    /**
     * Turns the line through the point: a row becomes column x, a column becomes row y.
     */
    @Implementation
    protected void flip(int id, int x, int y) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.Mark mark = ThermalEngine.mark(id);
            ThermalEngine.Picture picture = ThermalEngine.picture(mark.image);
            boolean horizontal = mark.w > 1;
            mark.x = horizontal ? x : 0;
            mark.y = horizontal ? 0 : y;
            mark.w = horizontal ? 1 : ThermalEngine.SCALE * picture.width;
            mark.h = horizontal ? ThermalEngine.SCALE * picture.height : 1;
        }
    }
}
