package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.zentetor.flirone.sdk.ThermalEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the phone's own (visual) back camera beside the thermal one, under Robolectric:
 * {@link #install} lists it with Robolectric's CameraManager; a capture session's repeating request
 * sends 15 frames a second of what it sees (the thermal stand-in's scene, as a grey image) to the
 * ImageReaders it targets, each drawn on the reader's surface and carried as YUV_420_888 planes.
 * A reader holds at most its maxImages frames; the camera skips frames while the reader is full.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowPhoneCamera extends ShadowCameraCaptureSessionImpl {
    private static final Size SIZE = new Size(1440, 1080);
    private static final Set<Thread> streams = ConcurrentHashMap.newKeySet();
    private Thread stream;

    /** Lists the back camera, the phone's only one, with its camera manager. */
    public static void install(Context context) {
        ShadowCameraManager.reset();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, SIZE).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 15)});
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Stops the frames of every session, as the phone's camera stops with the app's process. */
    public static void reset() {
        streams.forEach(Thread::interrupt);
        streams.clear();
        Reader.readers.clear();
    }

    /**
     * The callback and handler are ignored, so no capture callbacks ever arrive, and the sequence
     * id is always 1; the platform gives each request a new id and reports its captures through
     * the callback.
     */
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stop();
        stream = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    // Frames are always made at SIZE, whatever size the target reader was created
                    // with; a real camera fills each output at its configured size.
                    byte[] luma = ThermalEngine.visibleScene(SIZE.getWidth(), SIZE.getHeight());
                    for (Surface target : request.getTargets()) {
                        Reader reader = Reader.readers.get(target);
                        if (reader != null) {
                            reader.post(target, luma);
                        }
                    }
                    Thread.sleep(1000 / 15);
                }
            } catch (InterruptedException e) {
                // the session is closed
            }
        }, "visual-frames");
        streams.add(stream);
        stream.start();
        return 1;
    }

    @Implementation
    protected void close() {
        stop();
        super.close();
    }

    private void stop() {
        if (stream != null) {
            stream.interrupt();
            streams.remove(stream);
            stream = null;
        }
    }

    /** The ImageReader side: keeps the frames drawn on its surface for the images it hands out. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static final Map<Surface, Reader> readers = new ConcurrentHashMap<>();
        private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readers.put(surface, this);
            return surface;
        }

        void post(Surface surface, byte[] luma) {
            if (frames.size() < reader.getMaxImages()) {
                frames.add(luma);
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }

        @Implementation
        protected int nativeImageSetup(Image image) {
            int status = super.nativeImageSetup(image);
            if (status == 0) {
                ((Frame) Shadow.extract(image)).luma = frames.poll();
            }
            return status;
        }

        @Implementation
        protected void close() {
            readers.values().remove(this);
            super.close();
        }
    }

    /** An image of the reader: the frame's grey as its Y plane, neutral U and V planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;
        byte[] luma;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws ClassNotFoundException {
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(type, count);
            int width = image.getWidth();
            byte[] chroma = new byte[luma.length / 4];
            Arrays.fill(chroma, (byte) 128);
            for (int i = 0; i < count; i++) {
                Array.set(planes, i, ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(image.getClass(), image),
                        ReflectionHelpers.ClassParameter.from(int.class, i == 0 ? width : width / 2),
                        ReflectionHelpers.ClassParameter.from(int.class, 1),
                        ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(i == 0 ? luma : chroma.clone()))));
            }
            return planes;
        }
    }
}
