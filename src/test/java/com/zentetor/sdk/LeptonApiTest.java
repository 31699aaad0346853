/*
 * Calls the camera layer's low-level classes directly: the I2C command SDK, the capture thread,
 * the frame reader with its linear grey mapping, the feature check and the integrated frame
 * source. Each test gets the camera service in setUp and releases it in tearDown, and the service
 * takes one client at a time. Settings written over I2C are read back one word at a time through
 * the command helper. Frames are checked in centikelvin, where 20 °C is 29315.
 */
package com.zentetor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zentetor.flirone.sdk.ThermalEngine;
import com.zentetor.sdk.camera_client.FlirFeatures;
import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.lepton_i2c.I2CInterface;
import com.zentetor.sdk.lepton_i2c.LeptonResult;
import com.zentetor.sdk.lepton_i2c.LeptonSDK;
import com.zentetor.sdk.lepton_i2c.LeptonSDKException;
import com.zentetor.sdk.lepton_video.CaptureThread;
import com.zentetor.sdk.lepton_video.Lepton2FrameReader;
import com.zentetor.sdk.lepton_video.LinearAgc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import start.Phone;

/**
 * The camera layer's low-level API, called as its callers would, with the thermal-camera stand-in
 * on the phone and the app's own connection not holding it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeptonApiTest {
    private Application app;
    /**
     * Held for the whole test and released in tearDown; the integrated-source test releases it
     * early and takes a new one so tearDown still has a client to release.
     */
    private LeptonCameraService camera;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp(false);
        camera = LeptonCameraServiceManager.getService(app);
    }

    @After
    public void tearDown() throws Exception {
        camera.release();
        Phone.tearDown();
    }

    /** Word 0 of a sensor attribute of the given length, read back over I2C. */
    private static int read(I2CInterface i2c, int id, int length) {
        // The buffer length is the attribute's size in 16-bit words; a command result of 0 means
        // success, and word 0 is sign-extended to int, so a stored -3 reads back as -3.
        short[] data = new short[length];
        assertEquals(0, ThermalEngine.command(i2c, id, data));
        return data[0];
    }

    @Test
    public void leptonSdkControlsTheSensorOverI2c() throws Exception {
        I2CInterface i2c = camera.getI2C();
        LeptonSDK sdk = new LeptonSDK(i2c);
        assertEquals("273729", sdk.getSerialNumber());
        LeptonSDK.Version gpp = sdk.getVersion(LeptonSDK.VersionKind.Gpp);
        LeptonSDK.Version dsp = sdk.getVersion(LeptonSDK.VersionKind.Dsp);
        // The two version kinds read the same major, minor and build bytes.
        assertArrayEquals(new byte[] {3, 2, 21, 3, 2, 21}, new byte[] {gpp.major, gpp.minor, gpp.build, dsp.major, dsp.minor, dsp.build});

        sdk.runFfc();
        sdk.setAutoFfc(true);
        sdk.setGainMode(LeptonSDK.GainMode.LOW);
        sdk.setRadEnabled(false);
        sdk.setTLinearEnabled(false);
        sdk.setTelemetryEnabled(true);
        sdk.setTelemetryLocation(LeptonSDK.TelemetryLocation.FOOTER);
        sdk.setTemporalFilterEnabled(false);
        sdk.setColumnNoiseEstimateEnabled(true);
        sdk.setGpioMode(LeptonSDK.GpioMode.VSYNC);
        sdk.setGpioVsyncPhaseDelay(LeptonSDK.VsyncDelay.MINUS_3);
        // Each expected word lines up with one of the ten setters above in their order: true reads
        // as 1, false as 0, and the enum settings as the numbers the sensor stores.
        assertArrayEquals(new int[] {1, 1, 0, 0, 1, 1, 0, 1, 5, -3}, new int[] {read(i2c, 0x023C, 20), read(i2c, 0x0248, 1),
                read(i2c, 0x4E10, 2), read(i2c, 0x4EC0, 2), read(i2c, 0x0218, 2), read(i2c, 0x021C, 2), read(i2c, 0x4870, 2),
                read(i2c, 0x4874, 2), read(i2c, 0x4854, 2), read(i2c, 0x4858, 2)});

        LeptonSDK.TemperatureCorrection housing = new LeptonSDK.TemperatureCorrection();
        housing.gainAux = 12;
        housing.gainShutter = -7;
        housing.offset = 300;
        sdk.setHousingTcp(housing);
        // The same object is reused with a new offset; the housing values read back still hold
        // 300, so the setter takes the values at the time of the call.
        housing.offset = -40;
        sdk.setShutterTcp(housing);
        LeptonSDK.ArbitraryOffsetParams offset = new LeptonSDK.ArbitraryOffsetParams();
        offset.amplitude = 25;
        offset.decay = 90;
        sdk.setArbitraryOffsetParams(offset);
        LeptonSDK.TemperatureCorrection h = sdk.getHousingTcp(), s = sdk.getShutterTcp();
        LeptonSDK.ArbitraryOffsetParams o = sdk.getArbitraryOffsetParams();
        assertArrayEquals(new short[] {12, -7, 300, 12, -7, -40, 25, 90},
                new short[] {h.gainAux, h.gainShutter, h.offset, s.gainAux, s.gainShutter, s.offset, o.amplitude, o.decay});

        // the uptime counts, and a reboot restarts it with the sensor's defaults back
        int uptime = sdk.getUptime();
        Thread.sleep(300);
        // After 300 ms of sleep the uptime must have grown by at least 250 ms, leaving 50 ms of
        // slack.
        assertTrue(sdk.getUptime() >= uptime + 250);
        sdk.reboot();
        assertTrue(sdk.getUptime() < 250);
        // The third attribute, written as 0 before, reads 1 again after the reboot.
        assertEquals(1, read(i2c, 0x4E10, 2));

        // a failed command is thrown with its result; a closed SDK has no port, and closes again
        camera.release();
        // Releasing the camera makes commands fail with ERROR, while the SDK is still open.
        assertEquals(LeptonResult.ERROR, assertThrows(LeptonSDKException.class, sdk::runFfc).result);
        sdk.close();
        // A second close is allowed, and after closing, commands fail with COMM_PORT_NOT_OPEN
        // instead.
        sdk.close();
        assertEquals(LeptonResult.COMM_PORT_NOT_OPEN, assertThrows(LeptonSDKException.class, sdk::getUptime).result);
    }

    @Test
    public void captureThreadFeedsFramesStopsAndRestartsAlone() throws Exception {
        // the camera with a frame always ready (the last one again before the next is due), after one failed call
        AtomicInteger polls = new AtomicInteger();
        // Every call except getFrameStatus goes to the real service; getFrameStatus returns null
        // on its first poll and Ready ever after, so the thread has to survive one failed status
        // call and then always finds a frame.
        LeptonCameraService ready = (LeptonCameraService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LeptonCameraService.class}, (proxy, method, args) -> !method.getName().equals("getFrameStatus")
                        ? method.invoke(camera, args) : polls.getAndIncrement() == 0 ? null : LeptonCameraService.FrameStatus.Ready);
        CaptureThread capture = new CaptureThread(ready);
        Thread[] first = new Thread[1];
        AtomicInteger fromFirstAfterRestart = new AtomicInteger();
        AtomicInteger frames = new AtomicInteger();
        // Three frames from the thread started by the restart release the test.
        CountDownLatch later = new CountDownLatch(3);
        capture.setOnFrameReceived(frame -> {
            // A frame of 60 rows of 164 bytes is counted; the frame-reader test places 80 two-byte
            // pixels after 4 leading bytes in each row.
            if (frame.length == 60 * 164) {
                frames.incrementAndGet();
            }
            if (first[0] == null) {
                // a restart while the old loop is busy with a frame
                first[0] = Thread.currentThread();
                // Stopping and starting from inside the callback runs on the old loop's thread
                // while it is busy with a frame; that thread must deliver nothing more.
                capture.stop();
                capture.start();
            } else if (first[0] == Thread.currentThread()) {
                fromFirstAfterRestart.incrementAndGet();
            } else {
                // Frames from any other thread come from the new loop.
                later.countDown();
            }
        });
        capture.start();
        assertTrue(later.await(5, TimeUnit.SECONDS));
        capture.stop();
        // Joining waits for the loop to end, so the count cannot change during the 100 ms sleep
        // that follows.
        capture.join();
        int stoppedAt = frames.get();
        Thread.sleep(100);
        assertEquals(stoppedAt, frames.get());
        // At least four frames: one from the first loop and three from the new one.
        assertTrue(stoppedAt >= 4);
        assertEquals(0, fromFirstAfterRestart.get());
    }

    @Test
    public void frameReaderDecodesAFrameAndLinearAgcMapsItToGrey() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the service has a frame ready before reading it.
        while (camera.getFrameStatus() != LeptonCameraService.FrameStatus.Ready && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        Lepton2FrameReader reader = new Lepton2FrameReader();
        reader.readFrame(camera.readFrame());
        // the first frame: room 20-22 °C, warm disc 34 °C at (22, 30), hot disc 45 °C at (64, 30), in centikelvin
        assertEquals(29315, reader.getLastMin());
        assertEquals(31815, reader.getLastMax());
        // Pixels are stored row by row, 80 wide, so (22, 30) is index 30 * 80 + 22; 34 °C is 30715
        // centikelvin.
        assertEquals(30715, reader.array[30 * 80 + 22]);

        LinearAgc agc = new LinearAgc(80, 60);
        // The minimum maps to black and the maximum to white; the warm disc is (30715 - 29315) /
        // (31815 - 29315) = 0.56, and 0.56 × 255 rounds to 143, which is 0x8F.
        agc.fill(reader.getLastMin(), reader.getLastMax(), reader.array);
        assertEquals(0xFF000000, agc.output.getPixel(0, 59));
        assertEquals(0xFF8F8F8F, agc.output.getPixel(22, 30));
        assertEquals(0xFFFFFFFF, agc.output.getPixel(64, 30));
    }

    @Test
    public void frameReaderKeepsPixelsAbove32767Unsigned() {
        // 60 °C is 33315 centikelvin, 0x8223; one pixel of 100 °C, 37315
        byte[] frame = new byte[Lepton2FrameReader.HEIGHT * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH];
        for (int y = 0; y < Lepton2FrameReader.HEIGHT; y++) {
            for (int x = 0; x < Lepton2FrameReader.WIDTH; x++) {
                // Each row has 4 leading bytes and then two bytes per pixel, high byte first, so
                // every pixel here is 0x8223.
                int offset = y * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH + 4 + 2 * x;
                frame[offset] = (byte) 0x82;
                frame[offset + 1] = 0x23;
            }
        }
        // Bytes 4 and 5 are pixel 0 of row 0, set to 0x91C3, which is 37315; as a signed short
        // both values would be negative.
        frame[4] = (byte) 0x91;
        frame[5] = (byte) 0xC3;
        Lepton2FrameReader reader = new Lepton2FrameReader();
        reader.readFrame(frame);
        assertEquals(37315, reader.array[0]);
        assertEquals(33315, reader.array[1]);
        assertEquals(33315, reader.getLastMin());
        assertEquals(37315, reader.getLastMax());
    }

    @Test
    public void featureAndIntegratedFrameSource() throws Exception {
        // The feature check follows the package manager's system feature flag.
        assertFalse(FlirFeatures.hasThermalCamera(app));
        shadowOf(app.getPackageManager()).setSystemFeature(FlirFeatures.FEATURE_THERMAL_CAMERA, true);
        assertTrue(FlirFeatures.hasThermalCamera(app));

        // the camera has one client at a time
        assertThrows(RuntimeException.class, () -> new AndroidIntegrated(app));
        // The integrated source cannot open while the test's client holds the camera, and it opens
        // once that client is released.
        camera.release();
        AndroidIntegrated integrated = new AndroidIntegrated(app);
        short[] a = integrated.getFrame(), b = integrated.getFrame();
        assertEquals(80 * 60, a.length);
        // Index 59 * 80 is the first pixel of the last row, at the room's 20 °C.
        assertEquals(29315, a[59 * 80]);
        // Two reads in a row give different frames rather than the same buffer again.
        assertFalse(Arrays.equals(a, b));
        integrated.close();
        integrated.close();
        // After close, which may be called twice, the source gives null frames; the camera is then
        // taken again for tearDown.
        assertNull(integrated.getFrame());
        // the camera is free again for the next client
        camera = LeptonCameraServiceManager.getService(app);
    }
}
