/*
 * Binds the children of an already inflated isotherm menu layout to typed final fields, and bind
 * is the only way in. bind looks up each required child by resource id and throws a
 * NullPointerException naming the first one it cannot find. Otherwise it passes every child, with
 * the root cast to ConstraintLayout, to the private constructor, which only stores them.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.myflir.R;

import androidx.viewbinding.ViewBindings;

/**
 * Offers bind only, so callers inflate the layout themselves and pass its root in.
 */
public final class IsothermMenuBinding {
  /**
   * The root passed to bind after the ConstraintLayout cast; it is stored only in this field.
   */
  private final ConstraintLayout rootView;

  public final ImageView arrow;

  public final ImageView arrowCopy;

  public final ImageView irScaleImage;

  public final ToggleButton isothermAlarmToggle;

  public final RecyclerView isothermColors;

  public final Switch isothermEnableSwitch;

  /**
   * A ConstraintLayout Group drives the visibility of the views it references, but bind still
   * requires it to be present like any other child.
   */
  public final Group isothermGroup;

  public final TextView isothermLabel;

  /**
   * isothermMax, isothermMin, maxText and minText are four separate EditText fields under four
   * different ids, and bind treats none of them as optional.
   */
  public final EditText isothermMax;

  public final View isothermMenuBottom;

  public final EditText isothermMin;

  public final ImageButton isothermToggle;

  public final View isothermsBackground;

  public final LinearLayout maxLinearLayout;

  public final EditText maxText;

  public final LinearLayout minLinearLayout;

  public final EditText minText;

  /**
   * Private, and the parameter order must match the call in bind. Several EditText and ImageView
   * arguments sit side by side there, so a swapped pair would compile but fill the wrong field.
   */
  private IsothermMenuBinding(ConstraintLayout rootView, ImageView arrow,
      ImageView arrowCopy, ImageView irScaleImage, ToggleButton isothermAlarmToggle,
      RecyclerView isothermColors, Switch isothermEnableSwitch, Group isothermGroup,
      TextView isothermLabel, EditText isothermMax, View isothermMenuBottom,
      EditText isothermMin, ImageButton isothermToggle, View isothermsBackground,
      LinearLayout maxLinearLayout, EditText maxText,
      LinearLayout minLinearLayout, EditText minText) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.arrowCopy = arrowCopy;
    this.irScaleImage = irScaleImage;
    this.isothermAlarmToggle = isothermAlarmToggle;
    this.isothermColors = isothermColors;
    this.isothermEnableSwitch = isothermEnableSwitch;
    this.isothermGroup = isothermGroup;
    this.isothermLabel = isothermLabel;
    this.isothermMax = isothermMax;
    this.isothermMenuBottom = isothermMenuBottom;
    this.isothermMin = isothermMin;
    this.isothermToggle = isothermToggle;
    this.isothermsBackground = isothermsBackground;
    this.maxLinearLayout = maxLinearLayout;
    this.maxText = maxText;
    this.minLinearLayout = minLinearLayout;
    this.minText = minText;
  }

  /**
   * The lookups run in the listed order. If both arrow and minText are missing, id is still
   * R.id.arrow at the break, so only arrow is named in the exception.
   */
  public static IsothermMenuBinding bind(View rootView) {
    // Each required child view is looked up in turn; the first missing one
    // leaves the block and its id is reported.
    int id;
    missingId: {
      // id is assigned before each lookup so the failure path below reports the id that actually
      // failed.
      id = R.id.arrow;
      // A child of another class under this id fails with ClassCastException on assignment, not
      // with the missing-view error.
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.arrow_copy;
      ImageView arrowCopy = ViewBindings.findChildViewById(rootView, id);
      if (arrowCopy == null) {
        break missingId;
      }

      // The field name and the resource id are spelled differently here; the lookup uses the id
      // exactly as written in R.
      id = R.id.ir_scaleimage;
      ImageView irScaleImage = ViewBindings.findChildViewById(rootView, id);
      if (irScaleImage == null) {
        break missingId;
      }

      id = R.id.isothermAlarmToggle;
      ToggleButton isothermAlarmToggle = ViewBindings.findChildViewById(rootView, id);
      if (isothermAlarmToggle == null) {
        break missingId;
      }

      id = R.id.isothermColors;
      RecyclerView isothermColors = ViewBindings.findChildViewById(rootView, id);
      if (isothermColors == null) {
        break missingId;
      }

      id = R.id.isothermEnableSwitch;
      Switch isothermEnableSwitch = ViewBindings.findChildViewById(rootView, id);
      if (isothermEnableSwitch == null) {
        break missingId;
      }

      id = R.id.isothermGroup;
      Group isothermGroup = ViewBindings.findChildViewById(rootView, id);
      if (isothermGroup == null) {
        break missingId;
      }

      id = R.id.isothermLabel;
      TextView isothermLabel = ViewBindings.findChildViewById(rootView, id);
      if (isothermLabel == null) {
        break missingId;
      }

      id = R.id.isothermMax;
      EditText isothermMax = ViewBindings.findChildViewById(rootView, id);
      if (isothermMax == null) {
        break missingId;
      }

      id = R.id.isothermMenuBottom;
      View isothermMenuBottom = ViewBindings.findChildViewById(rootView, id);
      if (isothermMenuBottom == null) {
        break missingId;
      }

      id = R.id.isothermMin;
      EditText isothermMin = ViewBindings.findChildViewById(rootView, id);
      if (isothermMin == null) {
        break missingId;
      }

      id = R.id.isothermToggle;
      ImageButton isothermToggle = ViewBindings.findChildViewById(rootView, id);
      if (isothermToggle == null) {
        break missingId;
      }

      id = R.id.isothermsBackground;
      View isothermsBackground = ViewBindings.findChildViewById(rootView, id);
      if (isothermsBackground == null) {
        break missingId;
      }

      id = R.id.maxLinearLayout;
      LinearLayout maxLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (maxLinearLayout == null) {
        break missingId;
      }

      id = R.id.maxText;
      EditText maxText = ViewBindings.findChildViewById(rootView, id);
      if (maxText == null) {
        break missingId;
      }

      id = R.id.minLinearLayout;
      LinearLayout minLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (minLinearLayout == null) {
        break missingId;
      }

      id = R.id.minText;
      EditText minText = ViewBindings.findChildViewById(rootView, id);
      if (minText == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so any missing child is reported before a
      // ClassCastException for a root that is not a ConstraintLayout could occur.
      return new IsothermMenuBinding((ConstraintLayout) rootView, arrow, arrowCopy, irScaleImage,
          isothermAlarmToggle, isothermColors, isothermEnableSwitch, isothermGroup, isothermLabel,
          isothermMax, isothermMenuBottom, isothermMin, isothermToggle, isothermsBackground,
          maxLinearLayout, maxText, minLinearLayout, minText);
    }
    // getResourceName yields the package:type/entry name of the id that failed, which makes the
    // exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
