/*
 * Sizes incoming bitmaps, hands each to an overlay renderer with the current measurements, and
 * writes it to a FileRecorder. A frame that arrives while the frame count is zero (at first, after
 * setPath or after stopCapture) creates and starts a new FileRecorder with the stored path,
 * rotation, smoothing and location, so setPath must come first. Recorder events pass on to an
 * optional FrameRecorderListener. Device callbacks set the renderer's device and stop capture on
 * disconnect.
 */
package app.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.util.Log;

import app.capture.CaptureError;
import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import java.io.File;
import java.util.Collection;

public class RotatingFrameRecorder implements Recorder.RecorderListener, DeviceCallback {

    public interface FrameRecorderListener {

        void onStarted();

        void onError(CaptureError error);

        void onStopped();

    }

    private Collection<Measurement> measurements;

    private Recorder recorder;

    private String path;
    private File file;

    private FrameRecorderListener listener;

    private final OverlayRenderer renderer;
    private long frameCount = 0;
    private boolean running;

    private int width;
    private int height;

    private int rotation;
    private TempUnit tempUnit;

    private Matrix transform = new Matrix();
    private double frameRate;
    private boolean withAudio;

    private Location location;

    private final Matrix rotationMatrix = new Matrix();

    private double captureRate;
    private boolean timeSmoothing = false;

    /**
     * Defaults to a 1080 x 1440 frame at 8.7 fps.
     */
    public RotatingFrameRecorder(Context context, int rotation, boolean withAudio) {
        this(context, 1080, 1440, 8.7, withAudio, rotation);
    }

    public RotatingFrameRecorder(Context context, int width, int height, double frameRate, boolean withAudio, int rotation) {
        Log.d("ROTATE", "FrameRecorder created with rotation: "+rotation);
        // Odd multiples of 90 swap the sides: 1080 x 1440 with rotation 90, 270 or -90 is stored
        // as 1440 x 1080.
        final boolean swap = rotation % 90 == 0 && rotation %180 != 0;
        this.width = swap ? height : width;
        this.height = swap ? width : height;
        this.rotation = rotation;
        configureRotation(rotationMatrix, this.width, this.height, rotation);
        this.frameRate = frameRate;
        this.withAudio = withAudio;
        this.tempUnit = SettingsManager.requireInstance().getTemperatureUnit();
        renderer = new OverlayRenderer(context);
    }

    /**
     * Rotates about the origin, then translates the result back into the positive quadrant;
     * rotations not listed leave the matrix as it was.
     */
    private void configureRotation(Matrix m, int width, int height, int rotation) {
        switch (rotation) {
            case 0:
                m.setRotate(0);
                break;
            case 90:
                m.setRotate(90);
                m.postTranslate(height, 0);
                break;
            case 180:
                m.setRotate(180);
                m.postTranslate(width, height);
                break;
            case 270:
            case -90:
                m.setRotate(270);
                m.postTranslate(0, width);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(CaptureError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

    public long getFrameCount() {
        return frameCount;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // A recording on the old path ends first, so that its file and encoder are released.
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        this.path = path;
        this.file = new File(path);
        // Zero makes the next recorded frame create a new FileRecorder for this path.
        this.frameCount = 0;
    }

    public boolean isRunning() {
        return running;
    }

    public void recordFrame(Bitmap b) {
        // A smaller bitmap shrinks the target to its size, swapped for odd multiples of 90, and
        // the new size reaches the encoder only when the next recording starts; a larger one is
        // scaled down to the target.
        if (b.getWidth() < width || b.getHeight() < height){
            final boolean swap = rotation % 90 == 0 && rotation %180 != 0;
            width = swap ? b.getHeight() : b.getWidth();
            height = swap ? b.getWidth() : b.getHeight();
        }
        else if (b.getWidth() > width || b.getHeight() > height) {
            b = Bitmap.createScaledBitmap(b, width, height, true);
        }
        if (frameCount == 0) {

            recorder = new FileRecorder(path, width, height, frameRate, withAudio);
            if (timeSmoothing) {
                recorder.setSmoothing(timeSmoothing, captureRate);
            }
            recorder.setRotation(rotation);
            // The renderer gets the size before rotation, swapped back when rotation is not a
            // multiple of 180, and the opposite angle, while the recorder applies the rotation on
            // write.
            if (rotation %180 != 0) // swap
                renderer.setRenderedSize(height, width);
            else
                renderer.setRenderedSize(width, height);
            renderer.setRotation(-1*rotation);
            // Must precede startRecording, which reports onStarted, or onStopped and onError, to
            // this object at once.
            recorder.setListener(this);
            recorder.startRecording(location);
        }
        // measurements stays null until setMeasurements is called.
        renderer.draw(b, this.measurements, this.tempUnit);
        recorder.writeFrame(b);
        frameCount++;
    }

    /**
     * Stored for recorders created later and passed to the current one, which applies it only at
     * its next start.
     */
    public void setSmoothing(boolean smoothing, double captureRate) {
        this.timeSmoothing = smoothing;
        this.captureRate = captureRate;
        if (recorder != null) {
            recorder.setSmoothing(timeSmoothing, captureRate);
        }
    }

    public void setMeasurements(Collection<Measurement> measurements, int irWidth, int irHeight) {
        renderer.setIRSize(irWidth, irHeight);
        this.measurements = measurements;
    }

    public void setListener(FrameRecorderListener listener) {
        this.listener = listener;
    }

    public void startCapture(Location location) {
        // Kept for the FileRecorder created on the next frame while the count is zero.
        this.location = location;
        MyFlirConnection.registerDeviceCallback(this);
        running = true;
    }

    public void stopCapture() {
        MyFlirConnection.unregisterDeviceCallback(this);
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        running = false;
        // Reset so that the next frame starts a new recording, on the same path unless setPath
        // changes it.
        frameCount = 0;
    }

    @Override
    public void onDeviceConnected(Device device) {
        renderer.setDevice(device);
    }

    @Override
    public void onDeviceDisconnected() {
        renderer.setDevice(null);
        // Capture stops only while a recording runs; otherwise the callback stays registered and
        // running stays true.
        if (recorder != null && recorder.isRecording()) {
            stopCapture();
        }
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }
}
