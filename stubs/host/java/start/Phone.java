package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import com.zentetor.myflir.R;
import com.zentetor.sdk.internal.ThermalCameraServiceInstaller;

import app.core.DeviceUtils;
import app.core.LocationFinder;
import app.core.StorageUtils;
import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;

import core.SoundPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import shadows.ShadowPhoneCamera;

/**
 * What the phone itself gives the app under Robolectric: its thermal camera (the stand-in, as the
 * system service), a flash beside its camera, the accelerometer that tells how it is held, its own
 * back camera (ShadowPhoneCamera), the battery's sticky broadcast, the media player's knowledge of
 * the app's sounds and, for a user who says yes, the app's permissions; its clock and its shared
 * storage. The start and the tests call it.
 */
public final class Phone {
    /** The permissions MainActivity asks for. */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO};

    private Phone() {
    }

    /** Sets up the phone; with grant, the user has already allowed every permission. */
    public static Application setUp(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's clock shows the time of day, as the files' times do.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // One shared storage for the whole run, as on a phone: the app keeps its media folder's
        // path from its first start; the public folders are inside it.
        Path storage = Paths.get(StorageUtils.FLIR_DIR).getParent().getParent();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ThermalCameraServiceInstaller.install();
        ShadowPhoneCamera.install(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Only level and scale are sent; the system's ACTION_BATTERY_CHANGED also carries status,
        // plugged, health, temperature and voltage, so readers of those extras get their defaults.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The media player knows the app's alarm sound, two beeps of 400 ms in all.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        if (grant) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return app;
    }

    /** Holds the phone so that gravity pulls along its x and y axes as given, in m/s². */
    public static void hold(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // z is always 0, so there is never a pull through the screen, as there is on a phone lying
        // flat.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, 0}).build());
    }

    /** Puts a web browser on the phone: an app that opens https links. */
    public static void installBrowser() throws PackageManager.NameNotFoundException {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(packages).addIntentFilterForActivity(browser, https);
    }

    /**
     * Ends the app's process between tests: Robolectric gives each test a new application, while
     * the app's singletons would keep the last one's. Closes the camera connection and forgets them.
     */
    public static void tearDown() throws Exception {
        MyFlirConnection.release();
        ShadowPhoneCamera.reset();
        ExecutorService executor = ReflectionHelpers.getStaticField(MyFlirConnection.class, "executorService");
        executor.submit(() -> { }).get();
        ReflectionHelpers.setStaticField(MyFlirConnection.class, "mDeviceConnection", null);
        ReflectionHelpers.setStaticField(FrameRenderer.class, "MODEL", "null");
        ReflectionHelpers.setStaticField(FrameRenderer.class, "isVividIrEnabled", false);
        // the live span with its isotherm alarm, and the views that listened to it
        ReflectionHelpers.setStaticField(FrameRenderer.class, "temperatureSpanInstance", null);
        ReflectionHelpers.<Set<?>>getStaticField(FrameRenderer.class, "spanChangeListeners").clear();
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationFinder.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "device", null);
    }
}
