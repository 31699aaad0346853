/*
 * Binds the views of the fragment_live layout to typed final fields, so callers can reach each
 * widget without doing their own lookups. Control runs from inflate, which creates the view tree,
 * into bind, which finds every required child by its resource id. bind then calls the private
 * constructor, which only stores the results. A binding is created only when every required child
 * is found. Otherwise bind throws a NullPointerException naming the first id it could not find, so
 * no field of a returned binding is null.
 */
package app.binding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.zentetor.monarch.widget.CountDownView;
import com.zentetor.monarch.widget.IrScaleView;
import com.zentetor.monarch.widget.MeasurementOverlayView;
import com.zentetor.monarch.widget.PaletteButton;
import com.zentetor.monarch.widget.RecordIndicator;
import com.zentetor.monarch.widget.SettingsView;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.monarch.widget.SquareButton;
import com.zentetor.myflir.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances are built only by bind, because the constructor is private. Every field is final, so a
 * binding keeps the views it was given for its whole lifetime.
 */
public final class FragmentLiveBinding {
  /**
   * The layout root that was passed to bind; it is returned by getRoot and is the same object as
   * liveLayout.
   */
  private final ConstraintLayout rootView;

  /**
   * Each public field below holds the child found under the matching id in bind. Its declared type
   * is the class the lookup result is cast to, so changing a widget's class in the layout without
   * changing it here makes bind throw ClassCastException.
   */
  public final ImageView alphaSliderIcon;

  public final ImageButton boxImage;

  public final ImageButton circleImage;

  public final FrameLayout content;

  /**
   * CountDownView and the other widget types from the app's own package are stored as found; the
   * binding calls none of their methods.
   */
  public final CountDownView countDownView;

  public final View dimView;

  public final FrameLayout fragmentContent;

  public final ImageButton fullImage;

  public final SeekBar fusionAlpha;

  public final FrameLayout galleryButton;

  public final ImageButton icBlendingMode;

  public final ImageView icGainButton;

  public final ImageView icIrScaleButton;

  public final ImageView icMeasSpot;

  public final ImageView icSpanLockButton;

  public final ImageButton imageModeBlendingBtn;

  public final ImageButton imageModeDcBtn;

  /**
   * A ConstraintLayout Group is a helper, not a container: it applies its visibility to the views
   * it references, yet bind looks it up and requires it like any other child.
   */
  public final Group imageModeGroup;

  public final ImageButton imageModeIrBtn;

  public final ImageButton imageModeMsxBtn;

  public final ImageButton lineImage;

  /**
   * Not found by id: bind fills it with the root view itself, so it is the same object getRoot
   * returns.
   */
  public final ConstraintLayout liveLayout;

  public final IrScaleView liveIrScale;

  public final ImageButton liveStreamShare;

  public final LinearLayout measurementItems;

  public final View modeBackground;

  public final SquareButton modeButton;

  public final ImageButton optionVividIr;

  public final PaletteButton paletteButton;

  public final SeekBar parallax;

  public final View parallaxBackground;

  public final TextView parallaxDistance;

  public final ImageView parallaxIcon;

  /**
   * The binding hands this GLSurfaceView over without setting a renderer or touching its
   * lifecycle, so the code that uses preview must do both.
   */
  public final GLSurfaceView preview;

  public final MeasurementOverlayView previewMeasurements;

  public final ProgressBar previewWaitingProgress;

  public final ImageView proBanner;

  public final RecordIndicator recordIndicator;

  public final TextView remainingSeconds;

  public final ImageView settingsSnapshotButton;

  public final SettingsView settingsView;

  public final ShutterButton shutter;

  public final Group shutterVisibilityGroup;

  public final ImageView splashLogo;

  public final ImageButton spotImage;

  /**
   * A nested ConstraintLayout found by id, unlike liveLayout, which is the root.
   */
  public final ConstraintLayout toolbar;

  public final ImageView toolbarFFC;

  public final TextView toolbarModeInfo;

  public final TextView toolbarModeInfoLabel;

  public final ImageView toolbarSettings;

  /**
   * Private, so a binding exists only after bind has checked every view. The parameter order must
   * match the call at the end of bind. Many neighbouring parameters share a type (several
   * ImageButton and ImageView ones), so a swapped pair would still compile and store the wrong
   * widget in a field.
   */
  private FragmentLiveBinding(ConstraintLayout rootView, ImageView alphaSliderIcon,
      ImageButton boxImage, ImageButton circleImage, FrameLayout content,
      CountDownView countDownView, View dimView, FrameLayout fragmentContent,
      ImageButton fullImage, SeekBar fusionAlpha, FrameLayout galleryButton,
      ImageButton icBlendingMode, ImageView icGainButton, ImageView icIrScaleButton,
      ImageView icMeasSpot, ImageView icSpanLockButton, ImageButton imageModeBlendingBtn,
      ImageButton imageModeDcBtn, Group imageModeGroup, ImageButton imageModeIrBtn,
      ImageButton imageModeMsxBtn, ImageButton lineImage,
      ConstraintLayout liveLayout, IrScaleView liveIrScale,
      ImageButton liveStreamShare, LinearLayout measurementItems, View modeBackground,
      SquareButton modeButton, ImageButton optionVividIr,
      PaletteButton paletteButton, SeekBar parallax, View parallaxBackground,
      TextView parallaxDistance, ImageView parallaxIcon, GLSurfaceView preview,
      MeasurementOverlayView previewMeasurements, ProgressBar previewWaitingProgress,
      ImageView proBanner, RecordIndicator recordIndicator,
      TextView remainingSeconds, ImageView settingsSnapshotButton,
      SettingsView settingsView, ShutterButton shutter,
      Group shutterVisibilityGroup, ImageView splashLogo, ImageButton spotImage,
      ConstraintLayout toolbar, ImageView toolbarFFC, TextView toolbarModeInfo,
      TextView toolbarModeInfoLabel, ImageView toolbarSettings) {
    // Plain assignments with no checks, because bind has already rejected every null lookup before
    // calling here.
    this.rootView = rootView;
    this.alphaSliderIcon = alphaSliderIcon;
    this.boxImage = boxImage;
    this.circleImage = circleImage;
    this.content = content;
    this.countDownView = countDownView;
    this.dimView = dimView;
    this.fragmentContent = fragmentContent;
    this.fullImage = fullImage;
    this.fusionAlpha = fusionAlpha;
    this.galleryButton = galleryButton;
    this.icBlendingMode = icBlendingMode;
    this.icGainButton = icGainButton;
    this.icIrScaleButton = icIrScaleButton;
    this.icMeasSpot = icMeasSpot;
    this.icSpanLockButton = icSpanLockButton;
    this.imageModeBlendingBtn = imageModeBlendingBtn;
    this.imageModeDcBtn = imageModeDcBtn;
    this.imageModeGroup = imageModeGroup;
    this.imageModeIrBtn = imageModeIrBtn;
    this.imageModeMsxBtn = imageModeMsxBtn;
    this.lineImage = lineImage;
    // Receives the same reference as rootView, assigned a few lines above.
    this.liveLayout = liveLayout;
    this.liveIrScale = liveIrScale;
    this.liveStreamShare = liveStreamShare;
    this.measurementItems = measurementItems;
    this.modeBackground = modeBackground;
    this.modeButton = modeButton;
    this.optionVividIr = optionVividIr;
    this.paletteButton = paletteButton;
    this.parallax = parallax;
    this.parallaxBackground = parallaxBackground;
    this.parallaxDistance = parallaxDistance;
    this.parallaxIcon = parallaxIcon;
    this.preview = preview;
    this.previewMeasurements = previewMeasurements;
    this.previewWaitingProgress = previewWaitingProgress;
    this.proBanner = proBanner;
    this.recordIndicator = recordIndicator;
    this.remainingSeconds = remainingSeconds;
    this.settingsSnapshotButton = settingsSnapshotButton;
    this.settingsView = settingsView;
    this.shutter = shutter;
    this.shutterVisibilityGroup = shutterVisibilityGroup;
    this.splashLogo = splashLogo;
    this.spotImage = spotImage;
    this.toolbar = toolbar;
    this.toolbarFFC = toolbarFFC;
    this.toolbarModeInfo = toolbarModeInfo;
    this.toolbarModeInfoLabel = toolbarModeInfoLabel;
    this.toolbarSettings = toolbarSettings;
  }

  /**
   * Returns the root of the inflated layout, the same object held in liveLayout.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater cannot generate layout parameters for the root, so the caller
   * must add the returned root to a container that supplies its own.
   */
  public static FragmentLiveBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; attaching calls parent.addView, which
   * would throw a NullPointerException on a null parent.
   */
  public static FragmentLiveBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot false, so the call returns the layout root rather than
    // parent. parent is still passed so the root's layout parameters are generated from it, and
    // attaching is done by hand on the next lines.
    View root = inflater.inflate(R.layout.fragment_live, parent, false);
    if (attachToParent) {
      // Attaching happens before bind runs, so if bind throws, the root has already been added to
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated copy of fragment_live; rootView must be a ConstraintLayout that
   * holds every required child, or this throws. The fixed lookup order decides which id is named
   * when several are missing. With both boxImage and toolbar absent, id still holds R.id.boxImage
   * when the block is left, so only boxImage appears in the message.
   */
  public static FragmentLiveBinding bind(View rootView) {
    // Each required child view is looked up in turn; the first missing one
    // leaves the block and its id is reported.
    int id;
    // break missingId jumps past the return to the error code after the block. id is declared
    // outside the block so the value set just before the failing lookup is still in scope there.
    missingId: {
      // Setting id before each lookup is what lets the failure path know which view was missing; a
      // lookup added without this assignment would report the previous id.
      id = R.id.alpha_slider_icon;
      // findChildViewById returns null when no descendant has this id. The result is cast to the
      // variable's type on assignment, so a child of another class under this id throws
      // ClassCastException instead of the missing-view error.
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

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.countDownView;
      CountDownView countDownView = ViewBindings.findChildViewById(rootView, id);
      if (countDownView == null) {
        break missingId;
      }

      id = R.id.dimView;
      View dimView = ViewBindings.findChildViewById(rootView, id);
      if (dimView == null) {
        break missingId;
      }

      id = R.id.fragmentContent;
      FrameLayout fragmentContent = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContent == null) {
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

      id = R.id.galleryButton;
      FrameLayout galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.ic_blending_mode;
      ImageButton icBlendingMode = ViewBindings.findChildViewById(rootView, id);
      if (icBlendingMode == null) {
        break missingId;
      }

      id = R.id.ic_gain_button;
      ImageView icGainButton = ViewBindings.findChildViewById(rootView, id);
      if (icGainButton == null) {
        break missingId;
      }

      id = R.id.ic_ir_scale_button;
      ImageView icIrScaleButton = ViewBindings.findChildViewById(rootView, id);
      if (icIrScaleButton == null) {
        break missingId;
      }

      id = R.id.ic_meas_spot;
      ImageView icMeasSpot = ViewBindings.findChildViewById(rootView, id);
      if (icMeasSpot == null) {
        break missingId;
      }

      id = R.id.ic_span_lock_button;
      ImageView icSpanLockButton = ViewBindings.findChildViewById(rootView, id);
      if (icSpanLockButton == null) {
        break missingId;
      }

      id = R.id.image_mode_blending_btn;
      ImageButton imageModeBlendingBtn = ViewBindings.findChildViewById(rootView, id);
      if (imageModeBlendingBtn == null) {
        break missingId;
      }

      id = R.id.image_mode_dc_btn;
      ImageButton imageModeDcBtn = ViewBindings.findChildViewById(rootView, id);
      if (imageModeDcBtn == null) {
        break missingId;
      }

      id = R.id.image_mode_group;
      Group imageModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (imageModeGroup == null) {
        break missingId;
      }

      id = R.id.image_mode_ir_btn;
      ImageButton imageModeIrBtn = ViewBindings.findChildViewById(rootView, id);
      if (imageModeIrBtn == null) {
        break missingId;
      }

      id = R.id.image_mode_msx_btn;
      ImageButton imageModeMsxBtn = ViewBindings.findChildViewById(rootView, id);
      if (imageModeMsxBtn == null) {
        break missingId;
      }

      id = R.id.lineImage;
      ImageButton lineImage = ViewBindings.findChildViewById(rootView, id);
      if (lineImage == null) {
        break missingId;
      }

      // This is the root itself, not a looked-up child. The cast throws ClassCastException if
      // rootView is not a ConstraintLayout. Because it runs after the lookups above it, a child
      // missing among those is reported before a wrong root type.
      ConstraintLayout liveLayout = (ConstraintLayout) rootView;

      id = R.id.liveIrScale;
      IrScaleView liveIrScale = ViewBindings.findChildViewById(rootView, id);
      if (liveIrScale == null) {
        break missingId;
      }

      id = R.id.liveStreamShare;
      ImageButton liveStreamShare = ViewBindings.findChildViewById(rootView, id);
      if (liveStreamShare == null) {
        break missingId;
      }

      id = R.id.measurement_items;
      LinearLayout measurementItems = ViewBindings.findChildViewById(rootView, id);
      if (measurementItems == null) {
        break missingId;
      }

      id = R.id.mode_background;
      View modeBackground = ViewBindings.findChildViewById(rootView, id);
      if (modeBackground == null) {
        break missingId;
      }

      id = R.id.modeButton;
      SquareButton modeButton = ViewBindings.findChildViewById(rootView, id);
      if (modeButton == null) {
        break missingId;
      }

      id = R.id.optionVividIr;
      ImageButton optionVividIr = ViewBindings.findChildViewById(rootView, id);
      if (optionVividIr == null) {
        break missingId;
      }

      id = R.id.paletteButton;
      PaletteButton paletteButton = ViewBindings.findChildViewById(rootView, id);
      if (paletteButton == null) {
        break missingId;
      }

      id = R.id.parallax;
      SeekBar parallax = ViewBindings.findChildViewById(rootView, id);
      if (parallax == null) {
        break missingId;
      }

      id = R.id.parallax_background;
      View parallaxBackground = ViewBindings.findChildViewById(rootView, id);
      if (parallaxBackground == null) {
        break missingId;
      }

      id = R.id.parallax_distance;
      TextView parallaxDistance = ViewBindings.findChildViewById(rootView, id);
      if (parallaxDistance == null) {
        break missingId;
      }

      id = R.id.parallax_icon;
      ImageView parallaxIcon = ViewBindings.findChildViewById(rootView, id);
      if (parallaxIcon == null) {
        break missingId;
      }

      id = R.id.preview;
      GLSurfaceView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewMeasurements;
      MeasurementOverlayView previewMeasurements = ViewBindings.findChildViewById(rootView, id);
      if (previewMeasurements == null) {
        break missingId;
      }

      id = R.id.previewWaitingProgress;
      ProgressBar previewWaitingProgress = ViewBindings.findChildViewById(rootView, id);
      if (previewWaitingProgress == null) {
        break missingId;
      }

      id = R.id.proBanner;
      ImageView proBanner = ViewBindings.findChildViewById(rootView, id);
      if (proBanner == null) {
        break missingId;
      }

      id = R.id.recordIndicator;
      RecordIndicator recordIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordIndicator == null) {
        break missingId;
      }

      id = R.id.remainingSeconds;
      TextView remainingSeconds = ViewBindings.findChildViewById(rootView, id);
      if (remainingSeconds == null) {
        break missingId;
      }

      id = R.id.settings_snapshot_button;
      ImageView settingsSnapshotButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsSnapshotButton == null) {
        break missingId;
      }

      id = R.id.settingsView;
      SettingsView settingsView = ViewBindings.findChildViewById(rootView, id);
      if (settingsView == null) {
        break missingId;
      }

      id = R.id.shutter;
      ShutterButton shutter = ViewBindings.findChildViewById(rootView, id);
      if (shutter == null) {
        break missingId;
      }

      id = R.id.shutter_visibility_group;
      Group shutterVisibilityGroup = ViewBindings.findChildViewById(rootView, id);
      if (shutterVisibilityGroup == null) {
        break missingId;
      }

      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.spotImage;
      ImageButton spotImage = ViewBindings.findChildViewById(rootView, id);
      if (spotImage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarFFC;
      ImageView toolbarFFC = ViewBindings.findChildViewById(rootView, id);
      if (toolbarFFC == null) {
        break missingId;
      }

      id = R.id.toolbarModeInfo;
      TextView toolbarModeInfo = ViewBindings.findChildViewById(rootView, id);
      if (toolbarModeInfo == null) {
        break missingId;
      }

      id = R.id.toolbarModeInfoLabel;
      TextView toolbarModeInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (toolbarModeInfoLabel == null) {
        break missingId;
      }

      id = R.id.toolbarSettings;
      ImageView toolbarSettings = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSettings == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The second cast of rootView cannot fail here,
      // because the liveLayout cast above already succeeded.
      return new FragmentLiveBinding((ConstraintLayout) rootView, alphaSliderIcon, boxImage,
          circleImage, content, countDownView, dimView, fragmentContent, fullImage, fusionAlpha,
          galleryButton, icBlendingMode, icGainButton, icIrScaleButton, icMeasSpot,
          icSpanLockButton, imageModeBlendingBtn, imageModeDcBtn, imageModeGroup, imageModeIrBtn,
          imageModeMsxBtn, lineImage, liveLayout, liveIrScale, liveStreamShare, measurementItems,
          modeBackground, modeButton, optionVividIr, paletteButton, parallax, parallaxBackground,
          parallaxDistance, parallaxIcon, preview, previewMeasurements, previewWaitingProgress,
          proBanner, recordIndicator, remainingSeconds, settingsSnapshotButton, settingsView,
          shutter, shutterVisibilityGroup, splashLogo, spotImage, toolbar, toolbarFFC,
          toolbarModeInfo, toolbarModeInfoLabel, toolbarSettings);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message ends
    // in a form like ":id/boxImage" instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is signalled with a NullPointerException even though nothing was
    // dereferenced. bind does not catch it, so it also propagates out of both inflate methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
