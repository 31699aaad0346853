/*
 * Callback that receives a Measurement each time one is reported as changed.
 */
package com.zentetor.flirone.sdk.measurements;

public interface OnMeasurementChangeListener {
    void onMeasurementChanged(Measurement measurement);
}
