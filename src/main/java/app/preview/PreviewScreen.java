/*
 * Drives the live preview toolbar and settings panel: onViewCreated binds the toolbar buttons,
 * device callbacks enable or disable them, and taps go to the device, the settings store, the
 * temperature span or the host. Call onViewCreated before anything else, since it assigns every
 * view field used elsewhere. start registers the device and span callbacks, stop drops the span
 * listener and the device, and release unregisters the device callback. The panel's state lives in
 * the settings view's visibility, the settings icon animator and an optional
 * settingsClickListener, which openSettings, resetToolbar and closeSettings keep in step.
 */
package app.preview;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.TemperatureSpan;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.widget.MultiToggleImageButton;
import com.zentetor.monarch.widget.SettingsView;
import com.zentetor.myflir.R;

import java.util.EnumSet;

import app.animation.AnimationHelper;
import app.core.OrientationListener;
import features.FeatureFlag;
import graphics.AnimatedIconDrawable;
import app.settings.SettingsManager;

public final class PreviewScreen implements PreviewLifecycle, View.OnClickListener, DeviceCallback, MultiToggleImageButton.OnStateChangeListener, TemperatureSpan.SpanChangeListener {
    /**
     * Evaluated once when the class loads; resetToolbar checks it to decide whether the gain
     * button is shown.
     */
    private static EnumSet<FeatureFlag> enabledFeatures = FeatureFlag.getEnabledFlags();

    /**
     * Implemented by the screen's owner; both toggles return the new on/off state, which becomes
     * the matching button's selected state.
     */
    public interface PreviewHost {
        boolean toggleMeasurementBar();
        boolean toggleImageModes();
        void onSettingsOpened();
    }

    private Bundle savedState;
    private PreviewHost host;
    /**
     * Time in milliseconds of the last tap that onClick accepted; 0 means no tap yet, so the next
     * one always passes the 500 ms debounce.
     */
    private long lastClickTime;
    private View ffcButton;
    private View gainButton;
    private View irScaleButton;
    private View spanLockButton;
    private View modeInfoLabel;
    private View measSpotButton;
    private View blendingButton;
    private Device device;
    private View rootView;
    private View modeLine;
    /**
     * Set by openSettings; while non-null, a tap on the settings button goes to this listener
     * instead of opening the panel, and resetToolbar clears it.
     */
    private View.OnClickListener settingsClickListener;
    private ImageView settingsButton;
    private View contentView;
    private View settingsRow;
    private SettingsView settingsView;
    private ValueAnimator rotateAnimator;
    private AnimatedIconDrawable settingsDrawable;
    /**
     * Starts as portrait; onOrientationChanged measures each turn from the value stored here.
     */
    private OrientationListener.Orientation orientation = OrientationListener.Orientation.PORTRAIT;
    private ProgressBar waitingProgress;

    public PreviewScreen(PreviewHost host) {
        this.host = host;
    }

    private void showSettings() {
        // The cast requires the mode line's background to be a ColorDrawable; its color is copied
        // to the settings panel's line.
        ColorDrawable background = (ColorDrawable)this.modeLine.getBackground();
        this.settingsView.setLineColor(background.getColor());

        this.settingsView.showAll();
        // Routes taps on the settings row to onClick while the panel is open; hideSettingsView
        // removes this listener again.
        this.settingsRow.setOnClickListener(this);
        this.host.onSettingsOpened();
        // Passing null leaves settings-button taps to onClick's own open and close logic; the call
        // also starts the icon's rotate animation.
        this.openSettings(null);
    }

    private void closeSettings() {
        this.hideSettingsView();
        this.resetToolbar();
    }

    private static void onGainModeChanged(boolean gain) {
    }

    /**
     * Sends the button's current selected state to the device and disables the button until
     * onTelemetryReceived re-enables it. The stored high-gain setting is the inverse of the
     * selected state, and it is saved even with no device attached.
     */
    private void toggleGain(View view) {
        boolean selected = view.isSelected();
        if (this.device != null) {
            view.setEnabled(false);
            this.device.setGainMode(selected, (gain) -> onGainModeChanged(gain));
        }
        SettingsManager.getInstance(view.getContext()).setHighGainMode(!selected);
    }

    /**
     * Flips the button, shows or hides the live IR scale view to match, and saves the choice; this
     * works with or without a device.
     */
    private static void toggleIrScale(View rootView, View view) {
        boolean newValue = !view.isSelected();
        view.setSelected(newValue);
        rootView.findViewById(R.id.liveIrScale).setVisibility(newValue ? View.VISIBLE : View.GONE);
        SettingsManager.getInstance(view.getContext()).setShowIrScale(newValue);
    }

    /**
     * Closes the panel first, then mirrors the host's returned state on the spot button.
     */
    private void toggleSpot(View view) {
        this.closeSettings();
        this.measSpotButton.setSelected(this.host.toggleMeasurementBar());
    }

    private void toggleBlending(View view) {
        this.closeSettings();
        this.blendingButton.setSelected(this.host.toggleImageModes());
    }

    /**
     * Rotates every toolbar child except the settings button, which has its own animator, by the
     * turn between the old and new orientation.
     */
    public void onOrientationChanged(OrientationListener.Orientation orientation) {
        final int oldDegrees = this.orientation.getDegrees();
        this.orientation = orientation;
        final int degrees = this.orientation.getDegrees();

        int delta = degrees - oldDegrees;
        // Keeps the turn short: going from 270 to 0 degrees gives a delta of -270, which becomes
        // 270 % 180 = 90, and going from 0 to 270 gives -270 % 180 = -90.
        if (Math.abs(delta) > 180) {
            delta = -delta % 180;
        }

        ViewGroup toolbar = this.rootView.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            if (child != this.settingsButton) {
                child.animate().rotationBy(delta).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the exact target angle when each animation ends, so the final
                        // rotation equals the orientation's degrees even if animations overlap.
                        child.setRotation((float) degrees);
                    }
                }).start();
            }
        }
    }

    // LIFE CYCLE
    @Override
    public void start() {
        MyFlirConnection.registerDeviceCallback(this);
        // Resetting the time lets the first tap after a restart pass the debounce.
        this.lastClickTime = 0;
        FrameRenderer.getTemperatureSpan().addSpanChangeListener(this);
    }

    // LIFE CYCLE
    @Override
    public void stop() {
        // The device callback stays registered until release, so onDeviceConnected can still set
        // the device after stop.
        this.closeSettings();
        this.device = null;
        FrameRenderer.getTemperatureSpan().removeSpanChangeListener(this);
    }

    // LIFE CYCLE
    @Override
    public void release() {
        MyFlirConnection.unregisterDeviceCallback(this);
    }

    // LIFE CYCLE
    @Override
    public void onViewCreated(View rootView, Bundle savedState) {
        this.rootView = rootView;
        modeLine = rootView.findViewById(R.id.modeLine1);
        ffcButton = rootView.findViewById(R.id.toolbarFFC);
        gainButton = rootView.findViewById(R.id.ic_gain_button);
        gainButton.setOnClickListener(v -> toggleGain(v));
        irScaleButton = rootView.findViewById(R.id.ic_ir_scale_button);
        waitingProgress = rootView.findViewById(R.id.previewWaitingProgress);
        irScaleButton.setOnClickListener(v -> toggleIrScale(rootView, v));
        spanLockButton = rootView.findViewById(R.id.ic_span_lock_button);
        spanLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !v.isSelected();
                // Auto-adjust is set to the button's current selected state, so tapping a selected
                // button turns auto-adjust back on. The button's own selection changes only later,
                // through onSpanLockChange.
                FrameRenderer.getTemperatureSpan().setAutoAdjust(!newValue);
            }
        });
        measSpotButton = rootView.findViewById(R.id.ic_meas_spot);
        measSpotButton.setOnClickListener(v -> toggleSpot(v));
        blendingButton = rootView.findViewById(R.id.ic_blending_mode);
        blendingButton.setOnClickListener(v -> toggleBlending(v));
        settingsView = rootView.findViewById(R.id.settingsView);
        settingsButton = rootView.findViewById(R.id.toolbarSettings);
        settingsDrawable = new AnimatedIconDrawable(rootView.getContext());
        settingsButton.setImageDrawable(settingsDrawable);
        settingsButton.setOnClickListener(this);
        // Runs from 0 to 1; each frame sets the icon's progress and turns the button by value * 90
        // degrees, so 0.5 gives 45 degrees.
        rotateAnimator = ValueAnimator.ofFloat(0, 1);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                settingsDrawable.setProgress(value);
                settingsButton.setRotation(value * 90.0F);
            }
        });
        contentView = rootView.findViewById(R.id.content);
        settingsRow = rootView.findViewById(R.id.widget_settings_row);
        modeInfoLabel = rootView.findViewById(R.id.toolbarModeInfoLabel);
        this.savedState = savedState;

        // Every control stays disabled until onDeviceConnected, and gain and FFC stay disabled
        // until telemetry arrives.
        ffcButton.setEnabled(false);
        measSpotButton.setEnabled(false);
        blendingButton.setEnabled(false);
        irScaleButton.setEnabled(false);
        spanLockButton.setEnabled(false);
        gainButton.setEnabled(false);
    }

    @Override
    public void onStateChanged(View view, int state) {
        // Measurements are refreshed only when a device is present; without a device, every state,
        // 1 or otherwise, does nothing.
        if (state == 1 && this.device == null) return;
        if (this.device != null) {
            this.device.refreshMeasurements();
        }
    }

    // LIFE CYCLE
    @Override
    public boolean onBackPressed() {
        if (this.settingsView.isShown()) {
            this.closeSettings();
            return true;
        }
        else {
            return false;
        }
    }

    // LIFE CYCLE
    @Override
    public void saveState(Bundle outState) {
        // Writes back the bundle given to onViewCreated, so saved state passes through unchanged;
        // nothing is added if that bundle was null.
        if (this.savedState != null) {
            outState.putAll(this.savedState);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the waiting spinner shows or within 500 ms of the last accepted
        // tap; a tap at 1300 after one at 1000 is dropped.
        if (this.waitingProgress.getVisibility() == View.VISIBLE) return;
        long now = System.currentTimeMillis();
        if (this.lastClickTime != 0 && (now - this.lastClickTime) < 500) {
            return;
        }
        this.lastClickTime = now;
        int id = view.getId();
        switch(id) {
            // With no listener and the panel hidden, the panel opens. If the panel is already
            // visible, control falls through to the content case and closes it.
            case R.id.toolbarSettings: {
                if (this.settingsClickListener != null) {
                    this.settingsClickListener.onClick(view);
                    return;
                } else {
                    if (this.settingsView.getVisibility() != View.VISIBLE) {
                        this.showSettings();
                        return;
                    }
                }
            }
            case R.id.content:
                this.closeSettings();
                return;
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        this.device = device;
        // Gain and FFC stay disabled here; onTelemetryReceived enables them once it reports the
        // spinner hidden.
        this.measSpotButton.setEnabled(true);
        this.blendingButton.setEnabled(true);
        this.irScaleButton.setEnabled(true);
        this.spanLockButton.setEnabled(true);
        this.gainButton.setEnabled(false);
        this.ffcButton.setEnabled(false);
    }

    @Override
    public void onDeviceDisconnected() {
        // The device is cleared before closeSettings, so resetToolbar skips restoring button
        // visibility.
        this.device = null;
        this.closeSettings();
        this.ffcButton.setEnabled(false);
        this.measSpotButton.setEnabled(false);
        this.blendingButton.setEnabled(false);
        this.irScaleButton.setEnabled(false);
        this.spanLockButton.setEnabled(false);
        this.gainButton.setEnabled(false);
    }

    @Override
    public void onPaletteChange() {
    }

    @Override
    public void onSpanChange(double tempMin, double tempMax) {
    }

    @Override
    public void onSpanLockChange(final boolean locked) {
        // Posting to the button runs the selection change on the UI thread, whatever thread the
        // span reports from.
        spanLockButton.post(new Runnable() {
            @Override
            public void run() {
                spanLockButton.setSelected(locked);
            }
        });
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean gainMode, boolean waitingProgressVisible) {
        // This also re-enables the gain button that toggleGain disabled; the button is selected
        // when gainMode is false.
        this.ffcButton.setEnabled(!waitingProgressVisible);
        this.gainButton.setEnabled(!waitingProgressVisible);
        this.gainButton.setSelected(!gainMode);
    }

    public void resetToolbar() {
        // Button visibility is restored only while a device is attached, and the gain button is
        // shown only when the LowGain flag is enabled.
        if (this.device != null) {
            this.ffcButton.setVisibility(View.VISIBLE);
            this.blendingButton.setVisibility(View.VISIBLE);
            this.measSpotButton.setVisibility(View.VISIBLE);
            if (!enabledFeatures.contains(FeatureFlag.LowGain)) {
                this.gainButton.setVisibility(View.GONE);
            }
            else {
                this.gainButton.setVisibility(View.VISIBLE);
            }
            this.irScaleButton.setVisibility(View.VISIBLE);
        }
        this.settingsClickListener = null;
        // Reverses the icon animation only if it has moved from 0, so an already closed icon
        // doesn't animate again.
        if (this.rotateAnimator.getAnimatedFraction() != 0.0F) {
            this.rotateAnimator.reverse();
        }
    }

    public void openSettings(View.OnClickListener listener) {
        this.settingsClickListener = listener;
        this.rotateAnimator.start();
    }

    public void fadeModeInfo() {
        // Guards against a call before onViewCreated has found the label.
        if (this.modeInfoLabel != null) {
            AnimationHelper.fadeOut(this.modeInfoLabel).start();
        }
    }

    public void hideSettingsView() {
        // Does nothing if the panel isn't on screen, which leaves the row's click listener as it
        // is.
        if (this.settingsView.isShown()) {
            this.settingsView.hideAll();
            this.settingsRow.setOnClickListener(null);
        }
    }

    /**
     * Lets callers move the debounce window; passing 0 lets the next tap through at once.
     */
    public void setLastClickTime(long milliTime) {
        this.lastClickTime = milliTime;
    }
}
