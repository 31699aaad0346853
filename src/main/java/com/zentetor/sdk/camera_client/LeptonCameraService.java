/*
 * Exposes frame status and raw frame reads, calibration bytes, the I2C interface and a visible
 * camera id, with release ending use.
 */
package com.zentetor.sdk.camera_client;

import com.zentetor.sdk.lepton_i2c.I2CInterface;

public interface LeptonCameraService {
  enum FrameStatus {Error, NotReady, Ready}

  // Get the I2C interface
  I2CInterface getI2C();

  FrameStatus getFrameStatus();

  byte[] readFrame();

  byte[] readCalibrationData();

  int writeCalibrationData(byte[] data);

  void release();

  int getVisCamId();
}
