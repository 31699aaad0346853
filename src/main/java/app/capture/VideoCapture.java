/*
 * Runs plain video recording on top of VideoCaptureControls. On bind it asks at most once for
 * audio recording permission, and createRecorder builds a RotatingFrameRecorder whose audio
 * follows whether that permission is held at that moment. startRecording works as a toggle, and
 * the record indicator fades in on device connection and is hidden and stopped when recording ends
 * or the device goes away.
 */
package app.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.widget.RecordIndicator;
import com.zentetor.myflir.R;

import app.animation.AnimationHelper;
import app.recording.RotatingFrameRecorder;

/**
 * Capture mode for video recording.
 */
public final class VideoCapture extends VideoCaptureControls {

    private RecordIndicator recordIndicator;
    /**
     * Limits the permission prompt to one request per instance, even after the user denies it.
     */
    private boolean audioPermissionRequested;

    public VideoCapture() {
        super(CaptureFiles.MediaType.VIDEO);
    }

    @Override
    void setupViews(View root) {
        super.setupViews(root);
        animateShutterImage(R.drawable.ic_shutter_video);
        recordIndicator = root.findViewById(R.id.recordIndicator);
    }

    @Override
    void bindModeView() {
        if (!audioPermissionRequested && getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermissionRequested = true;
            // Requires the context to be an Activity; request code 1 goes with the request.
            Activity activity = (Activity) getContext();
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void startRecording() {
        // While recording with an elapsed time of 0, a press does nothing, so a stop only happens
        // once time has passed.
        if (!isRecording()) startRecorder();
        else if (getElapsedTime() > 0) stopRecording();
    }

    @Override
    public void onRecordingStopped() {
        super.onRecordingStopped();
        recordIndicator.setVisibility(View.INVISIBLE);
        recordIndicator.stop();
    }

    @Override
    protected RotatingFrameRecorder createRecorder() {
        Context context = getContext();
        // Permission is checked when the recorder is built, so a denied request from bindModeView()
        // records video without audio.
        final boolean audioEnabled = ContextCompat
                .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // The rotation is negated before it reaches the recorder, as in the time lapse mode.
        RotatingFrameRecorder recorder = new RotatingFrameRecorder(context, getRotation() * -1, audioEnabled);
        recorder.setPath(CaptureFiles.videoFile(context).getAbsolutePath());
        return recorder;
    }

    @Override
    public void onDeviceConnected(Device device) {
        super.onDeviceConnected(device);
        // Unlike the time lapse mode, the indicator fades in on every connection, with no
        // visibility flag to check.
        AnimationHelper.fadeIn(recordIndicator).start();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        recordIndicator.setVisibility(View.INVISIBLE);
        recordIndicator.stop();
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
        // Do nothing
    }
}
