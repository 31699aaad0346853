/*
 * Callback that is handed each new TuningState as the sensor's correction state changes.
 */
package com.zentetor.flirone.sdk.device;

public interface TuningStateListener {
    void onTuningStateChanged(TuningState tuningState);
}
