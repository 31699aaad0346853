package com.zentetor.sdk.camera_client;

import android.content.Context;

public class FlirFeatures {
  public static final String FEATURE_THERMAL_CAMERA = "vendor.flir.thermal_camera";

  /**
   * Static helpers only; not meant to be instantiated.
   */
  private FlirFeatures() {
  }

  /**
   * Check if the device has a thermal camera.
   *
   * @param context the context used to query the package manager
   * @return true if the device has a thermal camera.
   */
  public static boolean hasThermalCamera(Context context) {
    // True only if the system declares this feature string.
    return context.getPackageManager().hasSystemFeature(FEATURE_THERMAL_CAMERA);
  }
}
