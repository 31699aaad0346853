package com.zentetor.flirone.sdk.device;

/**
 * Passed to Device.setGainMode to learn the resulting gain mode.
 */
public interface GainModeCallback {


    /**
     *
     * Called when the gain mode has changed.
     *
     * @param isHighGain  whether high gain mode is active
     */
    void onGainModeChanged(boolean isHighGain);
}
