/*
 * Shows the app version and, when a device is connected, its serial number and firmware version,
 * and passes taps on four link labels to the host SettingsActivity. onCreateView inflates the
 * layout, keeps the three text views and gives every link label one shared click listener.
 * onViewCreated fills in the app version and sets whether the serial row is shown.
 * onActivityCreated registers for device callbacks, and onDestroyView unregisters them. Each
 * device callback records the device in DeviceUtils and then updates the serial row; a connect
 * also fills in the serial and firmware text.
 */
package app.settings2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.myflir.R;

import app.core.DeviceUtils;

/**
 * Fragment to show "About MyFLIR" information (application version, device serial number, device
 * hardware version) as well as links to the general about, FLIR about, terms and licenses screens.
 */
public class AboutFragment extends Fragment implements DeviceCallback {

    /**
     * Set once from the app version name in onViewCreated; the other two are filled only when a
     * device connects.
     */
    private TextView appVersionView;
    private TextView serialView;
    private TextView hwVersionView;

    /** Listener for clicks on the about links. */
    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch casts the host to SettingsActivity, so any other host activity makes a
            // tap throw ClassCastException; ids not listed are ignored.
            switch (v.getId()) {
                case R.id.about_general_about_label:
                    ((SettingsActivity) getActivity()).showGeneralAbout();
                    break;
                case R.id.about_flir_about_label:
                    ((SettingsActivity) getActivity()).showFlirAbout();
                    break;
                case R.id.about_terms_label:
                    ((SettingsActivity) getActivity()).showTerms();
                    break;
                case R.id.about_licenses_label:
                    ((SettingsActivity) getActivity()).showLicenses();
                    break;
            }
        }
    };

    /**
     * Update the visibility of the serial number container based on whether or not we have a device
     * connected.
     */
    private void updateSerialVisibility() {
        // Connection state is read from DeviceUtils, not passed in, so the device callbacks update
        // DeviceUtils before calling this; GONE also removes the row's space from the layout.
        final int visibility = DeviceUtils.isDeviceConnected() ? View.VISIBLE : View.GONE;
        getView().findViewById(R.id.about_serial_container).setVisibility(visibility);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.about_screen_title));
        // Paired with the unregister call in onDestroyView.
        MyFlirConnection.registerDeviceCallback(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        appVersionView = rootView.findViewById(R.id.about_sys_app_version);
        serialView = rootView.findViewById(R.id.about_sys_hw_serial);
        hwVersionView = rootView.findViewById(R.id.about_sys_hw_version);

        TextView aboutLabel = rootView.findViewById(R.id.about_general_about_label);
        aboutLabel.setOnClickListener(aboutClickListener);
        TextView aboutFlirLabel = rootView.findViewById(R.id.about_flir_about_label);
        aboutFlirLabel.setOnClickListener(aboutClickListener);
        TextView termsLabel = rootView.findViewById(R.id.about_terms_label);
        termsLabel.setOnClickListener(aboutClickListener);
        TextView licensesLabel = rootView.findViewById(R.id.about_licenses_label);
        licensesLabel.setOnClickListener(aboutClickListener);
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyFlirConnection.unregisterDeviceCallback(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateSerialVisibility();
        appVersionView.setText(DeviceUtils.getAppVersionName(getActivity()));
    }

    @Override
    public void onTelemetryReceived(int sequenceNumber, boolean needsFFC, boolean needsFocus) {
        // Not needed
    }

    @Override
    public void onDeviceConnected(Device device) {
        // Update our information views when a device connects
        DeviceUtils.setDevice(device);
        // The firmware version goes into the hardware-version view, and both texts are set before
        // the row is made visible.
        serialView.setText(DeviceUtils.getSerialNumber());
        hwVersionView.setText(DeviceUtils.getFirmwareVersion());
        updateSerialVisibility();
    }

    @Override
    public void onDeviceDisconnected() {
        // Update visibility of our information views when a device disconnects
        DeviceUtils.setDevice(null);
        updateSerialVisibility();
    }
}
