package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libsystemimage's native methods of the measurements: each is a ThermalEngine Mark
 * on the picture of its image pointer (0 the live view); temperatures are computed from that
 * picture's data, in kelvin. The subclasses' shadows share these methods.
 */
@Implements(Measurement.class)
public class ShadowMeasurement {
    @RealObject
    Measurement measurement;

    @Implementation
    protected long getImageNativePointer(FlirImage flirImage) {
        return ReflectionHelpers.getField(flirImage, "nativePointer");
    }

    @Implementation
    protected int createNative() {
        int type = measurement instanceof LineMeasurement ? ThermalEngine.LINE
                : measurement instanceof CircleMeasurement ? ThermalEngine.CIRCLE
                : measurement instanceof RectMeasurement ? ThermalEngine.RECT : ThermalEngine.SPOT;
        long image = ReflectionHelpers.getField(measurement, "mImagePointer");
        return ThermalEngine.createMark(type, image);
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
        synchronized (ThermalEngine.class) {
            ThermalEngine.mark(id).x = x;
            ThermalEngine.mark(id).y = y;
        }
    }

    @Implementation
    protected void removeNative(int id) {
        ThermalEngine.mark(id).removed = true;
    }
}
