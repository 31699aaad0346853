package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.measurements.LineMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of LineMeasurement (see ShadowMeasurement).
 */
@Implements(LineMeasurement.class)
public class ShadowLineMeasurement extends ShadowAreaMeasurement {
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
            mark.w = horizontal ? 1 : picture.width;
            mark.h = horizontal ? picture.height : 1;
        }
    }
}
