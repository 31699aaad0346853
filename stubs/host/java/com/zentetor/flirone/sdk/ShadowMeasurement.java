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
 * Stand-in for libsystemimage's native methods of Measurement. Each measurement is a
 * ThermalEngine Mark on the picture of its image pointer (0 the live view); temperatures are
 * computed from that picture's data, in its unit. Robolectric takes a native method only from the
 * shadow of the class declaring it, so the subclasses' shadows declare theirs and share the
 * helpers here.
 */
@Implements(Measurement.class)
public class ShadowMeasurement {
    @RealObject
    Measurement measurement;

    @Implementation
    protected long getImageNativePointer(FlirImage flirImage) {
        return ReflectionHelpers.getField(flirImage, "nativePointer");
    }

    int create() {
        int type = measurement instanceof LineMeasurement ? ThermalEngine.LINE
                : measurement instanceof CircleMeasurement ? ThermalEngine.CIRCLE
                : measurement instanceof RectMeasurement ? ThermalEngine.RECT : ThermalEngine.SPOT;
        long image = ReflectionHelpers.getField(measurement, "mImagePointer");
        return ThermalEngine.createMark(type, image);
    }

    static void setPosition(int id, int x, int y) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.mark(id).x = x;
            ThermalEngine.mark(id).y = y;
        }
    }
}
