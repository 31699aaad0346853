/*
 * Callback that receives a calibration's result as one success flag.
 */
package com.zentetor.flirone.sdk.device;

/**
 * Told once when a calibration asked for through Device.forceCalibrate has run.
 */
public interface CalibrationCallback {
    void onCalibrationPerformed(boolean success);
}
