package com.zentetor.sdk.camera_client;

/**
 * Exception used to signal that no Lepton Camera service could be loaded.
 */
public final class ServiceNotFoundException extends Exception {
  /**
   * Checked, so callers of getService must handle a missing service.
   */
  public ServiceNotFoundException(String message) {
    super(message);
  }
}
