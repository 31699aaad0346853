/*
 * Five correction states: unknown, suggested, required, running, and corrected with the shutter
 * open.
 */
package com.zentetor.flirone.sdk.device;

/**
 * Whether the sensor needs a flat field correction (FFC), is running one, or has been corrected.
 */
public enum TuningState {
    TUNING_UNKNOWN,
    TUNING_SUGGESTED,
    TUNING_REQUIRED,
    TUNING_IN_PROGRESS,
    TUNED_WITH_OPENED_SHUTTER
}
