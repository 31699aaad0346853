package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The phone's video encoder behind MediaRecorder, which Robolectric's MediaRecorder leaves out (it
 * writes no bytes). While it records, each frame drawn on its input surface (InputSurface, which
 * ShadowEncoderMediaCodec gives out as the persistent input surface) is written to the output file, JPEG-compressed, one after the other; when it stops, the phone's
 * media retriever (Robolectric's MediaMetadataRetriever) learns the file's duration and location,
 * as it would read them from a real video. A time-lapse (a capture rate set) plays its
 * frames at the video frame rate; a video lasts as long as it was recorded.
 */
@Implements(MediaRecorder.class)
public class ShadowEncoderMediaRecorder extends ShadowMediaRecorder {
    private InputSurface input;
    private double captureRate;
    private String location;
    private Bitmap frame;
    private OutputStream out;
    private int frames;
    private long startMillis;

    /**
     * A surface not made by ShadowEncoderMediaCodec fails the cast with ClassCastException, where
     * MediaRecorder throws IllegalArgumentException.
     */
    @Implementation
    protected void setInputSurface(Surface surface) {
        input = (InputSurface) surface;
    }

    @Implementation
    protected void setCaptureRate(double fps) {
        captureRate = fps;
    }

    /**
     * Coordinates are not range-checked here, unlike MediaRecorder, which throws
     * IllegalArgumentException for an out-of-range latitude or longitude.
     */
    @Implementation
    protected void setLocation(float latitude, float longitude) {
        location = String.format(Locale.US, "%+.4f%+.4f/", latitude, longitude);
    }

    /**
     * The file gets bare JPEG frames one after another, not a video in the container format that
     * was set.
     */
    @Implementation
    @Override
    protected void start() {
        try {
            out = new BufferedOutputStream(new FileOutputStream(getOutputPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        frame = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
        startMillis = SystemClock.uptimeMillis();
        input.encoder = this;
        super.start();
    }

    @Implementation
    @Override
    protected synchronized void stop() {
        input.encoder = null;
        try {
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out = null;
        long duration = captureRate > 0 ? frames * 1000L / Math.max(1, getVideoFrameRate())
                : SystemClock.uptimeMillis() - startMillis;
        String path = getOutputPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        if (location != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_LOCATION, location);
        }
        super.stop();
    }

    /** Writes the frame drawn on the input surface. */
    private synchronized void postFrame() {
        if (out != null) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            frames++;
        }
    }

    /**
     * The encoder's input surface: while the encoder records, a canvas locked on it draws the
     * encoder's next frame, and posting the canvas hands the frame to the encoder.
     */
    static final class InputSurface extends Surface {
        private volatile ShadowEncoderMediaRecorder encoder;

        /**
         * True even after release, unlike Surface, which reports false once released.
         */
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Canvas lockHardwareCanvas() {
            ShadowEncoderMediaRecorder recording = encoder;
            if (recording == null) {
                throw new IllegalStateException("The encoder is not recording");
            }
            return new Canvas(recording.frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            ShadowEncoderMediaRecorder recording = encoder;
            if (recording != null) {
                recording.postFrame();
            }
        }
    }
}
