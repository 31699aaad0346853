/*
 * Shared shutter logic for the capture modes: it looks up the views, turns shutter presses into a
 * countdown or a capture, and tracks the connected device. bindView must run first, because it
 * finds every view that the other methods use and fetches the settings. Subclasses supply
 * setupViews, bindModeView, onShutterTapped and hasStorageSpace. A press goes through
 * onShutterPressed, which checks captureEnabled, free storage and the timer setting, then calls
 * onShutterTapped at once or when the countdown finishes. start and stop flip shutterReady, which
 * gates queued shutter-image changes.
 */
package app.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import app.media.CaptureFiles;

import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.widget.CountDownView;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.myflir.R;

import java.util.Collection;

/**
 * Registers as device callback in bindView and start and unregisters in stop and release.
 * getDevice is null until a device connects, and again after disconnect or destroy.
 */
abstract class CaptureControls implements CaptureListener, DeviceCallback {

    private SettingsManager settings;
    private View dimView;
    private ShutterButton shutterButton;
    private View paletteButton;
    private View galleryButton;

    private View modeButton;
    /**
     * Changed only by setEnabled; bindView resets it to false, so presses are ignored until
     * setEnabled(true) is called.
     */
    private boolean captureEnabled;
    private Device device;

    /**
     * Written by disableAutoShutter and read by restoreAutoShutter, which re-enables auto shutter
     * only when this is true.
     */
    private boolean autoShutterWasOn = false;

    private CountDownView countDownView;
    /**
     * Last value from onOrientationChanged; it stays 0 until the first orientation callback.
     */
    private int rotation;
    private boolean shutterReady; // false while stopped: posted shutter images are then dropped

    private void setShutterButtonEnabled(boolean enabled) {
        shutterButton.setEnabled(enabled);
    }

    abstract void setupViews(View view);
    abstract void bindModeView();

    final View getPaletteButton() {
        return paletteButton;
    }
    /**
     * The context comes from the shutter view, so this works only after bindView.
     */
    final Context getContext() {
        return shutterButton.getContext();
    }
    final Device getDevice() {
        return device;
    }

    protected int getRotation() {
        return rotation;
    }

    final ShutterButton getShutter() {
        return shutterButton;
    }

    /**
     * With this default, pressShutter(true) is ignored unless a subclass overrides it.
     */
    public boolean allowsCapture() {
        return false;
    }

    final boolean isCountingDown() {
        return countDownView.isCounting();
    }

    public abstract void onShutterTapped();

    public final void scanMedia(Uri uri, CaptureFiles.MediaType mediaType) {
        MediaScanner.insertMediaEntry(uri, mediaType, getContext());
    }

    protected void restoreAutoShutter() {
        // Restores only what disableAutoShutter saw as on, then clears the flag, so a second
        // restore does nothing.
        if(autoShutterWasOn && getDevice() != null) {
            Device.DeviceConfig deviceConfig = getDevice().getDeviceConfig();
            deviceConfig.setAutoShutter(true);
            getDevice().setDeviceConfig(deviceConfig);
            autoShutterWasOn = false;
        }
    }

    final void onCaptureDone() {
    }
    final void fadeDimView() {
        dimView.setAlpha(0f);
        dimView.setVisibility(View.VISIBLE);
        dimView.setBackgroundColor(Color.WHITE); // necessary to fade out black, otherwise its unnoticeable
        // Alpha flashes up to 0.8 and then falls back to 0 in steps over 850 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(dimView, "alpha", 0f, 0.8f, 0.6f, 0.5f, 0f);
        animator.setDuration(850);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Clears the white tint once the flash ends, so the view no longer shows white.
                dimView.setBackgroundColor(Color.TRANSPARENT);
                dimView.setAlpha(1f);
            }
        });
        animator.start();
    }
    final void animateShutterImage(final int icon) {
        // Posted to the shutter's thread; any running animation on the old drawable is stopped
        // before the swap, and the new drawable is started whether it is the platform or the
        // compat type.
        shutterButton.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so an image change queued before stop is
                // dropped.
                if(shutterReady) {
                    Drawable drawable = shutterButton.getDrawable();
                    if(drawable instanceof AnimatedVectorDrawable) {
                        ((AnimatedVectorDrawable)drawable).stop();
                    }
                    shutterButton.setImageResource(icon);
                    drawable = shutterButton.getDrawable();
                    if(drawable instanceof AnimatedVectorDrawable) {
                        ((AnimatedVectorDrawable) drawable).start();
                    } else if (drawable instanceof AnimatedVectorDrawableCompat) {
                        ((AnimatedVectorDrawableCompat) drawable).start();
                    }
                }
            }
        });
    }

    final void setShutterDrawable(Drawable drawable) {
        shutterButton.setImageDrawable(drawable);
    }

    protected abstract boolean hasStorageSpace();


    protected void disableAutoShutter() {
        // Without a device there is no config to change and the saved flag keeps its old value.
        if(getDevice() == null) {
            Logme.w(getClass().getSimpleName(), "disableAutoShutter() called with device == null - ignoring");
            return;
        }
        Device.DeviceConfig deviceConfig = getDevice().getDeviceConfig();
        // Saves the current state before turning it off, so calling this twice before a restore
        // would record false and lose the earlier on state.
        this.autoShutterWasOn = deviceConfig.isAutoShutter();
        deviceConfig.setAutoShutter(false);
        getDevice().setDeviceConfig(deviceConfig);
    }

    protected void showErrorToast(CaptureError error) {
        int message;
        // Only INSUFFICIENT_STORAGE has its own message; GENERAL and any other value get the
        // unknown-error text.
        switch(error) {
            case INSUFFICIENT_STORAGE:
                message = R.string.toast_insufficient_storage_error;
                break;
            default:
                message = R.string.toast_unknown_error;
                break;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    final void startCountdown(int seconds) {
        countDownView.startCountDown(seconds);
        // When the countdown ends, the capture goes through onShutterTapped, the same path an
        // immediate press takes.
        countDownView.setCountDownStatusListener(new CountDownView.CountDownListener() {
            @Override
            public void onCountDownFinished() {
                onShutterTapped();
            }
        });
    }

    @Override
    public void start() {
        shutterReady = true;
        MyFlirConnection.registerDeviceCallback(this);
    }

    @Override
    public void stop() {
        shutterReady = false;
        MyFlirConnection.unregisterDeviceCallback(this);
        // Cancelling here keeps a running countdown from firing onShutterTapped after the controls
        // stop.
        cancelCountdown();
    }

    @Override
    public void release() {
        MyFlirConnection.unregisterDeviceCallback(this);
        getShutter().removeListener(this);
        // getDevice returns null after this until onDeviceConnected runs again.
        device = null;
    }

    @Override
    public void onOrientationChanged(int newRotation) {
        this.rotation = newRotation;
    }

    @Override
    public void onShutterPressed(ShutterButton shutterButton) {
        // Disabled and low-storage presses stop here, before any countdown is started or
        // cancelled; a low-storage press still stops a running recording (activated).
        if(!captureEnabled) {
            return;
        }
        if(!hasStorageSpace() && !getShutter().isActivated()) {
            showErrorToast(CaptureError.INSUFFICIENT_STORAGE);
            return;
        }
        if(supportsTimer()) {
            // Index 0 means no timer. For example, an index of 2 on a shutter that is not
            // activated starts a countdown of timer_values[2] seconds; any press during a
            // countdown only cancels it.
            int timerIndex = settings.getCountdownUnit();
            if(isCountingDown()) {
                cancelCountdown();
                return;
            } else if(timerIndex > 0 && !getShutter().isActivated()) {
                // The unit must be a valid index into timer_values; the value is passed on as
                // seconds.
                int timerValue = getContext().getResources().getIntArray(R.array.timer_values)[timerIndex];
                startCountdown(timerValue);
                return;
            }
        }
        // Reached when the mode has no timer, the timer index is 0, or the shutter is activated.
        onShutterTapped();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void pressShutter(boolean touching) {
        if(!touching || allowsCapture()) {
            onShutterPressed(getShutter());
        }
    }

    @Override
    public void deactivate() {
        shutterButton.setVisibility(View.GONE);
    }

    @Override
    public void activate() {
        shutterButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void bindView(View view) {
        // shutterReady is set before setupViews, so the shutter image that subclasses queue there
        // is applied; the views are found before the subclass hooks run because those hooks use
        // them.
        shutterReady = true;
        captureEnabled = false;
        dimView = view.findViewById(R.id.dimView);
        paletteButton = view.findViewById(R.id.paletteButton);
        galleryButton = view.findViewById(R.id.galleryButton);
        modeButton = view.findViewById(R.id.modeButton);
        countDownView = view.findViewById(R.id.countDownView);
        shutterButton = view.findViewById(R.id.shutter);
        // The shutter starts disabled and is enabled later through setEnabled.
        shutterButton.setEnabled(false);
        settings = SettingsManager.getInstance(view.getContext());
        setupViews(view);
        bindModeView();
        MyFlirConnection.registerDeviceCallback(this);
        getShutter().addListener(this);
    }

    @Override
    public void onDeviceConnected(Device connectedDevice) {
        // Only stores the device; the shutter is not enabled here.
        this.device = connectedDevice;
    }

    @Override
    public void onDeviceDisconnected() {
        device = null;
        // Disables the shutter and cancels any countdown, so a finishing countdown cannot capture
        // without a device.
        shutterButton.setEnabled(false);
        cancelCountdown();
    }

    @Override
    public void attachMeasurements(Collection<Measurement> collection, int width, int height) {    }

    @Override
    public void setEnabled(boolean enabled) {
        this.captureEnabled = enabled;
        // The null check lets setEnabled run before bindView while still recording captureEnabled;
        // the button is only updated, on its own thread, when its state differs.
        if(shutterButton != null && shutterButton.isEnabled() != enabled) {
            this.shutterButton.post(() -> {
                setShutterButtonEnabled(enabled);
            });
        }
    }

    final void cancelCountdown() {
        countDownView.cancelCountDown();
    }

    final View getGalleryButton() {
        return galleryButton;
    }

    final View getModeButton() {
        return modeButton;
    }
}
