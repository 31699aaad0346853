package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libsystemimage's native methods of AreaMeasurement (see ShadowMeasurement).
 */
@Implements(AreaMeasurement.class)
public class ShadowAreaMeasurement extends ShadowMeasurement {
    @Implementation
    protected int getMaxX(long imagePointer) {
        ThermalEngine.Picture picture = ThermalEngine.picture(imagePointer);
        return picture == null ? 0 : ThermalEngine.SCALE * picture.width;
    }

    @Implementation
    protected int getMaxY(long imagePointer) {
        ThermalEngine.Picture picture = ThermalEngine.picture(imagePointer);
        return picture == null ? 0 : ThermalEngine.SCALE * picture.height;
    }

    static void setSize(int id, int width, int height) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.mark(id).w = width;
            ThermalEngine.mark(id).h = height;
        }
    }

    /**
     * Sets the marker's private fields from {average, min, max, min x, min y, max x, max y}.
     */
    void setMarker(String name, int id, int index) {
        double[] values = ThermalEngine.measure(id);
        Object marker = ReflectionHelpers.getField(measurement, name);
        ReflectionHelpers.setField(marker, "temperature", values[index]);
        ReflectionHelpers.setField(marker, "x", (int) values[2 * index + 1]);
        ReflectionHelpers.setField(marker, "y", (int) values[2 * index + 2]);
    }
}
