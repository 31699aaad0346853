/*
 * Callback that is told the torch's new state as one on/off flag.
 */
package com.zentetor.flirone.sdk.device;

public interface TorchStateListener {
    void onTorchStateChanged(boolean on);
}
