/*
 * Runs a time lapse capture mode on top of VideoCaptureControls, with a start delay, a frame
 * interval and a frame rate set in an options menu. onShutterPressed uses the optionsConfirmed
 * flag and the widget's expanded state to move through several steps: opening the menu, confirming
 * it, then counting down or recording through beginCapture. createRecorder builds a
 * TimedFrameRecorder from the current settings. Once that recorder is prepared, a
 * TimelapseDrawable built with the same interval is started on the shutter. The recorder and
 * device callbacks reset the menu and indicator and call onCaptureDone, and saveState and
 * restoreState carry the settings in a Bundle.
 */
package app.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import app.media.CaptureFiles;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.monarch.widget.TimelapseOptions;
import com.zentetor.myflir.R;

import app.animation.AnimationHelper;
import app.drawable.TimelapseDrawable;
import app.recording.RotatingFrameRecorder;
import app.recording.TimedFrameRecorder;

/**
 * Capture mode for time lapse recording.
 */
public class TimelapseCapture extends VideoCaptureControls implements TimedFrameRecorder.TimedRecorderCallback, TimelapseDrawable.TimelapseListener {

    /**
     * Start delay passed to startCountdown; zero or less skips the countdown and starts recording
     * at once.
     */
    private int delay;
    /**
     * Given to both the recorder and the shutter drawable; values above 5 * 1000 also make
     * startRecording request a preview frame first.
     */
    private long interval;
    /**
     * Kept between 2 and 30 by setFrameRate.
     */
    private int frameRate;
    /**
     * resetCaptureUi hides the indicator view but leaves this flag set, so onDeviceConnected can
     * fade the indicator back in.
     */
    private boolean indicatorVisible;
    /**
     * True once a press on the open menu confirms the settings; cleared on stop, cancel, error and
     * reset so the next press opens the menu again.
     */
    private boolean optionsConfirmed;
    /**
     * Set by onRecordingStopped and cleared by onStarted, so onStopped can tell whether the reset
     * has already run.
     */
    private boolean recordingStopped;

    private TimelapseOptions options;
    private View recordIndicator;
    private Handler handler;
    private View dimView;

    /**
     * Time of the last accepted press from System.currentTimeMillis; zero means no press yet, so
     * the first press is never debounced.
     */
    private long lastShutterClick = 0L;

    public TimelapseCapture() {
        super(CaptureFiles.MediaType.TIME_LAPSE);
    }

    /**
     * Locks the toolbar and restores the shutter icon before starting; with delay 3
     * startCountdown(3) runs first, and with delay 0 recording starts at once.
     */
    private void beginCapture() {
        disableToolbar();
        animateShutterImage(R.drawable.ic_shutter_time);
        if (delay > 0) startCountdown(delay);
        else startRecording();
    }

    /**
     * stopOptions also re-enables the toolbar and restores the shutter icon; indicatorVisible is
     * left untouched here.
     */
    private void resetCaptureUi() {
        stopOptions();
        recordIndicator.setVisibility(View.INVISIBLE);
        optionsConfirmed = false;
    }

    @Override
    void setupViews(View root) {
        super.setupViews(root);
        animateShutterImage(R.drawable.ic_shutter_time);

        recordIndicator = root.findViewById(R.id.recordIndicator);
        dimView = root.findViewById(R.id.dimView);
        options = root.findViewById(R.id.timelapseSettings);
    }

    @Override
    void bindModeView() {
        // Set options to defaults.
        delay = 1;
        // With this default, startRecording skips the preview frame request, since that only fires
        // for larger intervals.
        interval = 5 * 1000;
        frameRate = 25;
        indicatorVisible = false;
        optionsConfirmed = false;
        recordingStopped = false;
        options.setController(this);
        handler = new Handler();
    }

    @Override
    public void startRecording() {
        // Strictly greater: at 5000 no preview frame is requested, while at 6000 one is requested
        // before the recorder starts.
        if (interval > 5 * 1000) {
            requestPreviewFrame();
        }
        startRecorder();
    }

    @Override
    public void onStarted() {
        super.onStarted();
        recordingStopped = false;
    }

    @Override
    public void onRecordingStopped() {
        super.onRecordingStopped();
        optionsConfirmed = false;
        // Checked in onStopped(), which must then skip its own reset because this method
        // already did it.
        recordingStopped = true;
        resetCaptureUi();
        onCaptureDone();
    }

    @Override
    public void onRecordingCancelled() {
        super.onRecordingCancelled();
        resetCaptureUi();
    }

    @Override
    protected RotatingFrameRecorder createRecorder() {
        // Settings are read here, so changes made through the setters apply to the next recorder;
        // the rotation is negated before it is handed on, and registering this as callback routes
        // the recorder's events back into this class.
        TimedFrameRecorder recorder = new TimedFrameRecorder(getContext(), frameRate, interval, getRotation() * -1);
        String fileName = CaptureFiles.timelapseFile(getContext()).getAbsolutePath();
        recorder.setPath(fileName);
        recorder.setCallback(this);
        return recorder;
    }

    @Override
    public void onRecordingPrepared() {
        super.onRecordingPrepared();

        // Posted to the shutter view so the drawable is built and attached on that view's thread
        // after the current work, with this class as its listener.
        getShutter().post(new Runnable() {
            @Override
            public void run() {
                // Create the time lapse drawable, attach it to the image view and start it.
                TimelapseDrawable tDrawable = new TimelapseDrawable(getContext(), interval, TimelapseCapture.this);
                setShutterDrawable(tDrawable);
                tDrawable.start();
            }
        });
    }

    @Override
    public final void onShutterPressed(ShutterButton button) {
        // With low storage a press can still stop the recording.
        if (!hasStorageSpace() && !isRecording()) {
            showErrorToast(CaptureError.INSUFFICIENT_STORAGE);
            return;
        }
        // Ignore presses within a second of the previous one.
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10500 after an accepted one at 10000 gives delta 500 and is dropped
        // without updating lastShutterClick, so the window still counts from 10000.
        if (lastShutterClick != 0) {
            long delta = currentTime - lastShutterClick;
            if (delta < 1000) return;
        }
        lastShutterClick = currentTime;
        // Branch order matters. The first press opens the options and a press on an open dialer
        // only closes it. With the menu hidden, a press stops a recording, cancels a countdown
        // or starts a capture. A press on the collapsed menu confirms it and starts.
        if (!optionsConfirmed && options.isExpanded()) {
            showOptions(); // Show the time settings menu.
        } else if (options.hasPendingSetting()) {
            options.dismissPending(); // Close the open dialer.
        } else if (options.isExpanded() || isRecording() || isCountingDown()) {
            if (isRecording()) {
                optionsConfirmed = false;
                stopRecording();
            } else if (isCountingDown()) {
                optionsConfirmed = false;
                cancelCountdown();
                enableToolbar();
            } else {
                // The menu is confirmed and hidden, so this press starts another capture with the
                // same settings without reopening it.
                beginCapture();
            }
        } else {
            stopOptions(); // Hide time settings menu.
            // Set before beginCapture so later presses skip the menu until a stop, cancel, error
            // or reset clears it.
            optionsConfirmed = true;
            beginCapture();
        }
    }

    @Override
    public void onError(CaptureError error) {
        super.onError(error);
        // Clearing the confirmation makes the next shutter press open the menu again.
        optionsConfirmed = false;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (recordingStopped) return;
        // This stop came without onRecordingStopped, so the drawable is stopped and onCaptureDone
        // is called here instead.
        if (getShutter().getDrawable() instanceof TimelapseDrawable) {
            ((TimelapseDrawable) getShutter().getDrawable()).stop();
        }
        animateShutterImage(R.drawable.ic_shutter_time);
        onCaptureDone();
    }

    @Override
    public void onDeviceConnected(Device device) {
        super.onDeviceConnected(device);
        if (indicatorVisible) AnimationHelper.fadeIn(recordIndicator).start();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        resetCaptureUi();
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
        // Do nothing
    }

    public boolean isOptionsShowing() {
        // showOptions collapses the widget and stopOptions expands it, so the menu is on screen
        // while it is not expanded.
        return !options.isExpanded();
    }

    @Override
    public void onStopRequested() {
        stopRecording();
    }

    public boolean hasPendingSetting() {
        return options.hasPendingSetting();
    }

    public boolean isIndicatorVisible() {
        return indicatorVisible;
    }

    public void refreshOptions() {
        options.refreshValues();
    }

    public void setFrameRate(int rate) {
        // Clamps to 2..30: 1 becomes 2, 45 becomes 30 and 25 stays 25; a rate missing from a
        // restored Bundle arrives as 0 and becomes 2.
        frameRate = rate > 2 ? rate : 2;
        frameRate = frameRate > 30 ? 30 : frameRate;
    }

    @Override
    public boolean supportsTimer() {
        return false;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void dismissPendingSetting() {
        options.dismissPending();
    }

    /**
     * Gets the delay before recording starts.
     *
     * @return Returns the start delay.
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Sets the delay before recording starts.
     *
     * @param delay The start delay.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Saves the time lapse options.
     *
     * @return Returns the Parcelable data in Bundle format.
     */
    public final Parcelable saveState() {
        // Keys must match the ones read in restoreState.
        Bundle bundle = new Bundle();
        bundle.putInt("delay", getDelay());
        bundle.putLong("interval", getInterval());
        bundle.putInt("rate", getFrameRate());
        bundle.putBoolean("indicator", isIndicatorVisible());
        return bundle;
    }

    /**
     * Restores the time lapse options.
     *
     * @param data The Parcelable data
     */
    public final void restoreState(Parcelable data) {
        // Expects the Bundle built by saveState; Bundle getters give 0 or false for missing keys,
        // so a missing delay means no countdown.
        Bundle bundle = (Bundle) data;
        setDelay(bundle.getInt("delay"));
        setInterval(bundle.getLong("interval"));
        setFrameRate(bundle.getInt("rate"));
        // The indicator is applied without animation and only when getShutter returns non-null.
        if (getShutter() != null) {
            boolean visible = bundle.getBoolean("indicator");
            setIndicatorVisible(visible, false);
        }
        // Pushes the restored values into the options widget.
        refreshOptions();
    }

    public void stopOptions() {
        // Expanding the widget is what hides the menu.
        options.expand();
        enableToolbar();
        ObjectAnimator fade = ObjectAnimator.ofFloat(dimView, "alpha", 0);
        fade.setDuration(250);
        // After the fade, alpha returns to 1 and the background to transparent, so the next
        // showOptions starts from a known state; isDimViewShowing stays true until this runs.
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dimView.setAlpha(1f);
                dimView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        fade.start();
        animateShutterImage(R.drawable.ic_shutter_time);
    }

    public void showOptions() {
        options.collapse();
        disableToolbar();
        // Starts invisible on a black background, then fades to 0.7 alpha after a 125 ms delay.
        dimView.setAlpha(0);
        dimView.setBackgroundColor(Color.BLACK);
        ObjectAnimator fade = ObjectAnimator.ofFloat(dimView, "alpha", 0.7f);
        fade.setStartDelay(125);
        fade.start();
        animateShutterImage(R.drawable.ic_shutter_time_config);
    }

    /** The dim view is showing while its background is not transparent (see showOptions). */
    public boolean isDimViewShowing() {
        return dimView.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) dimView.getBackground()).getColor() != Color.TRANSPARENT;
    }

    public void hideDimView() {
        dimView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setIndicatorVisible(boolean visible) {
        setIndicatorVisible(visible, true);
    }

    /**
     * Without animation, alpha is reset to 1 so visibility alone decides what shows.
     */
    public void setIndicatorVisible(boolean visible, boolean animate) {
        indicatorVisible = visible;
        if (visible) {
            if (animate) AnimationHelper.fadeIn(recordIndicator).start();
            else {
                recordIndicator.setVisibility(View.VISIBLE);
                recordIndicator.setAlpha(1f);
            }
        } else {
            if (animate) AnimationHelper.fadeOut(recordIndicator).start();
            else {
                recordIndicator.setVisibility(View.INVISIBLE);
                recordIndicator.setAlpha(1f);
            }
        }
    }
}
