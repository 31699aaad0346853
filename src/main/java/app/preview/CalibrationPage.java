/*
 * Lets the user start a flat field calibration from a toolbar button, and shows the camera's
 * tuning state on that button. start() registers for device callbacks. onDeviceConnected stores
 * the device and subscribes to tuning changes, and stop() undoes both. A click disables the button
 * and runs the blocking calibration on a worker thread; the completion callback posts back to the
 * button's thread to re-enable it. Tuning changes either highlight the button or animate two
 * layers of its layered drawable.
 */
package app.preview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.renderscript.RenderScript;
import android.view.View;
import android.widget.ImageView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.myflir.R;

import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.Analytics.AnalyticsEvent;
import app.settings.SettingsManager;

/**
 * Drives the flat field calibration (NUC) button of the preview toolbar.
 */
public class CalibrationPage implements PreviewLifecycle,
        TuningStateListener, DeviceCallback, View.OnClickListener {
    /**
     * Set by onDeviceConnected and used by stop() to detach the tuning listener before
     * unregistering.
     */
    private Device device;
    private ImageView ffcButton;
    private boolean calibrating = false;
    private SettingsManager settings;
    /**
     * Created in onViewCreated from the view's context and destroyed in release().
     */
    private RenderScript renderScript;
    private Context context;

    @Override
    public void start() {
        MyFlirConnection.registerDeviceCallback(this);
    }

    @Override
    public void stop() {
        if (device != null) {
            device.setTuningStateListener(null);
        }
        MyFlirConnection.unregisterDeviceCallback(this);
    }

    @Override
    public void release() {
        if (renderScript != null) {
            renderScript.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The application context is kept rather than the view's, so the field does not hold on to
        // the view's context.
        context = view.getContext().getApplicationContext();
        settings = SettingsManager.getInstance(context);

        ffcButton = view.findViewById(R.id.toolbarFFC);
        ffcButton.setOnClickListener(this);

        renderScript = RenderScript.create(view.getContext());
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void saveState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent(AnalyticsEvent.NUC_STARTED);
        // Stays disabled until the calibration callback re-enables it, so further taps cannot
        // start another calibration meanwhile.
        ffcButton.setEnabled(false);
        final CalibrationCallback ffcCallback = new CalibrationCallback() {
            @Override
            public void onCalibrationPerformed(boolean success) {
                // The callback is reached from the worker thread, so the re-enable is posted to
                // the button's own thread. Both outcomes log completion and re-enable the button,
                // whatever success is.
                ffcButton.post(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.logEvent(AnalyticsEvent.NUC_COMPLETE);
                        ffcButton.setEnabled(true);
                    }
                });
            }
        };
        // calibration blocks, so run it off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                device.forceCalibrate(ffcCallback);
            }
        }).start();
    }

    @Override
    public void onDeviceConnected(Device device) {
        this.device = device;
        device.setTuningStateListener(this);
    }

    @Override
    public void onDeviceDisconnected() {

    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }

    @Override
    public void onTuningStateChanged(TuningState tuningState) {
        // Both layers are looked up by id in the button's drawable, so the cast needs the button
        // image to be a LayerDrawable holding these ids.
        final Drawable chevron =
                ((LayerDrawable) ffcButton.getDrawable())
                        .findDrawableByLayerId(R.id.nuc_chevron);
        final Drawable top = ((LayerDrawable) ffcButton.getDrawable())
                .findDrawableByLayerId(R.id.nuc_top);

        // The animated value runs from 0 to half the button height. For example, a 96 px button
        // gives 0 to 48, so the chevron's top ends at 16 and the top layer's bottom at 48 plus its
        // intrinsic height.
        final ValueAnimator animator = ValueAnimator.ofInt(0, ffcButton.getHeight()/2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                Rect rect = chevron.copyBounds();
                // The chevron keeps its left edge and moves down by a third of the animated value.
                rect.offsetTo(rect.left, animatedValue/3);
                chevron.setBounds(rect);
                rect = top.copyBounds();
                // The top layer keeps its top edge and grows downward by the animated value.
                rect.bottom = animatedValue + top.getIntrinsicHeight();
                top.setBounds(rect);
            }
        });

        // Any tuning state not listed below leaves the button unchanged.
        switch (tuningState) {
            case TUNING_SUGGESTED:
            case TUNING_REQUIRED:
                // With auto calibration on, a suggested or required calibration is neither logged
                // nor highlighted.
                if (!settings.isAutoCalibrate()) {
                    Analytics.logEvent(AnalyticsEvent.NUC_WANTED);
                    ffcButton.setSelected(true);
                }
                break;
            case TUNING_IN_PROGRESS:
                animator.setTarget(chevron);
                animator.start();
                break;
            case TUNED_WITH_OPENED_SHUTTER:
                // reverse() on this newly built animator plays from the end value back to 0, which
                // returns both layers to their rest bounds.
                animator.reverse();
                ffcButton.setSelected(false);
                break;
        }
    }


}
