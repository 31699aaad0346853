/*
 * Holds typed references to the views of the fragment_edit layout so callers reach them through
 * fields instead of id lookups. Both inflate overloads inflate that layout and pass its root to
 * bind. bind looks up each required child by id in a fixed order and builds the instance only once
 * all of them are found. The first failed lookup ends the search and raises a NullPointerException
 * naming that id. The root must be a FrameLayout; getRoot returns it, and it is also stored as
 * layoutContainer.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.IrScaleView;
import com.zentetor.myflir.R;

public final class FragmentEditBinding {
  /**
   * Root of the inflated layout; bind passes the same cast root for both this and layoutContainer,
   * so the two always hold one object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView alphaSliderIcon;

  @NonNull
  public final ImageButton boxImage;

  @NonNull
  public final ImageButton circleImage;

  /**
   * Not found by a child lookup: bind fills this with the root view itself, so it always equals
   * getRoot().
   */
  @NonNull
  public final FrameLayout layoutContainer;

  @NonNull
  public final IrScaleView editIrScale;

  @NonNull
  public final ImageButton fullImage;

  @NonNull
  public final SeekBar fusionAlpha;

  @NonNull
  public final ImageButton imageModeBlendingButton;

  @NonNull
  public final ImageButton imageModeDcButton;

  @NonNull
  public final ImageButton imageModeIrButton;

  @NonNull
  public final RelativeLayout imageModeLayoutLive;

  @NonNull
  public final ImageButton imageModeMsxButton;

  @NonNull
  public final ImageButton lineImage;

  @NonNull
  public final LinearLayout measurementItems;

  @NonNull
  public final SeekBar parallax;

  @NonNull
  public final ImageView parallaxIcon;

  @NonNull
  public final FlirView preview;

  @NonNull
  public final ImageButton spotImage;

  /**
   * Private so that instances come only from bind, which has checked every looked-up child for
   * null before calling this.
   */
  private FragmentEditBinding(@NonNull FrameLayout rootView, @NonNull ImageView alphaSliderIcon,
      @NonNull ImageButton boxImage, @NonNull ImageButton circleImage,
      @NonNull FrameLayout layoutContainer, @NonNull IrScaleView editIrScale,
      @NonNull ImageButton fullImage, @NonNull SeekBar fusionAlpha,
      @NonNull ImageButton imageModeBlendingButton, @NonNull ImageButton imageModeDcButton,
      @NonNull ImageButton imageModeIrButton, @NonNull RelativeLayout imageModeLayoutLive,
      @NonNull ImageButton imageModeMsxButton, @NonNull ImageButton lineImage,
      @NonNull LinearLayout measurementItems, @NonNull SeekBar parallax,
      @NonNull ImageView parallaxIcon, @NonNull FlirView preview, @NonNull ImageButton spotImage) {
    this.rootView = rootView;
    this.alphaSliderIcon = alphaSliderIcon;
    this.boxImage = boxImage;
    this.circleImage = circleImage;
    this.layoutContainer = layoutContainer;
    this.editIrScale = editIrScale;
    this.fullImage = fullImage;
    this.fusionAlpha = fusionAlpha;
    this.imageModeBlendingButton = imageModeBlendingButton;
    this.imageModeDcButton = imageModeDcButton;
    this.imageModeIrButton = imageModeIrButton;
    this.imageModeLayoutLive = imageModeLayoutLive;
    this.imageModeMsxButton = imageModeMsxButton;
    this.lineImage = lineImage;
    this.measurementItems = measurementItems;
    this.parallax = parallax;
    this.parallaxIcon = parallaxIcon;
    this.preview = preview;
    this.spotImage = spotImage;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
   * root.
   */
  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets a non-null parent supply layout parameters for the root without attaching
    // it; attaching is done separately below, and only when requested.
    View root = inflater.inflate(R.layout.fragment_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing, the exception is thrown after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds these ids, not only one from inflate; the root itself
   * must be a FrameLayout, since it is cast to one once the first three lookups succeed.
   */
  @NonNull
  public static FragmentEditBinding bind(@NonNull View rootView) {
    // id holds the required view being looked up, so a missing one can be reported.
    int id;
    // Each lookup sets id before searching, so a break out of this block leaves id naming the view
    // that was not found; for example, if both boxImage and spotImage are absent, only boxImage is
    // reported, because it is checked first.
    missingId: {
      id = R.id.alpha_slider_icon;
      ImageView alphaSliderIcon = ViewBindings.findChildViewById(rootView, id);
      if (alphaSliderIcon == null) {
        break missingId;
      }

      id = R.id.boxImage;
      ImageButton boxImage = ViewBindings.findChildViewById(rootView, id);
      if (boxImage == null) {
        break missingId;
      }

      id = R.id.circleImage;
      ImageButton circleImage = ViewBindings.findChildViewById(rootView, id);
      if (circleImage == null) {
        break missingId;
      }

      // Taken from the root rather than searched for, so this entry can never be the missing one.
      FrameLayout layoutContainer = (FrameLayout) rootView;

      id = R.id.editIrScale;
      IrScaleView editIrScale = ViewBindings.findChildViewById(rootView, id);
      if (editIrScale == null) {
        break missingId;
      }

      id = R.id.fullImage;
      ImageButton fullImage = ViewBindings.findChildViewById(rootView, id);
      if (fullImage == null) {
        break missingId;
      }

      id = R.id.fusionAlpha;
      SeekBar fusionAlpha = ViewBindings.findChildViewById(rootView, id);
      if (fusionAlpha == null) {
        break missingId;
      }

      id = R.id.image_mode_blending_btn;
      ImageButton imageModeBlendingButton = ViewBindings.findChildViewById(rootView, id);
      if (imageModeBlendingButton == null) {
        break missingId;
      }

      id = R.id.image_mode_dc_btn;
      ImageButton imageModeDcButton = ViewBindings.findChildViewById(rootView, id);
      if (imageModeDcButton == null) {
        break missingId;
      }

      id = R.id.image_mode_ir_btn;
      ImageButton imageModeIrButton = ViewBindings.findChildViewById(rootView, id);
      if (imageModeIrButton == null) {
        break missingId;
      }

      id = R.id.image_mode_layout_live;
      RelativeLayout imageModeLayoutLive = ViewBindings.findChildViewById(rootView, id);
      if (imageModeLayoutLive == null) {
        break missingId;
      }

      id = R.id.image_mode_msx_btn;
      ImageButton imageModeMsxButton = ViewBindings.findChildViewById(rootView, id);
      if (imageModeMsxButton == null) {
        break missingId;
      }

      id = R.id.lineImage;
      ImageButton lineImage = ViewBindings.findChildViewById(rootView, id);
      if (lineImage == null) {
        break missingId;
      }

      id = R.id.measurement_items;
      LinearLayout measurementItems = ViewBindings.findChildViewById(rootView, id);
      if (measurementItems == null) {
        break missingId;
      }

      id = R.id.parallax;
      SeekBar parallax = ViewBindings.findChildViewById(rootView, id);
      if (parallax == null) {
        break missingId;
      }

      id = R.id.parallax_icon;
      ImageView parallaxIcon = ViewBindings.findChildViewById(rootView, id);
      if (parallaxIcon == null) {
        break missingId;
      }

      id = R.id.preview;
      FlirView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.spotImage;
      ImageButton spotImage = ViewBindings.findChildViewById(rootView, id);
      if (spotImage == null) {
        break missingId;
      }

      // Reaching here means every lookup returned non-null, which meets the NonNull contract of
      // each field.
      return new FragmentEditBinding((FrameLayout) rootView, alphaSliderIcon, boxImage, circleImage,
          layoutContainer, editIrScale, fullImage, fusionAlpha, imageModeBlendingButton,
          imageModeDcButton, imageModeIrButton, imageModeLayoutLive, imageModeMsxButton, lineImage,
          measurementItems, parallax, parallaxIcon, preview, spotImage);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
