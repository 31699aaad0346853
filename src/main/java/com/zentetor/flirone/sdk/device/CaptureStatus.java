/*
 * Two capture outcomes; isSuccess is true for SUCCESS alone, and false for any failure.
 */
package com.zentetor.flirone.sdk.device;

/**
 * The outcome of Device.capturePhoto.
 */
public enum CaptureStatus {
    SUCCESS,
    FAILED_WITH_UNKNOWN_ERROR;

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
