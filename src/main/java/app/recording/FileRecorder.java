/*
 * Encodes bitmaps into a video file through MediaRecorder, with optional microphone audio.
 * startRecording configures and starts the encoder with a persistent input surface. writeFrame
 * draws each bitmap, rotated, onto that surface, and stop ends encoding and frees the recorder and
 * the surface. The recording flag gates frame writes and makes repeated stops do nothing.
 * setSmoothing must come before startRecording, and a listener must be set first, since start and
 * stop call it without a null check.
 */
package app.recording;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import app.capture.CaptureError;

import java.io.IOException;

public class FileRecorder implements Recorder {

    private RecorderListener listener;

    private double frameRate;
    private boolean withAudio;

    private boolean recording;

    private Object lock = new Object();

    private String path;
    private MediaRecorder recorder;
    private Surface surface;
    private int sdkVersion;

    private final Matrix matrix = new Matrix();

    private int rotation;
    private final int width;
    private final int height;
    private boolean timelapse;
    private double captureRate;

    public FileRecorder(String path, int width, int height, double frameRate, boolean withAudio) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.withAudio = withAudio;
        this.surface = null;
    }

    @Override
    public void setRotation(int rotation) {
        // The remainder keeps its sign, so 450 becomes 90 and -90 stays -90; writeFrame handles
        // both signs.
        this.rotation = rotation % 360;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void writeFrame(Bitmap bitmap) {
        if (!isRecording())
            return;
        try {
            if (surface != null && surface.isValid()) {
                Canvas canvas = surface.lockHardwareCanvas();
                matrix.reset();
                matrix.setRotate(rotation);
                // Rotating about the origin moves the image off the canvas, and each translate
                // brings it back: at 90 degrees (x, y) goes to (-y, x), so shifting by the canvas
                // width restores positive x. Other angles get no shift.
                switch (rotation) {
                    case 90:
                    case -270:
                        matrix.postTranslate(canvas.getWidth(), 0);
                        break;
                    case 180:
                    case -180:
                        matrix.postTranslate(canvas.getWidth(), canvas.getHeight());
                        break;
                    case 270:
                    case -90:
                        matrix.postTranslate(0, canvas.getHeight());
                        break;
                }
                try {
                    canvas.drawBitmap(bitmap, matrix, null);
                } finally {
                    // Posting in finally unlocks the canvas even when drawing throws.
                    surface.unlockCanvasAndPost(canvas);
                }
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void startRecording(Location location) {
        // Set before anything can fail, so the stop call in the catch below runs its cleanup.
        this.recording = true;
        this.recorder = new MediaRecorder();
        // 1080 x 1440 at 8.7 fps gives 1,555,200 x ln 8.7 (about 2.163) x 4, roughly 13.46 million
        // bits per second.
        final int bitrate = (int) (width * height * Math.log(frameRate) * 4);
        recorder.setVideoEncodingBitRate(bitrate);
        // Source
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Audio
        if (withAudio) {
            recorder.setAudioChannels(2);
            recorder.setAudioSamplingRate(48000);
            recorder.setAudioEncodingBitRate(128000);
            // Sources come before setOutputFormat, and encoders, size and input surface come after
            // it, as MediaRecorder's state order requires.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // Format
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        // Video
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Audio
        if (withAudio)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Levels
        recorder.setVideoSize(width, height);
        surface = MediaCodec.createPersistentInputSurface();
        recorder.setInputSurface(surface);
        // Frames are captured at captureRate and played back at frameRate, so a lower capture rate
        // speeds up playback.
        if (timelapse) {
            recorder.setVideoFrameRate((int)frameRate);
            recorder.setCaptureRate(captureRate);
        }
        // Output
        recorder.setOutputFile(path);
        try {
            if (location != null) {
                recorder.setLocation((float) location.getLatitude(),
                        (float) location.getLongitude());
            }
            recorder.prepare();
            recorder.start();
            listener.onStarted();
        } catch (IOException | IllegalStateException e) {
            // stop frees everything and reports onStopped before this onError.
            stop();
            listener.onError(CaptureError.GENERAL);
        }
    }

    @Override
    public void setSmoothing(boolean timelapse, double captureRate) {
        this.timelapse = timelapse;
        this.captureRate = captureRate;
    }

    @Override
    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        if (isRecording()) {
            this.recording = false;
            try {
                // MediaRecorder.stop throws when no valid data was recorded; the listener then
                // hears onError and still gets onStopped below.
                recorder.stop();
            } catch (RuntimeException e) {
                listener.onError(CaptureError.GENERAL);
            } finally {
                // Freed also when stop throws, as after a failed prepare or start.
                recorder.reset();
                recorder.release();
                // The surface is released only on API 23 and later.
                if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    surface.release();
                }
                listener.onStopped();
            }
        }
    }

}
