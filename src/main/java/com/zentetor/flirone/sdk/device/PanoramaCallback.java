/*
 * Callback interface for building a panorama that reports progress, status changes and the
 * finished Bitmap.
 */
package com.zentetor.flirone.sdk.device;

import android.graphics.Bitmap;

public interface PanoramaCallback {
    public enum PanoramaStatus {
        PANORAMA_STATUS_NO_ERROR (0),
        PANORAMA_STATUS_ERROR (-1),
        PANORAMA_STATUS_INTERNAL (-2),
        PANORAMA_STATUS_NEED_MORE_IMAGES (-3),
        PANORAMA_STATUS_CORRUPT_IMAGE (-4),
        PANORAMA_STATUS_UNSUPPORTED_IMAGE (-5),
        PANORAMA_STATUS_NOT_SUPPORTED (-6),
        PANORAMA_STATUS_NEED_MORE_FEATURES (-7)
        ;

        /**
         * Integer code for each status: 0 means no error, and each other state has its own
         * negative value from -1 to -7.
         */
        private final int mCode;
        PanoramaStatus(int code) {
            mCode = code;
        }
        public int getCode() {
            return mCode;
        }
    }
    void onProgressUpdate(float progress);
    void onPanoramaStatusUpdated(PanoramaStatus status);
    void onPanoramaCompleted(Bitmap bitmap);
}
