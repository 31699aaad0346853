/*
 * Base for tests that need real captured photos and other media in the capture folder. photos
 * connects to the thermal camera through MyFlirConnection and wires FrameRenderer to draw each
 * frame. It waits for the first frame and for the phone camera's frames, then captures and indexes
 * one photo per second of app time. file writes backdated JPEGs, scan runs MediaScanner as a
 * started service, and start, last and startedBy open and follow activities. idle and waitFor move
 * the main looper's clock, and waitFor also sleeps real time for the camera's threads.
 */
package com.zentetor.monarch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.ThermalEngine;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.media.MediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import start.Phone;

/**
 * A phone whose thermal camera takes photos as the live screen takes them, indexed as the app
 * indexes them; the tests open the app's screens on it, and close them after.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class CapturedMedia {
    /**
     * One day in milliseconds, 86,400,000; the L makes the last product a long, for backdating
     * files through file.
     */
    protected static final long DAY = 24 * 3600 * 1000L;
    protected Application app;
    /**
     * Controllers started by start; all of them are destroyed after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpPhone() {
        app = Phone.setUp(true);
        // the storage outlives a test, as a phone's does
        for (File left : CaptureFiles.getMediaDirectory().listFiles()) {
            // Clearing it keeps media from earlier tests out of listings and scans.
            left.delete();
        }
    }

    @After
    public void tearDownPhone() throws Exception {
        for (ActivityController<?> controller : started) {
            // Every started controller goes through pause, stop and destroy, so each activity has
            // ended before Phone.tearDown runs.
            controller.pause().stop().destroy();
        }
        Phone.tearDown();
    }

    /** Photos of the live view with the phone camera's image, taken one a second at the given place as the shutter takes them. */
    protected List<File> photos(int count, Location location) throws Exception {
        // Capacity one: the first connected device is kept and any later offer is dropped.
        BlockingQueue<Device> connected = new ArrayBlockingQueue<>(1);
        DeviceCallback callback = new DeviceCallback() {
            public void onDeviceConnected(Device device) { connected.offer(device); }
            public void onDeviceDisconnected() { }
            public void onTelemetryReceived(int meter, boolean charging, boolean correction) { }
        };
        // Registered before init, so a connection reported during or after start-up reaches the
        // queue.
        MyFlirConnection.registerDeviceCallback(callback);
        MyFlirConnection.init(app, false);
        // the device is told on the main thread
        Device device = null;
        // Up to five seconds of wall clock, alternating 20 ms of main-looper time with a 20 ms
        // poll, since the callback arrives through the main looper.
        for (long end = System.currentTimeMillis() + 5000; device == null && System.currentTimeMillis() < end; ) {
            idle(20);
            device = connected.poll(20, TimeUnit.MILLISECONDS);
        }
        // The renderer gets its files folder and a 60 by 80 surface before the receiver is
        // attached, the same size as the bitmaps that file writes.
        FrameRenderer.onSurfaceCreated(app.getFilesDir() + "/CameraFiles");
        FrameRenderer.onSurfaceChanged(60, 80);
        BlockingQueue<Boolean> drawn = new ArrayBlockingQueue<>(100);
        // Each frame the renderer hands over is drawn with the engine's GL and then signalled; the
        // queue holds 100 signals and drops any beyond that, since only the first is awaited.
        FrameRenderer.GLFrameReceiver receiver = () -> {
            FrameRenderer.onDrawFrame(ThermalEngine.gl());
            drawn.offer(true);
        };
        FrameRenderer.setReceiver(receiver);
        device.startPreview();
        // Fails unless a frame is drawn within five seconds of starting the preview.
        assertTrue(drawn.poll(5, TimeUnit.SECONDS));
        waitFor(CapturedMedia::visualFrames);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // One second of app time before each shot spaces the photos a second apart.
            idle(1000);
            Uri file = Uri.fromFile(CaptureFiles.createImageFile(app));
            BlockingQueue<CaptureStatus> captured = new ArrayBlockingQueue<>(1);
            // The capture is given the location and reports its status through the callback; the
            // test fails unless SUCCESS arrives within five seconds.
            device.capturePhoto((status, uri) -> captured.offer(status), file, location, 0);
            assertEquals(CaptureStatus.SUCCESS, captured.poll(5, TimeUnit.SECONDS));
            // Indexed the way the app indexes a photo, so providers and screens list it.
            MediaScanner.insertMediaEntry(file, CaptureFiles.MediaType.PHOTO, app);
            files.add(new File(file.getPath()));
        }
        // The receiver and callback are removed before returning, so later code sees no frames
        // drawn or devices offered through this call.
        FrameRenderer.removeReceiver(receiver);
        MyFlirConnection.unregisterDeviceCallback(callback);
        return files;
    }

    /** Whether the imaging engine has frames of the phone's own camera, which its photos then carry. */
    static boolean visualFrames() {
        // Reads the engine's private static live object and its visual field by reflection; a
        // non-null value counts as having the phone camera's frames.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ThermalEngine.class, "live"), "visual") != null;
    }

    /** A recording or a picture put in the media folder some time ago; its bytes are a JPEG. */
    protected static File file(File file, long age, int color) throws Exception {
        // A 60 by 80 bitmap of one colour, stored as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Backdates the file by age milliseconds; for example 2 * DAY marks it as written two days
        // ago.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Runs the media scanner, as the phone runs the service that the app starts, and waits until
     * its worker thread has gone through the media folder.
     */
    protected void scan() {
        // startCommand(0, 1) passes no flags and start id 1, which queues the scan on the
        // service's own looper rather than running it here.
        MediaScanner scanner = Robolectric.buildService(MediaScanner.class, new Intent(app, MediaScanner.class)).create().startCommand(0, 1).get();
        // Idling that private looper runs the queued work on the test thread, so the scan is done
        // when this returns.
        shadowOf((Looper) ReflectionHelpers.getField(scanner, "mServiceLooper")).idle();
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start and resume; 100 ms of app time then lets posted work settle
        // before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        idle(100);
        return controller.get();
    }

    /** The controller of the activity started last. */
    protected ActivityController<?> last() {
        // Throws IndexOutOfBoundsException if nothing has been started yet.
        return started.get(started.size() - 1);
    }

    /** The activities that the given one has started since last asked, in the order started. */
    protected static List<Intent> startedBy(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // Each intent taken off the shadow's list goes to the head, so the returned list reverses
        // the order the shadow hands them out; taken intents are gone, so a later call sees only
        // newer ones.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, next);
        }
        return intents;
    }

    protected static Bitmap draw(View view) {
        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static void idle(long millis) {
        // Moves the main looper's clock and runs what falls due, without sleeping real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs app time until the condition holds, while the app's background work runs. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall clock; each round passes 20 ms of app time and sleeps 20 ms so
        // background threads advance, and a condition that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            idle(20);
        }
    }
}
