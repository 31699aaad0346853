package app.measure.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;

import app.base.BaseDialogFragment;
import features.FeatureFlag;
import app.binding.MeasurementDialogBinding;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class MeasurementLabelDialog extends BaseDialogFragment {

    private Measurement measurement;
    MeasurementListener listener;
    Vibrator vibrator;

    /**
     * Returns icon for displayed measurement.
     * @param m unused, the dialog's own measurement is checked
     * @return a icon resource reference
     */
    private int getMeasurementIcon(final Measurement m) {
        // Falls back to the generic info icon for any other measurement type.
        if (measurement instanceof SpotMeasurement) {
            return R.drawable.ic_spot_meter;
        } else if (measurement instanceof RectMeasurement) {
            return R.drawable.ic_center_roi_white_24dp;
        } else if (measurement instanceof CircleMeasurement) {
            return R.drawable.ic_circle_measurement;
        } else if (measurement instanceof LineMeasurement) {
            return R.drawable.ic_line_profile;
        }
        return android.R.drawable.ic_dialog_info;
    }

    /**
     * On click on OK button.
     * @param binding the binding for current view
     * @param dialog the dialog interface
     * @param which button clicked
     */
    private void onOkClicked(MeasurementDialogBinding binding, DialogInterface dialog, int which) {
        // Re-applies the switch states, which the switch listener normally set already. Analytics
        // is sent only for area measurements.
        if (measurement instanceof AreaMeasurement) {
            ((AreaMeasurement) measurement).setMinVisible(binding.switchMin.isChecked());
            ((AreaMeasurement) measurement).setMaxVisible(binding.switchMax.isChecked());

            Analytics.logEvent("TapOk", new HashMap<String, String>() {{
                put("Min", binding.switchMin.isChecked() ? "ON" : "OFF");
                put("Max", binding.switchMax.isChecked() ? "ON" : "OFF");
            }});
        }
        listener.onMeasurementChanged(measurement);
    }

    /**
     * Click on Delete button.
     * @param dialog interface
     * @param which button
     */
    private void onDeleteClicked(DialogInterface dialog, int which) {
        listener.onDelete(measurement);
        Analytics.logEvent("TapDelete");
    }

    /**
     * On confirmation of delete all measurements.
     * @param dialog interface, unused
     * @param which button, only emit when pressing OK (alert)
     */
    private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            listener.onDeleteAll();
            Analytics.logEvent("TapDeleteAll");
        }
    }

    /**
     * Shows confirmation dialog.
     * @param dialog interface, unused
     * @param which button, unused
     */
    private void onDeleteAllClicked(final DialogInterface dialog, int which) {
        // Both buttons share this listener. onDeleteAllConfirmed acts only on the positive button,
        // so Cancel just closes.
        final DialogInterface.OnClickListener listener = (d, w) -> onDeleteAllConfirmed(d, w);

        new AlertDialog.Builder(getContext())
            .setMessage(R.string.dialog_message_delete_all_meas)
            .setPositiveButton(R.string.menu_delete, listener)
            .setNegativeButton(R.string.cancel, listener)
            .show();
    }

    /**
     * Input filter, rejects input containing surrogate characters.
     * @param source the current value
     * @param start filter part start
     * @param end filter part end
     * @param dest destination text
     * @param dstart dest start
     * @param dend dest end
     * @return null if nothing is to be done or an empty character sequence if replace.
     */
    private static CharSequence filterControlChars(CharSequence source, int start, int end,
               Spanned dest, int dstart, int dend) {
        // If any character in the inserted range is a surrogate, the whole insertion is dropped.
        // For example, pasting "a" plus an emoji inserts nothing. Returning null keeps the input
        // unchanged.
        for (int i = start; i < end; i++) {
            if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                return "";
            }
        }
        return null;
    }

    /**
     * Holds no state, so one filter instance is shared by all dialogs.
     */
    private static InputFilter labelFilter =
        (source, start, end, dest, dstart, dend) -> filterControlChars(source, start, end, dest, dstart, dend);

    /**
     * Creates instance for editing a measurement.
     * @param measurement the measurement that we are going to change/delete
     * @param listener the listener receiving delete event and label change
     * @return new instance of this class
     */
    public static MeasurementLabelDialog newInstance(final Measurement measurement, final MeasurementListener listener) {
        final Bundle data = new Bundle();
        final MeasurementLabelDialog dialog = new MeasurementLabelDialog();
        dialog.setArguments(data);
        // Measurement and listener live only in fields, not the Bundle. After re-creation
        // measurement is null and onCreateDialog returns the base dialog.
        dialog.measurement = measurement;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        if (measurement == null) {
            return super.onCreateDialog(state);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final MeasurementDialogBinding binding = MeasurementDialogBinding.inflate(getActivity().getLayoutInflater());
        binding.label.setText(measurement.getLabel());
        // Keeps any filters already on the field and appends the surrogate filter last.
        final List<InputFilter> filters = Arrays.stream(binding.label.getFilters()).collect(Collectors.toList());
        filters.add(labelFilter);
        binding.label.setFilters(filters.toArray(new InputFilter[0]));
        binding.label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The label is updated on every keystroke, so edits remain even when the dialog is
                // dismissed without OK.
                measurement.setLabel(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        if (measurement instanceof AreaMeasurement) {
            final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (compoundButton == binding.switchMin) {
                        ((AreaMeasurement) measurement).setMinVisible(isChecked);
                    } else if (compoundButton == binding.switchMax) {
                        ((AreaMeasurement) measurement).setMaxVisible(isChecked);
                    }

                    listener.onMeasurementChanged(measurement);
                }
            };

            final boolean minVisibility = ((AreaMeasurement) measurement).getMinVisible();
            final boolean maxVisibility = ((AreaMeasurement) measurement).getMaxVisible();
            // Initial states are set before the listener is attached, so opening the dialog does
            // not report a change.
            binding.switchMin.setChecked(minVisibility);
            binding.switchMax.setChecked(maxVisibility);
            binding.switchMin.setOnCheckedChangeListener(checkedChangeListener);
            binding.switchMax.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            binding.switchMin.setVisibility(View.GONE);
            binding.switchMax.setVisibility(View.GONE);
        }

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onOkClicked(binding, dialog, which));
        builder.setNegativeButton(R.string.menu_delete, (dialog, which) -> onDeleteClicked(dialog, which));
        builder.setIcon(getMeasurementIcon(measurement));
        builder.setNeutralButton(R.string.menu_delete_all, (dialog, which) -> onDeleteAllClicked(dialog, which));
        builder.setView(binding.getRoot());

        String measurementString;
        boolean format = false;
        int resId;

        if (measurement instanceof RectMeasurement) {
            if (((RectMeasurement) measurement).isFullScene()) {
                resId = R.string.measurement_type_RectMeasurementFullScene;
            } else {
                if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.MovableRectangleMeasurements)) {
                    resId = R.string.measurement_type_RectMeasurement;
                } else {
                    resId = R.string.measurement_type_RectMeasurementFixed;
                }
            }
        } else {
            // Looks up "measurement_type_" plus the class name, e.g.
            // measurement_type_SpotMeasurement. A missing name yields 0, and getString then
            // throws.
            resId = getResources().getIdentifier(
                "measurement_type_" + measurement.getClass().getSimpleName(),
                "string",
                getContext().getPackageName());
            format = true;
        }

        try {
            measurementString = getContext().getString(resId);
        } catch (Resources.NotFoundException nf) {
            // Falls back to the bare class name, still followed by the id.
            measurementString = measurement.getClass().getSimpleName();
        }

        if (format) {
            // Only non-rectangle titles get the id appended, e.g. "<type> 3".
            measurementString = measurementString + " " + measurement.getId();
        }
        builder.setTitle(measurementString);
        return builder.create();
    }

    /**
     * Receives the actions taken in this dialog.
     */
    public interface MeasurementListener {
        /**
         * Deletes all measurements.
         */
        void onDeleteAll();

        /**
         * Deletes given measurement.
         * @param measurement the one to be deleted
         */
        void onDelete(Measurement measurement);

        /**
         * Called when a measurement changes Min/Max indication.
         * @param measurement the one changed
         */
        void onMeasurementChanged(Measurement measurement);

    }
}
