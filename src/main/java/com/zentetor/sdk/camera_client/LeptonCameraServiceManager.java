/*
 * Picks a Lepton camera service by trying the v3, v2 and v1 connectors in that order, takes the
 * first non-null result, and wraps it behind the public LeptonCameraService interface.
 */
package com.zentetor.sdk.camera_client;

import android.content.Context;
import android.util.Log;

import com.zentetor.sdk.internal.ILeptonCameraServiceInternal;
import com.zentetor.sdk.internal.ServiceV1;
import com.zentetor.sdk.internal.ServiceV2;
import com.zentetor.sdk.internal.ServiceV3;
import com.zentetor.sdk.internal.ServiceWrapper;

public final class LeptonCameraServiceManager {
  public static LeptonCameraService getService(Context context) throws ServiceNotFoundException {
    Log.d(LeptonCameraServiceManager.class.getName(), "getService");
    ILeptonCameraServiceInternal service;
    // Try to connect to service v3
    service = ServiceV3.tryGetService(context);
    if (service == null) {
      // Try to connect to service v2
      service = ServiceV2.tryGetService(context);
      if (service == null) {
        // Try to connect to service v1
        service = ServiceV1.tryGetService(context);
        // Only when all three connectors return null does the caller get a checked
        // ServiceNotFoundException, so getService never returns null.
        if (service == null) {
          throw new ServiceNotFoundException("Error loading service");
        }
      }
    }
    return new ServiceWrapper(service);
  }
}
