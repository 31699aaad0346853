/*
 * Binds the dialog_measurement layout, whose root must be a LinearLayout, to typed fields for its
 * label text field and two switches. Either inflate overload inflates the layout and calls bind.
 * bind checks label, switchMax and switchMin in that order and throws a NullPointerException
 * naming the first one that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zentetor.myflir.R;

public final class MeasurementDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText label;

  @NonNull
  public final Switch switchMax;

  @NonNull
  public final Switch switchMin;

  private MeasurementDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText label,
      @NonNull Switch switchMax, @NonNull Switch switchMin) {
    this.rootView = rootView;
    this.label = label;
    this.switchMax = switchMax;
    this.switchMin = switchMin;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeasurementDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeasurementDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false defers attaching, so a non-null parent only supplies layout parameters here;
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_measurement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeasurementDialogBinding bind(@NonNull View rootView) {
    // id holds the required view being looked up, so a missing one can be reported.
    int id;
    // A break leaves id set to the view just looked up, so the exception names that one; if label
    // is present but both switches are absent, switchMax is reported.
    missingId: {
      id = R.id.label;
      EditText label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.switchMax;
      Switch switchMax = ViewBindings.findChildViewById(rootView, id);
      if (switchMax == null) {
        break missingId;
      }

      id = R.id.switchMin;
      Switch switchMin = ViewBindings.findChildViewById(rootView, id);
      if (switchMin == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all three children are found, so a wrong root
      // type throws ClassCastException rather than the missing-view error.
      return new MeasurementDialogBinding((LinearLayout) rootView, label, switchMax, switchMin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
