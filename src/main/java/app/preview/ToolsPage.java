/*
 * Runs the tool row of the preview screen: torch and timer toggles, a settings button, and tips
 * and community images that open web pages chosen by brand and model. The torch and timer stay
 * disabled until onDeviceConnected, which restores their states from preferences, syncs the torch
 * with the device and listens for device torch changes. stop() and onDeviceDisconnected clear the
 * device and disable the toggles again. Toggle changes are written to preferences and logged as
 * analytics events. A torch switch is delayed, then sent to the device torch or to the phone's
 * first camera. ModePage tells this page whether the current mode supports a timer.
 */
package app.preview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.ForegroundApplication;
import com.zentetor.monarch.ui.SimpleWebActivity;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.MultiToggleImageButton;
import com.zentetor.myflir.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import app.core.OrientationListener.Orientation;
import app.settings.SettingsManager;

/**
 * Torch, timer, settings, tips and community controls of the preview screen.
 */
public class ToolsPage implements
        MultiToggleImageButton.OnStateChangeListener,
        PreviewLifecycle,
        DeviceCallback,
        View.OnClickListener,
        TorchStateListener {

    private MultiToggleImageButton torchButton;
    private MultiToggleImageButton timerButton;
    private Device device;
    private View settingsButton;
    /**
     * Set through setTimerAvailable and applied to the timer button only while a device is
     * connected.
     */
    private boolean timerAvailable;
    private final Context context;
    /**
     * The last orientation applied by rotateControls; the controls start in portrait.
     */
    private Orientation orientation = Orientation.PORTRAIT;
    private final SettingsManager prefs;
    private final ColorFilter tintFilter;

    public ToolsPage(Context context) {
        this.context = context;
        prefs = SettingsManager.getInstance(context);

        final int activeTint = context.getColor(R.color.color_accent_subtle);
        tintFilter = new PorterDuffColorFilter(activeTint, PorterDuff.Mode.SRC_ATOP);
    }

    private void disableControls() {
        torchButton.setEnabled(false);
        timerButton.setEnabled(false);

    }

    /**
     * Picks the page from Build.BRAND and, for one brand, from the model string; any other brand
     * gets the general training page. The view argument plays no part.
     */
    private void openTipsPage(String model,View v) {
        String url;
        // This brand check is exact and case-sensitive, while the next branch compares lower-cased
        // brand names.
        if (Build.BRAND.equals("Cat")) {
            if (model.contains("S62")) {
                url = "https://phone-tips.example/s62pro-tips/";
            } else {
                url = "https://tips.phone-vendor.example";
            }
        } else if (Build.BRAND.toLowerCase().equals("blackview")
                || Build.BRAND.toLowerCase().equals("alps")) {
            url = "http://bbs.vendor-forum.example/";
        } else {
            url = "https://www.thermal-camera.example/support-center/training/";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no browser installed, fall back to the in-app web view
            i = new Intent(context, SimpleWebActivity.class);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
    }

    private void openCommunityPage(String model, View v) {
        String url;
        // Model checks come before the brand checks, so a matching model wins whatever the brand.
        if (model.contains("Armor") || model.contains("A18") || model.contains("A19")) {
            url = "https://www.rugged-phone.example/event/community.html"
                + "?utm_source=PartnerDevices"
                + "&utm_medium=app"
                + "&utm_campaign=Armor9";

        } else if (Build.BRAND.equals("Cat")) {
            url = "https://community.phone-vendor.example/";
        } else if (Build.BRAND.toLowerCase().equals("blackview")
                || Build.BRAND.toLowerCase().equals("alps")) {
            url = "http://bbs.vendor-forum.example/";
        } else {
            url = "https://www.thermal-camera.example/support-center/training/";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no browser installed, fall back to the in-app web view
            i = new Intent(context, SimpleWebActivity.class);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
    }

    /**
     * Switches the torch 200 ms later on the looper of the calling thread. State 1 means on, and
     * any other state means off.
     */
    private void scheduleTorch(final int state) {
        final boolean on = state == 1;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop() and a disconnect set device to null, so a switch pending after them or
                // before a connect is dropped.
                if (device == null) {
                    return;
                }
                setTorchMode(on);
            }
        }, 200);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTorchMode(final boolean on) {
        try {
            if (device != null && device.hasTorch()) { // device overrides everything
                device.setTorchMode(on);
            } else { // use camera API2
                final CameraManager manager =
                        (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                // With no device torch, the phone's first listed camera is used; with no cameras,
                // nothing happens.
                if (manager != null && manager.getCameraIdList().length > 0) {
                    manager.setTorchMode(manager.getCameraIdList()[0], on);
                }
            }
        } catch (CameraAccessException | IllegalArgumentException | NoSuchMethodError e) {
            // Failures are only printed, so the button and the saved preference keep the requested
            // state even when the torch did not switch.
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        MyFlirConnection.registerDeviceCallback(this);
    }

    @Override
    public void stop() {
        MyFlirConnection.unregisterDeviceCallback(this);
        // Clearing the device makes any pending scheduled torch switch return early, and stops
        // setTimerAvailable from enabling the timer.
        device = null;
        disableControls();
    }

    @Override
    public void release() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get reference to settings button and set onClickListener
        settingsButton = view.findViewById(R.id.optionSettings);
        settingsButton.setOnClickListener(this);

        // get reference to torch button and set its state change listener
        torchButton = view.findViewById(R.id.optionTorch);
        torchButton.setStateChangeListener(this);
        // Starts disabled; onDeviceConnected enables it.
        torchButton.setEnabled(false);

        boolean hasFlash = view.getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // hide button on devices without torch
        torchButton.setVisibility(hasFlash ? View.VISIBLE : View.GONE);

        timerButton = view.findViewById(R.id.optionTimer);
        // The saved countdown unit is restored before the listener is attached.
        timerButton.setState(prefs.getCountdownUnit(), true);
        timerButton.setStateChangeListener(this);
        timerButton.setEnabled(false);

        ImageView tipsimage = view.findViewById(R.id.tipsTricks);
        // The model string decides which tips image is shown and, for one model family, which
        // community image. Models that match nothing keep the layout's images.
        String model = new ForegroundApplication().getDeviceModel();
        if (model.equals("S61")) {
            tipsimage.setImageResource(R.drawable.tips_cats61);
        } else if (model.equals("S62 Pro")) {
            tipsimage.setImageResource(R.drawable.tips_cats62);
        } else if (model.contains("Pixavi Thermal")) {
            tipsimage.setImageResource(R.drawable.tips_bartec);
        } else if (model.contains("Armor") || model.contains("A18") || model.contains("A19")) {
            tipsimage.setImageResource(R.drawable.tips_armor);
            ImageView communityImg = view.findViewById(R.id.community);
            communityImg.setImageResource(R.drawable.community_armor);
        }

        // The lambdas capture model, so the pages opened later use the value read here.
        tipsimage.setOnClickListener(v-> openTipsPage(model, v));

        View communityImg = view.findViewById(R.id.community);
        communityImg.setOnClickListener(v-> openCommunityPage(model, v));

    }

    @Override
    public void onStateChanged(View button, int state) {
        String action = null;
        // Every logged event carries ScreenName Tools; the timer case also adds DelayTime.
        final HashMap<String, String> map = new HashMap<String, String>() {
            {
                put("ScreenName", "Tools");
            }
        };

        switch (button.getId()) {
            case R.id.optionTimer:
                action = "TapTimer";
                // The toggle state is also the index into timer_values. For example, state 2 logs
                // the third array entry as DelayTime.
                prefs.setCountdownUnit(state);
                int[] timerValues;
                try {
                    timerValues = context.getResources().getIntArray(R.array.timer_values);
                    map.put("DelayTime", String.valueOf(timerValues[state]));
                } catch (Resources.NotFoundException
                        | ArrayIndexOutOfBoundsException e) {
                    // A missing array or a state past its end only drops DelayTime: the unit is
                    // already saved and the event is still logged.
                    e.printStackTrace();
                }
                break;
            case R.id.optionTorch:
                action = "TapFlashLight";
                // The preference is saved at once, while the switch itself runs after the delay.
                scheduleTorch(state);
                prefs.setTorchOn(state == 1);
                break;
        }

        if (action != null) {
            Analytics.logEvent(action, map);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void saveState(Bundle outState) {
        // save the torch state
        prefs.setTorchOn(torchButton.getState() == 1);

        // save the timer state
        prefs.setCountdownUnit(timerButton.getState());

    }

    protected void openSettings() {
        // start settings activity when the settings button is clicked
        Intent i = new Intent(context, SettingsActivity.class);
        // NEW_TASK lets startActivity run from a context that is not an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.optionSettings:
                openSettings();
                break;
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        this.device = device;
        torchButton.setEnabled(true);
        // Enabled only if the current mode supports a timer.
        timerButton.setEnabled(timerAvailable);

        // Restores both toggles from preferences before the torch sync below.
        timerButton.setState(prefs.getCountdownUnit(), false);
        torchButton.setState(prefs.isTorchOn() ? 1 : 0, false);

        /* sync the device torch state with torch button state */
        if (prefs.isTorchOn()) {
            // A saved on state wins: the torch is switched on at once, without the delay used for
            // taps.
            setTorchMode(true);
        } else if (this.device.torchIsOn()) {
            // Otherwise the button follows whatever the device torch reports.
            torchButton.setState(1, false);
        } else {
            torchButton.setState(0, false);
        }

        /* listen for torch state on the device in case it changes. */
        this.device.setTorchStateListener(this);
    }

    @Override
    public void onDeviceDisconnected() {
        // As in stop(): no pending torch switch or timer availability reaches the gone device.
        device = null;
        disableControls();
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }

    @Override
    public void onTorchStateChanged(boolean on) {
        // set the button state to reflect the new torch state
        if (on) {
            // Only the button changes; preferences pick this up on the next saveState or user
            // toggle.
            torchButton.setState(1, false);
        } else {
            torchButton.setState(0, false);
        }
    }

    public void rotateControls(Orientation newOrientation) {
        final int oldRotation = orientation.getDegrees();
        orientation = newOrientation;
        final int newRotation = newOrientation.getDegrees();
        // The turn is the difference between the old and new orientation degrees.
        int diff = newRotation - oldRotation;
        Collection<View> allButtons = new HashSet<>();
        allButtons.add(timerButton);
        allButtons.add(torchButton);
        allButtons.add(settingsButton);
        // Worked example: going from 0 to 270 gives diff 270, and (-270) % 180 is -90, so the
        // buttons turn 90 degrees back. Going from 270 to 0 gives -270, which becomes 90.
        if (Math.abs(diff) > 180) {
            // turn the short way round
            diff = -1 * diff % 180;
        }
        // Only the timer, torch and settings buttons rotate; the tips and community images stay as
        // they are.
        for (final View button : allButtons) {
            button.animate().rotationBy(diff).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // snap to the exact target rotation
                    button.setRotation(newRotation);
                }
            }).start();
        }
    }

    public void setTimerAvailable(boolean available) {
        timerAvailable = available;
        // While disconnected, the flag is only stored, and onDeviceConnected applies it later.
        if (device != null) {
            timerButton.setEnabled(available);
        }
    }

}
