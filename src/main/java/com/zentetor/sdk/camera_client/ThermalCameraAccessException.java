/*
 * Unchecked exception that carries an integer reason code taken from the constants below; each
 * constructor derives the message from that code, with or without a cause.
 */
package com.zentetor.sdk.camera_client;

public class ThermalCameraAccessException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public static final int UNKNOWN_ERROR = 0;
  public static final int SYSTEM_SERVICE_ERROR = 1;
  public static final int DEVICE_IN_USE = 2;
  public static final int DEVICE_ERROR = 3;

  private final int reason;
  public ThermalCameraAccessException(int reason) {
    super(getDefaultMessage(reason));
    this.reason = reason;
  }

  public ThermalCameraAccessException(int reason, Throwable cause) {
    super(getDefaultMessage(reason), cause);
    this.reason = reason;
  }

  /**
   * Maps a reason to its fixed text; a code outside 0 to 3 matches no case and yields null, so the
   * exception then has no message.
   */
  private static String getDefaultMessage(int reason) {
    switch (reason) {
      case UNKNOWN_ERROR:
        return "Unknown error";
      case SYSTEM_SERVICE_ERROR:
        return "Error communicating with the system service";
      case DEVICE_IN_USE:
        return "The device is currently in use";
      case DEVICE_ERROR:
        return "The device is currently in error state";
    }
    return null;
  }

  public final int getReason() {
    return reason;
  }

}
