/*
 * Owns four capture modes and keeps one of them, the current mode, bound to the preview view. The
 * mode index is read from SettingsManager when the view is created and again in start().
 * selectMode stops and releases the outgoing mode before binding the new one and telling ToolsPage
 * whether a timer applies. Timelapse state is kept across switching away in savedTimelapse, and
 * across recreation through the "timelapse" bundle entry. Device connect and disconnect enable or
 * disable the mode button.
 */
package app.preview;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.myflir.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.capture.CaptureListener;
import app.capture.PhotoCaptureControls;
import app.capture.TimelapseCapture;
import app.capture.VideoCapture;
import app.capture.YouTubeLiveFragment;
import app.core.OrientationListener.Orientation;
import app.settings.SettingsManager;

/**
 * Holds the capture modes of the preview screen and switches between them.
 */
public class ModePage implements PreviewLifecycle, DeviceCallback {

    private final ToolsPage toolsPage;
    private View modeButton;
    private PreviewScreen modeListener;
    private View modeLine1;
    private View modeLine2;
    private View rootView;
    private CaptureListener currentMode;
    /**
     * Order matters: a stored capture mode and the saved selection are indexes into this list (0
     * photo, 1 video, 2 live stream, 3 timelapse).
     */
    private final List<CaptureListener> modes = new ArrayList<>();
    private Device device;
    private Parcelable savedTimelapse;

    public CaptureListener getCurrentMode() {
        return currentMode;
    }

    public ModePage(ToolsPage toolsPage, PreviewScreen modeListener) {
        this.modeListener = modeListener;
        this.toolsPage = toolsPage;
        initModes();
    }

    private void initModes() {
        modes.add(new PhotoCaptureControls());
        modes.add(new VideoCapture());
        modes.add(new YouTubeLiveFragment());
        modes.add(new TimelapseCapture());
    }

    /**
     * Both mode lines take the current mode's color, so currentMode must be set before this runs.
     */
    private void updateModeColors() {
        modeLine1.setBackgroundColor(rootView.getResources().getColor(currentMode.getModeColor()));
        modeLine2.setBackgroundColor(rootView.getResources().getColor(currentMode.getModeColor()));
    }

    @Override
    public void start() {
        // The capture mode is read again here, so a mode chosen in settings while stopped takes
        // effect. Selecting first stops and releases the mode bound in onViewCreated, and only
        // then is the new one started.
        selectMode(SettingsManager.getInstance(rootView.getContext()).getCaptureMode());
        currentMode.start();
        MyFlirConnection.registerDeviceCallback(this);

    }

    @Override
    public void stop() {
        currentMode.stop();
        // Disabling also recolors the mode lines through updateModeColors.
        setButtonEnabled(false);
    }

    @Override
    public void release() {
        currentMode.release();
        MyFlirConnection.unregisterDeviceCallback(this);
    }

    @Override
    final public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        // save the mode button for later
        modeButton = rootView.findViewById(R.id.modeButton);

        modeLine1 = view.findViewById(R.id.modeLine1);
        modeLine2 = view.findViewById(R.id.modeLine2);

        // set the initial mode
        final SettingsManager settings = SettingsManager.getInstance(view.getContext());
        int modeIndex = settings.getCaptureMode();
        if (savedInstanceState != null) {
            // Kept until selectMode binds the timelapse mode, which then restores it.
            savedTimelapse = savedInstanceState.getParcelable("timelapse");
        }
        selectMode(modeIndex);
    }

    @Override
    public boolean onBackPressed() {
        if (currentMode instanceof TimelapseCapture) {
            TimelapseCapture timelapse = (TimelapseCapture) currentMode;
            if (timelapse.isOptionsShowing()) {
                timelapse.stopOptions();
                return true;
            }
            if (timelapse.isDimViewShowing()) {
                timelapse.hideDimView();
                return true;
            }
        }
        return false;
    }

    @Override
    final public void saveState(Bundle outState) {
        // Stores the current mode's position in modes, which is -1 only if no mode is current.
        outState.putInt("bundle_tag_selection", modes.indexOf(currentMode));
        if (currentMode instanceof TimelapseCapture) {
            TimelapseCapture t = (TimelapseCapture) currentMode;
            outState.putParcelable("timelapse", t.saveState());
        }
    }

    void setButtonEnabled(boolean enabled) {
        // Recolors before toggling, so the lines match the current mode whether the button is
        // being enabled or disabled.
        updateModeColors();
        modeButton.setEnabled(enabled);
    }

    public void dispatchMeasurements(Collection<Measurement> measurements,
                                     int width, int height) {
        // Every mode receives the measurements and frame size, not only the current one.
        for (final CaptureListener m : modes) {
            m.attachMeasurements(measurements, width, height);
        }
    }

    public void selectMode(int index) {
        // An index outside 0 to 3 throws from List.get before the current mode is touched.
        CaptureListener newMode = modes.get(index);

        if (currentMode != null) {
            // The timelapse state is saved before stop and release, so it can be restored when
            // that mode is selected again.
            if (currentMode instanceof TimelapseCapture) savedTimelapse = ((TimelapseCapture) currentMode).saveState();
            currentMode.stop();
            currentMode.release();
        }

        currentMode = newMode;
        currentMode.bindView(rootView);

        // The tools page shows the timer only for modes that support one.
        toolsPage.setTimerAvailable(currentMode.supportsTimer());

        // if we're switching in a previous timelapse instance, restore state.
        if (savedTimelapse != null && currentMode instanceof TimelapseCapture) {
            TimelapseCapture t = (TimelapseCapture) currentMode;
            t.restoreState(savedTimelapse);
        }

        updateModeColors();
    }

    public void applyOrientation(Orientation orientation) {
        // Every mode, including inactive ones, gets the new rotation in degrees.
        for (final CaptureListener m : modes) {
            m.onOrientationChanged(orientation.getDegrees());
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        this.device = device;
        // Enabling also recolors the mode lines to the current mode.
        setButtonEnabled(true);
    }

    @Override
    public void onDeviceDisconnected() {
        setButtonEnabled(false);
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }
}
