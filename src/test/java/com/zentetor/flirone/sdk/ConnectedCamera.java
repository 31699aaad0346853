/*
 * Base for the camera tests. Before each test it installs the camera service, grants the camera
 * permission, clears the static connection state and connects, waiting until the device callback
 * reports a device. Subclasses then call preview or awaitFrames, which hand the renderer a
 * receiver that draws each frame on the thread that signals it and counts the frame. After each
 * test the receiver is removed, the connection released and its executor drained. The latches,
 * device and receiver are reset for each test and shared with the subclasses.
 */
package com.zentetor.flirone.sdk;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.sdk.internal.LeptonCameraManager;
import com.zentetor.sdk.internal.ThermalCameraServiceInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the phone with its thermal camera and connects to it through MyFlirConnection as the app
 * does; after each test the connection is released.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedCamera {
    final Application app = RuntimeEnvironment.getApplication();
    LeptonCameraManager camera;
    /**
     * Set by the callback when the connection reports a device, and null until then.
     */
    Device device;
    /**
     * Kept so release can remove whichever receiver the last awaitFrames call installed.
     */
    FrameRenderer.GLFrameReceiver receiver;
    CountDownLatch connected;
    CountDownLatch disconnected;
    final DeviceCallback callback = new DeviceCallback() {
        @Override
        public void onDeviceConnected(Device connectedDevice) {
            device = connectedDevice;
            connected.countDown();
        }

        @Override
        public void onDeviceDisconnected() {
            disconnected.countDown();
        }

        @Override
        public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
        }
    };

    @Before
    public void connect() throws InterruptedException {
        connected = new CountDownLatch(1);
        disconnected = new CountDownLatch(1);
        camera = ThermalCameraServiceInstaller.install();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // each test is a new start of the app
        ReflectionHelpers.setStaticField(MyFlirConnection.class, "mDeviceConnection", null);
        // Resets the static model so a value left by an earlier test cannot pass the model check
        // in a later one.
        ReflectionHelpers.setStaticField(FrameRenderer.class, "MODEL", "null");
        MyFlirConnection.registerDeviceCallback(callback);
        MyFlirConnection.init(app, false);
        // Fails the setup if no device is reported within about five seconds.
        assertTrue(await(connected));
    }

    @After
    public void release() throws Exception {
        FrameRenderer.removeReceiver(receiver);
        MyFlirConnection.release();
        // Waiting on an empty task queued after release keeps the test from ending while release
        // work queued before it is still pending.
        ExecutorService passes = ReflectionHelpers.getStaticField(MyFlirConnection.class, "executorService");
        passes.submit(() -> { }).get();
        // Unregistered only after release, so the callback can still count down disconnected.
        MyFlirConnection.unregisterDeviceCallback(callback);
    }

    /**
     * Starts the preview on a GL surface of the given size and waits for frames, each drawn as
     * the GL thread draws it when told.
     */
    void preview(int frames) throws InterruptedException {
        FrameRenderer.onSurfaceCreated(app.getFilesDir() + "/CameraFiles");
        // The viewport is 60 by 80, and recorded frames come at this size, while the thermal image
        // itself reports 480 by 640.
        FrameRenderer.onSurfaceChanged(60, 80);
        device.startPreview();
        awaitFrames(frames);
    }

    void awaitFrames(int frames) throws InterruptedException {
        CountDownLatch drawn = new CountDownLatch(frames);
        // The receiver runs on the renderer's thread and draws the frame there before counting it,
        // so the wait covers frames actually drawn rather than frames only signalled.
        receiver = () -> {
            FrameRenderer.onDrawFrame(ThermalEngine.gl());
            drawn.countDown();
        };
        FrameRenderer.setReceiver(receiver);
        assertTrue(drawn.await(10, TimeUnit.SECONDS));
    }

    /** Waits up to five seconds for the latch while the main looper runs what the camera posts to it. */
    static boolean await(CountDownLatch latch) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds in all. Between rounds the main looper is
        // idled so callbacks posted to it run; without that the latch might never reach zero.
        for (int i = 0; i < 100 && !latch.await(50, TimeUnit.MILLISECONDS); i++) {
            idleMainLooper();
        }
        return latch.getCount() == 0;
    }

    static void idleMainLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
