/*
 * Builds paths under the app's private files directory by joining strings, not File objects.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;

/**
 * Where the camera's files live: the calibration data and the palette copies.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * The app's files directory with a trailing separator; calibration zip entries and palette
     * file names are appended to it.
     */
    public static String getCameraFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * The unpacked calibration, holding system/calib.rsc.
     */
    public static String getCameraFilesDirectory(Context context) {
        // No trailing separator here, unlike getCameraFilesPath, so the result ends in
        // "CameraFiles".
        return getCameraFilesPath(context) + "CameraFiles";
    }
}
