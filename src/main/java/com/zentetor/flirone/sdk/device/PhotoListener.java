/*
 * Single callback that pairs the capture outcome with a Uri for the photo.
 */
package com.zentetor.flirone.sdk.device;

import android.net.Uri;

/**
 * Told when a photo asked for through Device.capturePhoto has been written, or has failed.
 */
public interface PhotoListener {
    void onPhotoCaptured(CaptureStatus status, Uri uri);
}
