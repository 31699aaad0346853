package com.zentetor.sdk.internal;

import android.app.ThermalCameraServiceFetcher;
import android.app.SystemServiceRegistry;

import com.zentetor.flirone.sdk.ThermalEngine;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the phone's system side under Robolectric: registers a new thermal camera
 * (LeptonCameraManager) as the system service "flir.lepton_camera_service", which every
 * Context's getSystemService then returns, and starts the imaging engine afresh, as when the
 * phone boots. The start class and the tests call it first.
 */
public final class ThermalCameraServiceInstaller
{
    public static final String SERVICE_NAME = "flir.lepton_camera_service";

    private ThermalCameraServiceInstaller()
    {
    }

    public static LeptonCameraManager install()
    {
        LeptonCameraManager camera = new LeptonCameraManager();
        Map<String, Object> fetchers = ReflectionHelpers.getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_FETCHERS");
        fetchers.put(SERVICE_NAME, ThermalCameraServiceFetcher.of(camera));
        ThermalEngine.reset();
        return camera;
    }
}
