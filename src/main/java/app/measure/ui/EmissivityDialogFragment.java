/*
 * Dialog that lets the user pick an emissivity preset from a radio group or type a custom value,
 * and hands the choice to a ValueListener. The starting index comes from newInstance's arguments;
 * inflateContent checks that button and, for the custom option, fills the field from
 * SettingsManager. selectedIndex survives recreation because the instance is retained, and
 * notifyConfirmed checks a custom entry before calling the listener and dismissing.
 */
package app.measure.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zentetor.myflir.R;

import java.util.Locale;

import app.settings.SettingsManager;

public class EmissivityDialogFragment extends ActionDialogFragment {
	private RadioGroup radioGroup;
	private ValueListener emissivityListener;
	private int selectedIndex;
	private int optionCount;
	
	/**
	 * Position of the first checked child among the first optionCount, or -1 when none is checked;
	 * optionCount is 0 until inflateContent runs, so it returns -1 before then.
	 */
	private int checkedIndex() {
		for(int i = 0; i < optionCount; i++) {
			if(((RadioButton)radioGroup.getChildAt(i)).isChecked()) {
				return i;
			}
		}
		return -1;
	}

	public static EmissivityDialogFragment newInstance(int checkedIndex) {
		EmissivityDialogFragment fragment = new EmissivityDialogFragment();
		Bundle arguments = new Bundle(1);
		arguments.putInt("bundle_key_radio_index", checkedIndex);
		fragment.setArguments(arguments);
		return fragment;
	}

	public EmissivityDialogFragment() {
		super();
		type = DialogKind.EMISSIVITY;
	}

	public void setEmissivityListener(ValueListener listener){
		emissivityListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			selectedIndex = args.getInt("bundle_key_radio_index");
		}
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// Nothing goes into outstate: the index lives only in the field, which outlasts recreation
		// because onCreate retains the instance.
		selectedIndex = checkedIndex();
		super.onSaveInstanceState(outstate);
	}

	@Override
	protected void inflateContent() {
        LayoutInflater li = getActivity().getLayoutInflater();
		contentView = li.inflate(R.layout.dialog_emissivity, null);

		radioGroup = contentView.findViewById(R.id.dialog_radio_group);
		// With a negative index no button starts checked.
		if (selectedIndex >= 0) {
			RadioButton button = (RadioButton)radioGroup.getChildAt(selectedIndex);
			button.setChecked(true);
			if(button.getId() == R.id.emissivity_radio_button_custom) {
				// show saved custom emissivity
				float customEmissivity = SettingsManager.getInstance(getActivity()).getEmissivityValue();
				EditText editEmissivityText = contentView.findViewById(R.id.text_custom_emissivity);
				// locale-independent so the value parses back on confirm
				editEmissivityText.setText(String.format(Locale.US, "%.2f", customEmissivity));
				editEmissivityText.setVisibility(View.VISIBLE);
			}

			// The custom field is visible only while custom is checked; the keyboard request is
			// posted so it runs after the field is shown and focused.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkId) {
					// if custom is selected, show emissivity field
					if(checkId == R.id.emissivity_radio_button_custom) {
						final EditText edit = contentView.findViewById(R.id.text_custom_emissivity);
						edit.setVisibility(View.VISIBLE);
						edit.requestFocus();
						edit.post(new Runnable() {
							@Override public void run() {
								Context context = getActivity();
								InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(edit, 0);
							}
						});
					} else {
						contentView.findViewById(R.id.text_custom_emissivity).setVisibility(View.GONE);
					}
				}
			});
		}
		optionCount = radioGroup.getChildCount();
	}

	@Override
	public void notifyConfirmed(DialogKind dialogKind) {
		selectedIndex = checkedIndex();
		// No selection counts as the first preset, index 0.
		selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
		Double customEmissivity = null;
		boolean confirm = true;
		// Relies on the radio buttons being laid out in EmissivityPreset order, so a child index
		// equals the enum ordinal.
		if (selectedIndex == EmissivityPreset.CUSTOM.ordinal()) {
			// check if entered value is valid before confirming dialog
			EditText customEmissivityText = contentView.findViewById(R.id.text_custom_emissivity);
			try {
				customEmissivity = Double.parseDouble(customEmissivityText.getText().toString());
				// Accepts 0.0 to 1.0 inclusive: "0.95" passes, while "1.2" or "abc" shows the
				// toast and leaves the dialog open for correction.
				if (customEmissivity < 0.0 || customEmissivity > 1.0) {
					confirm = false;
				}
			} catch (NumberFormatException e) {
				confirm = false;
			}
			if(!confirm) Toast.makeText(getActivity(), R.string.toast_invalid_emissivity, Toast.LENGTH_LONG).show();
		}
		if (confirm) {
			// customEmissivity is null for every preset other than custom.
			emissivityListener.onValueChanged(selectedIndex, customEmissivity);
			dialog.dismiss();
		}
	}
}
