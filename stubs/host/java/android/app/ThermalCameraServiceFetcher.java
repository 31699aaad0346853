package android.app;

/**
 * Stand-in for the phone's own registration of its thermal camera system service: makes the
 * fetcher that SystemServiceRegistry keeps for "flir.lepton_camera_service" (see
 * com.zentetor.sdk.internal.ThermalCameraServiceInstaller). It is of the registry's own kind, so
 * Robolectric's reset between tests knows it.
 */
public final class ThermalCameraServiceFetcher {
    private ThermalCameraServiceFetcher() {
    }

    public static Object of(Object service) {
        return new SystemServiceRegistry.StaticServiceFetcher<Object>() {
            @Override
            public Object createService() {
                return service;
            }
        };
    }
}
