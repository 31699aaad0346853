/*
 * Streams bitmaps to an RTMP URL through an SrsPublisher. startRecording only begins publishing;
 * frames are sent once the RTMP handler reports onConnected, which sets started and tells the
 * listener. IO and socket errors clear started and report a general error, and stop ends
 * publishing and reports onStopped. A weak network switches the encoder to smooth mode. Rotation,
 * smoothing and location are not used.
 */
package app.recording;

import android.graphics.Bitmap;
import android.location.Location;

import app.capture.CaptureError;
import app.rtmp.RtmpEventHandler;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

public class RtmpStreamer implements Recorder, SrsEncodeHandler.SrsEncodeListener, RtmpEventHandler.RtmpEventListener,
        SrsRecordHandler.SrsRecordListener {

    private Recorder.RecorderListener listener;
    private SrsPublisher publisher;
    private boolean started;
    private String rtmpUrl;

    final int bitrate = 1000000;

    /**
     * Reused ARGB buffer, one int per pixel.
     */
    private int[] pixels;

    private final int width, height;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public RtmpStreamer(String rtmpUrl, int width, int height) {
        this.pixels = null;
        this.rtmpUrl = rtmpUrl;
        this.width = width;
        this.height = height;
        // These handlers route encoder, RTMP and record events back to this object.
        this.publisher = new SrsPublisher();
        this.publisher.setEncodeHandler(new SrsEncodeHandler(this));
        this.publisher.setRtmpHandler(new RtmpEventHandler(this));
        this.publisher.setRecordHandler(new SrsRecordHandler(this));
        this.publisher.setOutputResolution(width, height);
        this.publisher.setVideoHDMode();
    }

    @Override
    public boolean isRecording() {
        return started;
    }

    @Override
    public void onIllegalStateException(IllegalStateException e) {

    }

    @Override
    public void onNetworkResume() {

    }

    @Override
    public void onAudioBitrateChanged(double bps) {

    }

    @Override
    public void writeFrame(Bitmap bitmap) {
        if (isRecording()) {
            int n = bitmap.getWidth() * bitmap.getHeight();
            // Reallocated only when the pixel count changes; a 1080 x 1440 frame needs 1,555,200
            // ints.
            if ((pixels == null) || (pixels.length != n)) {
                pixels = new int[n];
            }
            // A stride equal to the bitmap width packs the rows with no gaps, matching the width
            // and height handed to the publisher.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.publisher.onGetArgbFrame(pixels, bitmap.getWidth(), bitmap.getHeight());
        }

    }

    @Override
    public void onNetworkWeak() {
        // onNetworkResume leaves this mode as it is.
        this.publisher.setVideoSmoothMode();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void startRecording(Location location) {
        // started stays false until onConnected, so frames written before the connection is made
        // are dropped.
        this.publisher.startPublish(this.rtmpUrl);
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onVideoFpsChanged(double fps) {

    }

    @Override
    public void onAudioStreaming() {

    }

    @Override
    public void onVideoBitrateChanged(double br) {

    }

    @Override
    public void onSocketException(SocketException se) {
        // Socket errors take the same path as other IO errors.
        onIOException(se);
    }

    @Override
    public void setRotation(int rotation) {

    }

    @Override
    public void setSmoothing(boolean smoothing, double captureRate) {

    }

    @Override
    public void setListener(RecorderListener listener) {
        // Null is allowed; each use of it checks for null first.
        this.listener = listener;
    }


    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        // Rethrown to the code that raised the encoder callback.
        throw e;
    }

    @Override
    public void onConnecting(String error) {

    }

    @Override
    public void onIOException(IOException ioe) {
        // The publisher has closed the connection: no more frames go out, and the listener is told.
        started = false;
        if (listener != null) {
            listener.onError(CaptureError.GENERAL);
        }
    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onVideoStreaming() {

    }

    @Override
    public void stop() {
        // Cleared before stopPublish, so writeFrame passes no more frames to the publisher.
        started = false;
        this.publisher.stopPublish();
        if (this.listener != null) {
            this.listener.onStopped();
        }
    }

    @Override
    public void onConnected(String path) {
        started = true;
        if(listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onRecordFinished(String path) {

    }

    @Override
    public void onRecordStarted(String path) {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException error) {

    }

    @Override
    public void onRecordIOException(IOException error) {

    }
}
