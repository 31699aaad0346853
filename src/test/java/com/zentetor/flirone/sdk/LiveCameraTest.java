/*
 * Tests the connected camera end to end under Robolectric: connecting and releasing, the flow of
 * preview frames and recorded bitmaps, the temperature span and isotherm alarm, live settings
 * passed to the engine, and device commands such as gain, torch, focus, calibration, alignment and
 * device info. Each test starts from the device the base class connected and uses its preview and
 * awaitFrames helpers. Engine checks read the static state of ThermalEngine. Pixel checks compare
 * the warm disc at (29, 22) with the room at (5, 22).
 */
package com.zentetor.flirone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class LiveCameraTest extends ConnectedCamera {
    /**
     * Returns null after five seconds without an element, so an assertion on the result fails
     * instead of hanging.
     */
    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initConnectsAndReleaseDisconnects() throws InterruptedException {
        // Connecting has unpacked the calibration files under the app's files directory.
        assertTrue(new File(app.getFilesDir(), "CameraFiles/system/calib.rsc").isFile());
        // the model comes from the unpacked calibration, on the first start too
        assertEquals("Thermal Phone", FrameRenderer.getModel());
        List<Device> late = new ArrayList<>();
        CountDownLatch lateDisconnected = new CountDownLatch(1);
        DeviceCallback lateCallback = new DeviceCallback() {
            public void onDeviceConnected(Device d) { late.add(d); }
            public void onDeviceDisconnected() { lateDisconnected.countDown(); }
            public void onTelemetryReceived(int meterValue, boolean charging, boolean needsCorrection) { }
        };
        MyFlirConnection.registerDeviceCallback(lateCallback);
        // A callback registered after the connection exists is told of the current device at once,
        // with no wait.
        assertEquals(List.of(device), late);
        MyFlirConnection.release();
        assertTrue(await(lateDisconnected));
        MyFlirConnection.unregisterDeviceCallback(lateCallback);
    }

    @Test
    public void previewMakesFramesFlowUntilStopped() throws InterruptedException {
        preview(3);
        // The thermal image is 480 by 640 while the viewport set in preview is 60 by 80; the
        // recorded bitmap below has the viewport's width.
        assertEquals(480, FrameRenderer.getImageWidth());
        assertEquals(640, FrameRenderer.getImageHeight());
        BlockingQueue<Bitmap> recorded = new ArrayBlockingQueue<>(100);
        FrameRenderer.BitmapReceiver recorder = recorded::offer;
        FrameRenderer.addBitmapReceiver(recorder);
        awaitFrames(1);
        Bitmap frame = poll(recorded);
        FrameRenderer.removeBitmapReceiver(recorder);
        assertEquals(60, frame.getWidth());
        // the warm disc against the room
        assertNotEquals(frame.getPixel(29, 22), frame.getPixel(5, 22));

        device.stopPreview();
        // Gives frames already under way time to finish; after that the new receiver must hear
        // nothing for 500 ms.
        Thread.sleep(300);
        CountDownLatch after = new CountDownLatch(1);
        receiver = after::countDown;
        FrameRenderer.setReceiver(receiver);
        assertFalse(after.await(500, TimeUnit.MILLISECONDS));

        // a released camera lets go of the phone camera's frame thread
        VisualCameraModule module = ReflectionHelpers.getField(device, "mCameraModule");
        MyFlirConnection.release();
        assertTrue(await(disconnected));
        // Release must shut down the visual module's frame executor, so awaitTermination returns
        // true within five seconds.
        assertTrue(module.frameExecutor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void eachRecorderGetsTheCopiedFramesWholeAtTheViewportsSize() throws Exception {
        preview(1);
        // from here the test draws each frame itself: the scene, or a GL that reads black
        FrameRenderer.removeReceiver(receiver);
        ReflectionHelpers.<ExecutorService>getStaticField(FrameRenderer.class, "executor").submit(() -> { }).get();
        // Every call on this GL zeroes the buffer in its seventh argument, where glReadPixels
        // takes its destination, so a frame drawn with it reads all black.
        GL10 black = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            ByteBuffer pixels = ((ByteBuffer) args[6]).duplicate();
            while (pixels.hasRemaining()) {
                pixels.put((byte) 0);
            }
            return null;
        });
        CountDownLatch busy = new CountDownLatch(1);
        BlockingQueue<String> recorded = new ArrayBlockingQueue<>(100);
        // a slow recorder that stops after its first frame, and one that goes on
        FrameRenderer.addBitmapReceiver(new FrameRenderer.BitmapReceiver() {
            public void onBitmapReceived(Bitmap frame) {
                FrameRenderer.removeBitmapReceiver(this);
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // Records the width and whether the disc differs from the room; an all-black frame records
        // "room".
        FrameRenderer.BitmapReceiver recorder = frame -> recorded.offer(frame.getWidth() + (frame.getPixel(29, 22) != frame.getPixel(5, 22) ? " disc" : " room"));
        FrameRenderer.addBitmapReceiver(recorder);
        FrameRenderer.onDrawFrame(ThermalEngine.gl());
        FrameRenderer.onDrawFrame(ThermalEngine.gl());
        // The third draw reads black while the slow recorder is still blocked.
        FrameRenderer.onDrawFrame(black);
        busy.countDown();
        // Waits for deliveries queued on the executor to finish before the recorded frames are
        // read.
        FrameRenderer.executorService.submit(() -> { }).get();
        assertFalse(recorded.isEmpty());
        // Every delivered frame must be a whole scene copy at width 60; a frame overwritten by the
        // black read would show equal pixels and record "60 room".
        for (String frame : recorded) {
            assertEquals("60 disc", frame);
        }

        recorded.clear();
        // Doubling the viewport width to 120 makes the next copied frame 120 wide.
        FrameRenderer.onSurfaceChanged(120, 80);
        FrameRenderer.onDrawFrame(ThermalEngine.gl());
        FrameRenderer.executorService.submit(() -> { }).get();
        FrameRenderer.removeBitmapReceiver(recorder);
        assertTrue(recorded.poll().startsWith("120 "));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordedFramesShowThePalettesColours() throws Exception {
        FrameRenderer.setMeasurementUnit(TempUnit.KELVIN);
        preview(1);
        FrameRenderer.setPalette(PaletteManager.Palette.IRON, app);
        // the warm disc (307.15 K) two thirds up the span: the iron palette's orange
        FrameRenderer.getTemperatureSpan().setPaletteTemperatureSpan(293.15, 314.15);
        BlockingQueue<Bitmap> recorded = new ArrayBlockingQueue<>(100);
        FrameRenderer.BitmapReceiver recorder = recorded::offer;
        FrameRenderer.addBitmapReceiver(recorder);
        awaitFrames(1);
        int disc = poll(recorded).getPixel(29, 22);
        FrameRenderer.removeBitmapReceiver(recorder);
        // Strong red and little blue: the orange the span places the disc at.
        assertTrue(Color.red(disc) > 200 && Color.blue(disc) < 50);
    }

    @Test
    public void spanFollowsTheSceneUntilLockedAndTheIsothermAlarmFires() throws InterruptedException {
        FrameRenderer.setMeasurementUnit(TempUnit.KELVIN);
        preview(2);
        TemperatureSpan span = FrameRenderer.getTemperatureSpan();
        double sceneMax = span.getSceneMaxTemperature();
        // In kelvin the room reads between 290 and 296 and the disc above 315, and with
        // auto-adjust on, the span's maximum follows the scene maximum.
        assertTrue(span.getSceneMinTemperature() > 290 && span.getSceneMinTemperature() < 296);
        assertTrue(sceneMax > 315);
        assertEquals(sceneMax, span.getSpanMaxTemperature(), 0.01);
        awaitFrames(9);
        // The scene maximum has moved after nine more frames, and the span has moved with it.
        assertNotEquals(sceneMax, span.getSceneMaxTemperature(), 0.001);
        assertEquals(span.getSceneMaxTemperature(), span.getSpanMaxTemperature(), 0.01);

        // Setting a span by hand turns auto-adjust off and keeps 300 as the maximum while frames
        // keep arriving.
        span.setPaletteTemperatureSpan(290, 300);
        awaitFrames(2);
        assertFalse(span.getAutoAdjust());
        assertEquals(300, span.getSpanMaxTemperature(), 0);
        // Turning auto-adjust back on makes the span follow the scene again within two frames.
        span.setAutoAdjust(true);
        awaitFrames(2);
        assertTrue(span.getAutoAdjust());
        assertEquals(span.getSceneMaxTemperature(), span.getSpanMaxTemperature(), 0.01);

        CountDownLatch alarm = new CountDownLatch(1);
        span.setIsothermAlarmCallback(alarm::countDown);
        span.setIsothermAlarmActive(true);
        // A range of 500 to 510 K lies above the scene, so no pixel falls inside and the alarm
        // stays silent.
        span.setIsothermRange(500, 510, TemperatureSpan.IsothermColor.RED);
        awaitFrames(2);
        assertFalse(alarm.await(200, TimeUnit.MILLISECONDS));
        // From two degrees below the scene maximum up to 500, the hottest pixels fall inside the
        // range, which makes the isotherm active and fires the alarm on the next frame.
        span.setIsothermRange(span.getSceneMaxTemperature() - 2, 500, TemperatureSpan.IsothermColor.RED);
        assertTrue(span.getIsothermActive());
        awaitFrames(1);
        assertTrue(alarm.await(2, TimeUnit.SECONDS));
        span.removeIsotherm();
        assertFalse(span.getIsothermActive());
    }

    @Test
    public void liveSettingsReachTheEngine() throws Exception {
        // Fahrenheit is set before the preview, so the scene maximum read below is in that unit.
        FrameRenderer.setMeasurementUnit(TempUnit.FAHRENHEIT);
        preview(1);
        double sceneMax = FrameRenderer.getTemperatureSpan().getSceneMaxTemperature();
        FrameRenderer.setPalette(PaletteManager.Palette.RAINBOW, app);
        FrameRenderer.setFusionMode(FlirImage.FusionMode.Msx);
        FrameRenderer.setMsxStrength(0.5);
        FrameRenderer.setBlendingStrength(0.25);
        FrameRenderer.setVividIr(true);
        FrameRenderer.setZoomFactor(2);
        FrameRenderer.setEmissivity(0.5);
        awaitFrames(2);
        assertEquals("rainbow.pal", ThermalEngine.live.palette);
        assertEquals(FlirImage.FusionMode.Msx, FlirImage.FusionMode.fromNumber(FrameRenderer.getFusionMode()));
        // An msx strength of 0.5 reaches the engine as 2.0, so the renderer converts it on the
        // way; the blending strength is passed unchanged.
        assertEquals(2.0, ThermalEngine.live.msx, 1e-9);
        assertEquals(0.25, ThermalEngine.live.blending, 1e-9);
        assertTrue(ThermalEngine.vividIr);
        assertEquals(2, ThermalEngine.zoom, 0);
        // The engine takes the unit as the enum's ordinal.
        assertEquals(TempUnit.FAHRENHEIT.ordinal(), ThermalEngine.live.unit);
        // a lower emissivity reads the same radiance as a warmer object
        assertTrue(FrameRenderer.getTemperatureSpan().getSceneMaxTemperature() > sceneMax + 10);
    }

    @Test
    public void gainModeChangesWithItsCallback() throws InterruptedException {
        BlockingQueue<Boolean> changed = new ArrayBlockingQueue<>(2);
        // The gain mode starts true on a fresh connection; the callback receives false in both
        // cases below.
        assertTrue(device.getGainMode());
        device.setGainMode(false, changed::offer);
        assertEquals(false, poll(changed));
        assertFalse(device.getGainMode());
        // After the switch the upper accuracy bound reads 673.15 K.
        assertEquals(673.15, device.getUpperAccuracyBound(), 0.01);
        // a released camera takes no command
        MyFlirConnection.release();
        // With the connection released, the switch to true does not happen and the callback still
        // gets false.
        device.setGainMode(true, changed::offer);
        assertEquals(false, poll(changed));
    }

    @Test
    public void torchSwitchesAndItsListenerHears() throws InterruptedException {
        BlockingQueue<Boolean> heard = new ArrayBlockingQueue<>(2);
        device.setTorchStateListener(heard::offer);
        device.setTorchMode(true);
        // The torch state reads back right after setTorchMode, without waiting for the broadcast.
        assertTrue(device.torchIsOn());
        // The listener hears the state from a broadcast with this action and extra, which is
        // delivered only once the main looper is idled.
        app.sendBroadcast(new Intent("Flashlight_changed").putExtra("state", true));
        idleMainLooper();
        assertEquals(true, poll(heard));
        device.setTorchMode(false);
        assertFalse(device.torchIsOn());
    }

    @Test
    public void focusDistanceIsClampedToItsRange() {
        // Focus distance is clamped to the range 0.1 to 3.0: 5 becomes 3.0, 0 becomes 0.1, and the
        // engine receives the clamped value.
        device.setFocusDistance(5);
        assertEquals(3.0f, device.getFocusDistance(), 0);
        device.setFocusDistance(0);
        assertEquals(0.1f, device.getFocusDistance(), 0);
        assertEquals(0.1f, ThermalEngine.focus, 0);
    }

    @Test
    public void calibrationRunsWithItsCallbackAndTuningStates() throws InterruptedException {
        List<TuningState> states = new ArrayList<>();
        // Registered before the preview so the first state reported after the preview starts is
        // captured.
        device.setTuningStateListener(states::add);
        preview(1);
        // Idling delivers the state changes posted to the main looper.
        idleMainLooper();
        assertEquals(TuningState.TUNING_REQUIRED, device.getTuningState());
        BlockingQueue<Boolean> calibrated = new ArrayBlockingQueue<>(1);
        device.forceCalibrate(calibrated::offer);
        assertEquals(true, poll(calibrated));
        idleMainLooper();
        // The listener hears three states in order: required once the preview runs, in progress
        // during forceCalibrate, then tuned with the shutter open.
        assertEquals(List.of(TuningState.TUNING_REQUIRED, TuningState.TUNING_IN_PROGRESS, TuningState.TUNED_WITH_OPENED_SHUTTER), states);
    }

    @Test
    public void autoShutterCalibratesThroughTheDeviceConfig() throws InterruptedException {
        preview(1);
        // The config is read, changed and written back, and auto shutter then calibrates without a
        // forceCalibrate call, reaching the tuned state once the looper is idled.
        Device.DeviceConfig config = device.getDeviceConfig();
        config.setAutoShutter(true);
        device.setDeviceConfig(config);
        idleMainLooper();
        assertEquals(TuningState.TUNED_WITH_OPENED_SHUTTER, device.getTuningState());
    }

    @Test
    public void alignmentIsKeptWhenSavedAndRevertedToTheFactory() throws Exception {
        Device.AlignmentParameters factory = device.getAlignmentParameters(1.0);
        // Halving the argument from 1.0 to 0.5 doubles the factory translation from 4.0 to 8.0.
        assertEquals(4.0, factory.getTranslationX(), 1e-9);
        assertEquals(8.0, device.getAlignmentParameters(0.5).getTranslationX(), 1e-9);
        // Rotation 0.01 and translation x 6 are the values read back below.
        assertTrue(device.setAlignmentParameters(new Device.AlignmentParameters(0.01, 6, 1, 1.1, 1.0)));
        assertTrue(device.saveCurrentAlignment());
        assertEquals(6.0, device.getAlignmentParameters(1.0).getTranslationX(), 1e-9);

        // the next start reads the saved alignment
        release();
        // Calling the teardown and setup by hand starts a new connection inside the test; the
        // teardown still runs again when the test ends.
        connect();
        assertEquals(0.01, device.getAlignmentParameters(1.0).getRotation(), 1e-9);

        // Reverting runs in the background, so the loop polls every 20 ms for up to five seconds
        // until the rotation is back to zero.
        device.revertAutoAlignment(app);
        long end = System.currentTimeMillis() + 5000;
        while (device.getAlignmentParameters(1.0).getRotation() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(factory.toString(), device.getAlignmentParameters(1.0).toString());
        // After the revert, the unpacked calibration file holds the factory translation of 4.0.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "CameraFiles/system/calib.rsc").toPath())).contains("alignTranslationX double 4.0"));
    }

    @Test
    public void deviceInfoComesFromTheSensor() {
        // The serial is the sensor's number printed as an unsigned decimal.
        assertEquals(Long.toUnsignedString(0x42d41L), device.getDeviceInfo().SERIAL);
        assertEquals("3.2.21", device.getDeviceInfo().VERSION);
        assertEquals("TC-8060-01", device.getDeviceInfo().PART_NUMBER);
    }

    @Test
    public void aCameraInUseIsReportedWithoutStoppingALaterConnect() throws InterruptedException {
        MyFlirConnection.release();
        assertTrue(await(disconnected));
        // After release no calibration zip is held.
        assertNull(MyFlirConnection.getCalibrationZip());
        Binder other = new Binder();
        // Another client holds the camera, so the next init cannot open it.
        camera.open(other, "other");
        MyFlirConnection.init(app, false);
        // The failure is reported by a toast posted to the main looper, and the sleep lets the
        // attempt run before the looper is idled.
        Thread.sleep(300);
        idleMainLooper();
        assertEquals("Couldn't load Thermal Camera", ShadowToast.getTextOfLatestToast());
        camera.release();
        // Cleared along with a fresh latch so that only the new connection can pass the wait
        // below.
        device = null;
        connected = new CountDownLatch(1);
        MyFlirConnection.init(app, false);
        assertTrue(await(connected));
    }
}
