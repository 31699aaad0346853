package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.media.CaptureFiles;

import app.core.LocationFinder;
import core.SoundPlayer;
import app.core.StorageUtils;
import app.recording.RotatingFrameRecorder;
import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.widget.RecordIndicator;
import com.zentetor.myflir.R;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Handles the capture of video streams from the device.
 */
public abstract class VideoCaptureControls extends CaptureControls implements FrameRenderer.BitmapReceiver, RotatingFrameRecorder.FrameRecorderListener {
    private ViewGroup toolbar;
    private RecordIndicator recordIndicator;
    private RotatingFrameRecorder recorder;
    /**
     * mode picks the analytics event in onStopped; TIME_LAPSE is only valid on a
     * TimelapseCapture, which onStopped casts to.
     */
    private final CaptureFiles.MediaType mode;
    protected int frameWidth;
    protected int frameHeight;
    Collection<Measurement> measurements;
    /**
     * Built once so stopRecording abandons the same request that startRecording made.
     */
    private AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build();

    protected VideoCaptureControls(CaptureFiles.MediaType mType) {
        this.mode = mType;
    }

    @Override
    void setupViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        recordIndicator = view.findViewById(R.id.recordIndicator);
    }

    /**
     * Gets the number of frames recorded so far.
     */
    public long getElapsedTime() {
        // Counts frames, not time; 0 when no recorder has been created.
        return (recorder == null ? 0 : recorder.getFrameCount());
    }

    /**
     * Runs on the indicator's thread via onError.
     */
    private void stopRecordingWithError(CaptureError error) {
        if(recordIndicator.isShown()) {
            recordIndicator.stop();
        }
        stopRecording();
        showErrorToast(error);
    }

    private void startIndicator() {
        if(recordIndicator.isShown()) {
            recordIndicator.start();
        }
    }
    protected void disableToolbar() {
        // disable some clickable components of the toolbar
        View view = toolbar.findViewById(R.id.toolbarSettings);
        view.setEnabled(false);
        getPaletteButton().setEnabled(false);
        getGalleryButton().setVisibility(View.INVISIBLE);
        getModeButton().setEnabled(false);
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRunning();
    }

    @Override
    public void stop() {
        super.stop();
        stopRecording();
    }

    @Override
    public void release() {
        super.release();
        stopRecording();
    }

    protected abstract RotatingFrameRecorder createRecorder();
    protected void enableToolbar() {
        // Palette and mode buttons come back only with a device connected; settings and gallery
        // always do.
        if(getDevice() != null) {
            getPaletteButton().setEnabled(true);
            getModeButton().setEnabled(true);
        }
        View view = toolbar.findViewById(R.id.toolbarSettings);
        view.setEnabled(true);
        getGalleryButton().setVisibility(View.VISIBLE);
    }

    @Override
    public void onStarted() {
        recordIndicator.post(() -> startIndicator());
    }

    /**
     * The mode's entry on a shutter press (after any countdown): starts or stops as the mode
     * decides, through startRecorder and stopRecording.
     */
    public abstract void startRecording();

    @Override
    public void onShutterTapped() {
        startRecording();
    }

    /** Asks the renderer for preview frames ahead of the recorder. */
    void requestPreviewFrame() {
        FrameRenderer.startRecording();
    }

    /** Called by stopRecording before the recorder stops, when it has recorded frames. */
    public void onRecordingStopped() {
    }

    /** Called by stopRecording instead of onRecordingStopped when no frame was recorded. */
    public void onRecordingCancelled() {
    }

    /** Called by a timed recorder once its first frame is recorded. */
    public void onRecordingPrepared() {
    }

    /* Starts the video capture. */
    public void startRecorder() {
        AudioManager audioManager;
        if((audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)) != null) {
            audioManager.requestAudioFocus(audioFocusRequest);
        }
        // Activated marks recording. onShutterPressed skips the timer while activated, so a stop
        // press acts at once.
        getShutter().setActivated(true);
        // Disabled until the first frame is recorded. This is also useful to prevent accidental panic-stops.
        getShutter().setEnabled(false);
        // A new recorder each time, given the measurements from the last attachMeasurements, which
        // may still be null.
        recorder = createRecorder();
        recorder.setListener(this);
        recorder.setMeasurements(measurements, frameWidth, frameHeight);
        Location location = null;
        if(SettingsManager.getInstance(getContext()).isSaveLocation()) {
            location = LocationFinder.getInstance(getContext()).getLastKnownLocation();
        }
        recorder.startCapture(location);
        SoundPlayer.getInstance(getContext()).play(SoundPlayer.Sound.VIDEO_START);
        disableToolbar();
        // Added last so frames reach the recorder only after it has started.
        FrameRenderer.addBitmapReceiver(this);
    }
    public void stopRecording() {
        // Removing the receiver first keeps frames from a stopping recorder. This can be called
        // when not recording: the stop sound plays only if the recorder was running, and the
        // toolbar is always re-enabled.
        FrameRenderer.removeBitmapReceiver(this);
        getShutter().setActivated(false);

        AudioManager audioManager;
        if((audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)) != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }

        if(recorder != null && recorder.isRunning()) {
            if(recorder.getFrameCount() == 0) {
                onRecordingCancelled();
            } else {
                onRecordingStopped();
            }
            recorder.stopCapture();
            SoundPlayer.getInstance(getContext()).play(SoundPlayer.Sound.VIDEO_STOP);
        }
        enableToolbar();
    }

    @Override
    public void onError(CaptureError error) {
        recordIndicator.post(() -> stopRecordingWithError(error));
    }

    @Override
    public void onStopped() {
        if(recordIndicator.isShown()) {
            recordIndicator.stop();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), Uri.parse(recorder.getPath()));
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration is read in ms and truncated to whole seconds, e.g. 2900 ms gives 2.
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(s));

            if(mode == CaptureFiles.MediaType.VIDEO) {
                Analytics.logEvent("TakenVideo", new HashMap<String, String>() {
                    {
                        put("VideoLength", String.valueOf(seconds));
                        put("ScreenView", "LiveScreen");
                    }
                });
            } else if(mode == CaptureFiles.MediaType.TIME_LAPSE) {
                // Bundle keys: delay and rate as int, interval as long.
                Bundle settings = (Bundle) ((TimelapseCapture) this).saveState();
                Analytics.logEvent("TakenSequence", new HashMap<String, String>() {
                    {
                        put("SequenceLength", String.valueOf(seconds));
                        put("InitialDelay", String.valueOf(settings.getInt("delay")));
                        put("FrameInterval", String.valueOf(settings.getLong("interval")));
                        put("PlaybackRate", String.valueOf(settings.getInt("rate")));
                        put("ScreenView", "LiveScreen");
                    }
                });
            }
        } catch (RuntimeException ex) {
            // The duration could not be read; no analytics event is logged.
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // The media scan runs even when the duration could not be read.
        scanMedia(Uri.parse(recorder.getPath()), mode);
        onCaptureDone();
    }

    @Override
    public boolean isActive() {
        return !isRecording();
    }

    @Override
    public boolean supportsTimer() {
        return true;
    }

    @Override
    public int getModeColor() {
        return R.color.mode_line_continuous;
    }

    private void enableShutter() {
        getShutter().setEnabled(true);
    }
    @Override
    public void onBitmapReceived(Bitmap bitmap) {
        if(recorder != null && recorder.isRunning()) {
            recorder.recordFrame(bitmap);

            long frameCount = recorder.getFrameCount();
            // The first frame re-enables the shutter, posted to its thread.
            if(frameCount == 1) {
                getShutter().post(() -> enableShutter()); // Re-enable the shutter after video has started.
            }
            // Storage is checked only every 200 frames, e.g. at 200 and 400. onError then posts the
            // stop with the error toast to the UI thread.
            if (((frameCount % 200) == 0) && !hasStorageSpace()) {
                onError(CaptureError.INSUFFICIENT_STORAGE);
            }
        }
    }

    /**
     * Device has been disconnected, recording has to be stopped.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // super disables the shutter and cancels any countdown before recording stops.
        stopRecording();
    }

    @Override
    public void attachMeasurements(Collection<Measurement> collection, int width, int height) {
        // Stored for the next startRecording; a running recorder keeps the values it was given.
        measurements = collection;
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    protected boolean hasStorageSpace() {
        // Video needs at least 150 MB free; photos need 30.
        return StorageUtils.getFreeSpaceMb() >= 150;
    }
}
