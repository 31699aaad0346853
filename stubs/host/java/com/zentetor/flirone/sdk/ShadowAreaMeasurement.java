package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libsystemimage's native methods of the area measurements (see ShadowMeasurement).
 */
@Implements(AreaMeasurement.class)
public class ShadowAreaMeasurement extends ShadowMeasurement {
    @Implementation
    protected int getMaxX(long imagePointer) {
        ThermalEngine.Picture picture = ThermalEngine.picture(imagePointer);
        return picture == null ? 0 : picture.width;
    }

    @Implementation
    protected int getMaxY(long imagePointer) {
        ThermalEngine.Picture picture = ThermalEngine.picture(imagePointer);
        return picture == null ? 0 : picture.height;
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
    protected void setSizeNative(int id, int width, int height) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.mark(id).w = width;
            ThermalEngine.mark(id).h = height;
        }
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
        setMarker("minMarker", ThermalEngine.measure(id), 1);
    }

    @Implementation
    protected void updateMaxMarkerNative(long imagePointer, int id) {
        setMarker("maxMarker", ThermalEngine.measure(id), 2);
    }

    private void setMarker(String name, double[] values, int index) {
        Object marker = ReflectionHelpers.getField(measurement, name);
        ReflectionHelpers.setField(marker, "temperature", values[index]);
        ReflectionHelpers.setField(marker, "x", (int) values[2 * index + 1]);
        ReflectionHelpers.setField(marker, "y", (int) values[2 * index + 2]);
    }
}
