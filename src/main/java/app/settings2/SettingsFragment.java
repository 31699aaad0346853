/*
 * Shows the app's settings and writes each change to SettingsManager and, when a device is
 * connected, to that device's configuration. onCreate gets the settings store and click listener,
 * onViewCreated wires the rows and switches, and refreshSwitches copies stored values into them.
 * Device callbacks, registered in onActivityCreated and removed in onDestroy, keep the device
 * field current. An emissivity choice goes from the dialog through emissivityListener to storage,
 * the device and the label. Turning location on may first request a runtime permission and wait
 * for onRequestPermissionsResult; most taps also log an analytics event.
 */
package app.settings2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.myflir.R;

import java.util.HashMap;

import app.core.DeviceUtils;
import app.core.LocationFinder;
import app.measure.ui.AlignmentFragment;
import app.measure.ui.EmissivityDialogFragment;
import app.measure.ui.EmissivityPreset;
import app.measure.ui.ValueListener;
import app.settings.SettingsManager;
import features.FeatureFlag;

/**
 * Fragment that displays the list of settings available in the app.
 */
public class SettingsFragment extends Fragment implements DeviceCallback {

    /** Connected device, if any. */
    private Device device;

    /** Id for our location permission request. */
    private static final int PERMISSION_REQUEST_LOCATION = 21;

    /** The TextView that displays the currently-selected emissivity. */
    private TextView emissivityText;

    /** Listener for the emissivity value changing in our emissivity dialog. */
    private ValueListener emissivityListener = new ValueListener() {
        @Override
        public void onValueChanged(int index, Double value) {
            // Indices past the last preset are dropped before anything is stored, so the
            // values()[index] lookups below and in updateEmissivityText stay in range.
            if (index >= EmissivityPreset.values().length) {
                return;
            }
            // The index is always stored. The custom value is stored and applied only for CUSTOM
            // with a non-null value; any other case, CUSTOM with a null value included, applies
            // that preset's own value to the device.
            settingsStore.setEmissivityIndex(index);
            if (value != null && index == EmissivityPreset.CUSTOM.ordinal()) {
                settingsStore.setCustomEmissivity(value);
                applyCustomEmissivity(value);
            } else {
                applyEmissivityPreset(index);
            }
            // Runs after storage because the label is built from the stored index and value.
            updateEmissivityText();
            // Track the selected emissivity
            String action = "Tap";
            // For example, the SEMI_GLOSSY index gives the event name "TapSemiGlossy"; a preset
            // not listed here would log plain "Tap".
            switch (EmissivityPreset.values()[index]) {
                case MATTE:
                    action += "Matte";
                    break;
                case SEMI_MATTE:
                    action += "SemiMatte";
                    break;
                case SEMI_GLOSSY:
                    action += "SemiGlossy";
                    break;
                case GLOSSY:
                    action += "Glossy";
                    break;
                case CUSTOM:
                    action += "Custom";
                    break;
            }
            Analytics.logEvent(action,
                new HashMap<String, String>() {{
                            put("ScreenName", "Emissivity");
                        }
                    });
        }
    };

    /** Listener for clicks on the settings rows. */
    private View.OnClickListener settingClickListener;

    /** Persistent settings storage. */
    private SettingsManager settingsStore;

    /**
     * Kept as a field because refreshSwitches, the permission result and its own listener all
     * change its checked state.
     */
    private SwitchCompat locationSwitch;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.ab_title_settings));
        MyFlirConnection.registerDeviceCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Obtained in onCreate so the store exists before any view callback or dialog listener
        // uses it.
        settingsStore = SettingsManager.getInstance(getActivity());
        // Created here so it exists before onViewCreated attaches it to the rows.
        settingClickListener = this::onSettingClicked;
        // An emissivity dialog kept over a recreation answers this fragment, not the one before.
        EmissivityDialogFragment dlg = (EmissivityDialogFragment) getParentFragmentManager()
                .findFragmentByTag("DialogEmissivity_SettingsFragment");
        if (dlg != null) {
            dlg.setEmissivityListener(emissivityListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Callbacks stay registered across view teardown and are removed only when the fragment
        // itself is destroyed.
        MyFlirConnection.unregisterDeviceCallback(this);
        super.onDestroy();
    }

    /**
     * Called when the Reset Confirmation dialog is dismissed.
     *
     * @param dialog The dialog box that was dismissed.
     * @param which  The button that was pushed.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        // Only the reset button clears settings; cancel has a null listener. Any switch whose
        // state changes during the refresh fires its checked-change listener, which stores that
        // value again and may log an event.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            settingsStore.clearSettings();
            refreshSwitches();
        }
    }

    /**
     * Called when one of the general settings items has been clicked.
     *
     * @param view The view that was clicked.
     */
    private void onSettingClicked(View view) {
        // Track taps on settings rows
        String action = "";
        // action is left empty only in branches that return before the shared log call.
        switch (view.getId()) {
            case R.id.alignmentSetting:
                // Stop app from auto-rotating
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                AlignmentFragment fragment = AlignmentFragment.newInstance(device);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                // Replaces the activity's whole content root, and the back stack entry lets Back
                // return to settings.
                transaction.replace(android.R.id.content, fragment);
                transaction.addToBackStack("User Alignment Wizard");
                transaction.commit();
                action = "TapUserAlignment";
                break;
            case R.id.aboutSetting:
                ((SettingsActivity) getActivity()).showAbout();
                action = "TapAboutMyFLIR";
                break;
            case R.id.emissivitySetting:
                EmissivityDialogFragment dlg = EmissivityDialogFragment
                        .newInstance(settingsStore.getEmissivityIndex());
                dlg.setEmissivityListener(emissivityListener);
                dlg.show(getParentFragmentManager(), "DialogEmissivity_SettingsFragment");
                action = "TapEmissivity";
                break;

            case R.id.helpSetting:
                ((SettingsActivity) getActivity()).showHelp();
                action = "TapHelp";
                break;
            case R.id.resetSetting:
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.settings_reset_confirm)
                        .setPositiveButton(R.string.reset, (di, i) -> this.onResetConfirmed(di, i))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // These branches return early, so the shared logEvent below never fires for
                // reset. The temperature branch sends its own event instead.
                return;

            case R.id.tempSwitch:
                // The ImageView's selected state holds the unit: selected means Fahrenheit, as in
                // refreshSwitches. It is flipped first and then read.
                view.setSelected(!view.isSelected());
                final TempUnit tempUnit;
                if (view.isSelected()) {
                    tempUnit = TempUnit.FAHRENHEIT;
                } else {
                    tempUnit = TempUnit.CELSIUS;
                }
                settingsStore.setTemperatureUnit(tempUnit);
                // Track the temperature unit
                Analytics.logEvent("TapTemperature", new HashMap<String, String>() {{
                    String unitName = tempUnit.getSymbol();
                    // Only the last character of the unit symbol is sent, e.g. a symbol ending in
                    // "F" sends "F".
                    put("TemperatureUnit", unitName.substring(unitName.length() - 1));
                }});
                return;
            default:
                // Clicks on ids not listed log nothing.
                return;
        }
        // A single event with no parameters, for alignment, about, emissivity and help.
        Analytics.logEvent(action);
    }

    /**
     * Called when we are enabling or disabling the location feature.
     *
     * @param isEnabled Whether or not the feature should be enabled.
     */
    private void setLocationEnabled(boolean isEnabled) {
        // The flag is stored first, then read back to choose between starting and stopping the
        // location search.
        settingsStore.setSaveLocation(isEnabled);
        LocationFinder finder = LocationFinder.getInstance(getActivity());
        if (settingsStore.isSaveLocation()) {
            finder.startLocationSearch();
        } else {
            finder.stopLocationSearch();
        }
    }

    /**
     * Refresh the switches and the emissivity text from the stored settings.
     */
    private void refreshSwitches() {
        // Shows on only if a location permission is held and the stored flag is on, so a revoked
        // permission shows off even when the stored flag is true.
        locationSwitch.setChecked(hasLocationPermission() && settingsStore.isSaveLocation());

        SwitchCompat calibrationSwitch = getView().findViewById(R.id.calibrationSwitch);
        calibrationSwitch.setChecked(settingsStore.isAutoCalibrate());

        ImageView temperatureUnitSwitch = getView().findViewById(R.id.tempSwitch);
        // Selected means Fahrenheit, matching the toggle in onSettingClicked.
        temperatureUnitSwitch.setSelected(TempUnit.FAHRENHEIT == settingsStore.getTemperatureUnit());

        SwitchCompat analyticsSwitch = getView().findViewById(R.id.analyticsSwitch);
        analyticsSwitch.setChecked(settingsStore.isAnalyticsOptIn());

        updateEmissivityText();
    }

    /**
     * Set the given emissivity value on the connected device.
     *
     * @param emissivity The emissivity to apply to the device.
     */
    private void applyCustomEmissivity(double emissivity) {
        // With no connected device the value is only stored.
        if (null == device)
            return;

        // The config is fetched, changed and set back as a whole.
        Device.DeviceConfig config = device.getDeviceConfig();
        config.setEmissivity(emissivity);
        device.setDeviceConfig(config);
    }

    /**
     * Set the emissivity corresponding to the given preset index on the connected device.
     *
     * @param index The index of the emissivity preset to apply to the device.
     */
    private void applyEmissivityPreset(int index) {
        if (null == device)
            return;

        Device.DeviceConfig config = device.getDeviceConfig();
        // The preset's own value is used; the index was range-checked by the listener.
        config.setEmissivity(EmissivityPreset.values()[index].getValue());
        device.setDeviceConfig(config);
    }

    /**
     * Refresh the emissivity text.
     */
    private void updateEmissivityText() {
        // The stored index is used directly as an array index, so it must lie between zero and the
        // number of presets minus one.
        EmissivityPreset preset = EmissivityPreset.values()[settingsStore.getEmissivityIndex()];
        if (preset == EmissivityPreset.CUSTOM) {
            // %.2f rounds to two decimals, e.g. a stored 0.876 gives "name (0.88)", with the
            // default locale's decimal separator.
            emissivityText.setText(String.format("%s (%.2f)", preset.getDisplayName(getActivity()),
                    settingsStore.getEmissivityValue()));
        } else {
            emissivityText.setText(preset.getDisplayName(getActivity()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // One granted result is enough: coarse granted with fine denied still enables
                // location. An empty result array, as on a cancelled request, leaves allDenied
                // true.
                boolean allDenied = true;
                for (int grantResult : grantResults) {
                    if (PackageManager.PERMISSION_GRANTED == grantResult) {
                        setLocationEnabled(true);
                        allDenied = false;
                        break;
                    }
                }
                // Unchecking fires the switch listener again with false, which stores the disabled
                // flag and logs another event.
                if (allDenied) {
                    // Uncheck the set location switch
                    locationSwitch.setChecked(false);
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emissivityText = view.findViewById(R.id.emissivityValue);
        view.findViewById(R.id.emissivitySetting).setOnClickListener(settingClickListener);
        view.findViewById(R.id.helpSetting).setOnClickListener(settingClickListener);
        view.findViewById(R.id.aboutSetting).setOnClickListener(settingClickListener);
        view.findViewById(R.id.resetSetting).setOnClickListener(settingClickListener);
        View alignmentView = view.findViewById(R.id.alignmentSetting);
        // The alignment row is shown and clickable only when the Msx feature flag is enabled.
        if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.Msx)) {
            alignmentView.setOnClickListener(settingClickListener);
        } else {
            alignmentView.setVisibility(View.GONE);
        }
        locationSwitch = view.findViewById(R.id.locationSwitch);
        ((ImageView) view.findViewById(R.id.tempSwitch)).setOnClickListener(settingClickListener);
        // Runs before the checked-change listeners are attached below, so setting the first state
        // neither writes settings nor logs events.
        refreshSwitches();

        ((SwitchCompat) view.findViewById(R.id.calibrationSwitch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        settingsStore.setAutoCalibrate(isChecked);
                        // Auto-calibration is applied to the device as its auto-shutter setting.
                        if (null != device) {
                            Device.DeviceConfig config = device.getDeviceConfig();
                            config.setAutoShutter(isChecked);
                            device.setDeviceConfig(config);
                        }
                        // Track the automatic calibration change
                        Analytics.logEvent("TapAutomaticCalibration",
                                new HashMap<String, String>() {{
                                    put("State", (isChecked ? "On" : "Off"));
                                }});
                    }
                });

        ((SwitchCompat) view.findViewById(R.id.analyticsSwitch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                        settingsStore.setAnalyticsOptIn(isEnabled);
                    }
                });

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {

                        boolean hasLocationPermission = hasLocationPermission();

                        try {
                            // Turning on without permission asks for it instead; the switch stays
                            // checked until onRequestPermissionsResult enables location or
                            // unchecks it.
                            if (!hasLocationPermission && isEnabled) {
                                // Now request the missing permission
                                ActivityCompat
                                        .requestPermissions(getActivity(),
                                                new String[]{
                                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.ACCESS_FINE_LOCATION
                                                },
                                                PERMISSION_REQUEST_LOCATION);
                            } else {
                                // Turning off is applied even without permission, which stops the
                                // location search.
                                setLocationEnabled(isEnabled);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Track toggling of Save Location
                        Analytics.logEvent("TapSaveLocation", new HashMap<String, String>() {{
                            // Logged at once, even while a permission request is still open.
                            put("State", (isEnabled ? "On" : "Off"));
                        }});
                    }

                });
    }

    @Override
    public void onTelemetryReceived(int sequenceNumber, boolean needsFFC, boolean needsFocus) {
        // Not needed
    }

    @Override
    public void onDeviceConnected(Device device) {
        // Kept for emissivity, calibration and alignment; a disconnect clears only this field, not
        // DeviceUtils.
        this.device = device;
        DeviceUtils.setDevice(device);
    }

    @Override
    public void onDeviceDisconnected() {
        this.device = null;
    }

    boolean hasLocationPermission() {
        boolean hasCoarseLocationPermission = ContextCompat
                .checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        boolean hasFineLocationPermission = ContextCompat
                .checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        // Either coarse or fine location permission counts as having permission.
        return hasCoarseLocationPermission || hasFineLocationPermission;
    }
}
