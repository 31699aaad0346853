/*
 * Runs the live camera screen. It takes device connect and disconnect callbacks, shows the preview
 * on a GL surface, and manages the measurement tools, the palette and mode overlays, the fusion
 * sliders and the isotherm alarms. onCreate builds the page components and the measurement model,
 * and onViewCreated wires the views. onResume registers the device callback, installs the frame
 * receiver and the alarm callback, and flags the renderer to reapply settings. PreviewRenderer
 * then pushes the stored settings and measurements into FrameRenderer on the GL thread. onPause
 * writes the renderer's isotherm and span state back and saves the measurements, so the fields
 * device, measurements and zoomFactor are shared between the UI thread and the GL thread.
 */
package app.liveview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.icu.text.NumberFormat;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FlirImage.FusionMode;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.TemperatureSpan;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.widget.IrScaleView;
import com.zentetor.monarch.widget.MeasurementOverlayView;
import com.zentetor.monarch.widget.PaletteButton;
import com.zentetor.monarch.widget.PaletteListener;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.myflir.R;

import app.binding.FragmentLiveBinding;
import app.core.ImageExporter;
import app.core.LocationFinder;
import app.core.OrientationListener;
import app.measure.ui.MeasurementLabelDialog;
import app.palette.PaletteFragment;
import app.preview.CalibrationPage;
import app.preview.ModePage;
import app.preview.PreviewScreen;
import app.preview.ToolsPage;
import app.settings.SettingsManager;

import app.media.CaptureFiles;

import app.animation.AnimationHelper;

import common.BaseFragment;
import features.FeatureFlag;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A single instance is retained across configuration changes, so fields such as measurements and
 * device outlive the view, while view-bound fields are reassigned in onViewCreated.
 */
public final class LiveViewFragment extends BaseFragment
    implements DeviceCallback, View.OnClickListener, PaletteListener, ModeSelectFragment.ModeSelectListener,
    MeasurementOverlayView.OverlayGestureListener, MeasurementLabelDialog.MeasurementListener, PreviewScreen.PreviewHost,
    OrientationListener.OrientationCallback {
  private static final String TAG = LiveViewFragment.class.getSimpleName();
  /**
   * Read once when the class loads. Some checks below call getEnabledFlags() again instead, so
   * the two can differ if the flags change at runtime.
   */
  private static EnumSet<FeatureFlag> enabledFeatures = FeatureFlag.getEnabledFlags();

  /**
   * Set in onCreateView; most methods dereference it and so assume the view exists.
   */
  private FragmentLiveBinding binding;
  private GLSurfaceView previewView;
  private IrScaleView irScale;
  private ShutterButton shutterButton;
  private View galleryButton;
  private View modeButton;
  private ModeSelectFragment modeFragment;
  private PaletteFragment paletteFragment;
  private PreviewScreen previewScreen;
  private ProgressBar previewProgress;
  private PaletteButton paletteButton;
  private int shortAnimDuration;
  private Bundle savedState;
  private ScaleGestureDetector scaleDetector;
  private MeasurementOverlayView measurementOverlay;
  private PreviewRenderer renderer;
  /**
   * Time in ms of the last accepted click; 0 means none yet, so the next click always passes.
   * onResume resets it to 0.
   */
  private long lastClickTime;
  private SettingsManager settings;
  private MeasurementsModel measurements;
  private OrientationListener orientationListener;
  /**
   * Last orientation applied; onOrientationSelected diffs against it, and alarm captures pass its
   * degrees.
   */
  private OrientationListener.Orientation orientation = OrientationListener.Orientation.PORTRAIT;
  /**
   * True between onPause and onResume; onDeviceConnected checks it so the preview is not started
   * while paused.
   */
  private boolean paused;
  /**
   * Null while no camera is connected. It is read both from UI callbacks and from PreviewRenderer
   * on the GL thread, and most methods skip their device work when it is null.
   */
  private Device device = null;
  private Vibrator vibrator;
  private ModePage sessionController;
  private ToolsPage toolsPage;
  private long viewingStartNanos;
  private LinearLayout measurementItems = null;
  /**
   * Views turned by onOrientationSelected, filled in onViewCreated; being a set, adding a view
   * twice keeps one entry.
   */
  private Collection<View> rotatableViews = new HashSet<>();
  private boolean checkpointLoaded = false;
  /**
   * Per-frame callback installed in onResume; it is removed while the palette selector is open or
   * the fragment is paused, and closePaletteWithState reinstalls it.
   */
  private FrameRenderer.GLFrameReceiver frameReceiver;
  /**
   * Pinch zoom, kept within 1..2 by ZoomGestureListener. lastZoomFactor holds the value last sent
   * to FrameRenderer, and the renderer compares the two each frame so only changes are pushed.
   */
  private float zoomFactor = 1.f;
  private float lastZoomFactor = 1.f;

  /**
   * Fed by the preview's touch listener. Each scale event multiplies the zoom by the gesture's
   * factor and clamps it: from 1.5, a factor of 1.6 gives 2.4, stored as 2. Returning true marks
   * the event handled, so the next factor is relative to this event and factors multiply step by
   * step. The Zoom flag is read again on every event.
   */
  private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.Zoom)) {
        zoomFactor *= detector.getScaleFactor();
        zoomFactor = Math.max(1.f, Math.min(zoomFactor, 2.f));
      }
      return true;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Cached for the delete vibrations in onDelete and onDeleteAll.
    this.vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
  }

  private void onRectangleClick(@SuppressWarnings("unused") View button) {
    addRectangleIfAllowed();
  }

  private void onLineClick(@SuppressWarnings("unused") View view) {
    addLineIfAllowed();
  }

  private void onCircleClick(@SuppressWarnings("unused") View view) {
    addCircleIfAllowed();
  }

  /**
   * Without a device, asks MyFlirConnection to initialise again; with one, stops and restarts its
   * preview stream.
   */
  public void restartPreview() {
    if(device == null) {
      MyFlirConnection.init(getContext(), false);
    } else {
      this.device.stopPreview();
      this.device.startPreview();
    }
  }

  /**
   * Handles clicks of the image mode buttons.
   *
   * @param button
   *     the button that was clicked;
   */
  private void onFusionModeClick(View button) {
    // Only one mode button stays selected: all four are cleared before the clicked one is marked.
    binding.imageModeMsxBtn.setSelected(false);
    binding.imageModeBlendingBtn.setSelected(false);
    binding.imageModeIrBtn.setSelected(false);
    binding.imageModeDcBtn.setSelected(false);
    button.setSelected(true);
    // fusionModeForId throws for any other id, so only the four mode buttons may use this handler.
    FlirImage.FusionMode requestedMode = fusionModeForId(button.getId());
    applyFusionMode(requestedMode);
    // The slider shows the stored strength for the chosen mode: with a max of 100 and a blending
    // strength of 0.4 the progress becomes 40. Visual-only and thermal-only leave the slider
    // position as it is.
    if (requestedMode.equals(FlirImage.FusionMode.Blending)) {
      binding.fusionAlpha.setProgress((int) (binding.fusionAlpha.getMax() * settings.getBlendingStrength()));
    } else if (requestedMode.equals(FlirImage.FusionMode.Msx)) {
      binding.fusionAlpha.setProgress((int) (binding.fusionAlpha.getMax() * settings.getMsxStrength()));
    }
  }

  /**
   * Posted to the UI thread by applyFusionMode, because that method is also called from the GL
   * thread.
   */
  private void updateAlignmentControls(FlirImage.FusionMode mode) {
    binding.parallax.setEnabled(mode.hasAlignment());
    binding.fusionAlpha.setEnabled(mode.hasAlpha());
  }

  /**
   * Pushes every stored setting into the controls and flags the renderer to reapply them on its
   * next frame. Called from onResume and after a checkpoint load or a settings reset.
   */
  private void refreshControls() {
    FusionMode mode = settings.getFusionMode();
    binding.parallax.setEnabled(mode.hasAlignment());
    binding.fusionAlpha.setEnabled(mode.hasAlpha());
    binding.imageModeDcBtn.setSelected(mode.equals(FlirImage.FusionMode.VisualOnly));
    binding.imageModeIrBtn.setSelected(mode.equals(FlirImage.FusionMode.ThermalOnly));
    binding.imageModeBlendingBtn.setSelected(mode.equals(FlirImage.FusionMode.Blending));
    binding.imageModeMsxBtn.setSelected(mode.equals(FlirImage.FusionMode.Msx));
    if (mode.equals(FlirImage.FusionMode.Blending)) {
      binding.fusionAlpha.setProgress((int) (binding.fusionAlpha.getMax() * settings.getBlendingStrength()));
    } else if (mode.equals(FlirImage.FusionMode.Msx)) {
      binding.fusionAlpha.setProgress((int) (binding.fusionAlpha.getMax() * settings.getMsxStrength()));
    }
    // Focus slider: a stored fraction of 0.25 on a max of 100 gives progress 25.
    binding.parallax.setProgress((int) (binding.parallax.getMax() * settings.getFocusBar()));
    sessionController.selectMode(settings.getCaptureMode());
    if (renderer != null) {
      // Read by PreviewRenderer.onDrawFrame on the GL thread, which then also reloads saved
      // measurements during its warm-up frames.
      renderer.reapplySettings = true;
    }
    binding.settingsView.updateFromSettings(settings);
    binding.icGainButton.setSelected(settings.isHighGainMode());
    if (device != null && device.getGainMode() == settings.isHighGainMode()) {
      binding.icGainButton.setEnabled(false);
      boolean wasHighGain = !settings.isHighGainMode();
      device.setGainMode(wasHighGain, this::onGainModeChanged);
    }
    if (enabledFeatures.contains(FeatureFlag.LowGain)) {
      binding.icGainButton.setVisibility(View.VISIBLE);
    } else {
      binding.icGainButton.setVisibility(View.GONE);
    }
    // The torch setting is only sent to devices that report a torch.
    if (device != null && device.hasTorch()) {
      device.setTorchMode(settings.isTorchOn());
    }
    binding.optionVividIr.setSelected(settings.isVividIrEnabled());
    // With the IR scale shown and no device yet, the isotherm UI update waits 5 s; otherwise it is
    // posted to run right after the current work. onResume hides the scale until this runs.
    binding.getRoot().postDelayed(this::updateIsothermUi, settings.isShowIrScale() && device == null?
        5000L : 0L);
  }

  /**
   * Called from the renderer on the GL thread, so the button update is posted to the UI thread
   * while the renderer palette is set directly. A failed palette load is only logged.
   */
  private void applyPalette() {
    final PaletteManager.Palette palette = settings.getPreviewPalette();
    paletteButton.post(new Runnable() {
      @Override
      public void run() {
        paletteButton.setPalette(palette);
      }
    });
    try {
      FrameRenderer.setPalette(palette, getActivity());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Persists only; the renderer is updated separately in onPaletteSelected.
   */
  private void savePalette(PaletteManager.Palette palette) {
    SettingsManager.requireInstance().setPreviewPalette(palette);
  }

  /**
   * Stores the current measurement model in the settings; onPause calls it before clearing the
   * model.
   */
  private void saveSettings() {
    SettingsManager.requireInstance().saveMeasurements(measurements);
  }

  /**
   * Keeps the screen on while the camera streams. While the palette selector is open the capture
   * mode stays inactive and the shutter controls hidden; closing the palette restores them through
   * restoreLiveView.
   */
  private void setConnectedState() {
    if (getActivity() != null) {
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      Logme.w(TAG, "setConnectedState() called when Activity is null");
    }
    if (paletteFragment == null) {
      sessionController.getCurrentMode().activate();
      binding.shutterVisibilityGroup.setVisibility(View.VISIBLE);
    }
    Analytics.logEvent("StartedViewingCameraScreen", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
    // The start of the viewing session; the disconnect and onPause report the elapsed seconds
    // from it.
    viewingStartNanos = System.nanoTime();
    // The model created in onCreate already exists here, so this clears it; the renderer reloads
    // saved measurements at the end of its warm-up frames.
    ensureMeasurements();
  }

  /**
   * Reverses setConnectedState: it drops keep-screen-on, stops the preview and logs the session
   * length, shows the waiting progress again and deactivates the capture mode.
   */
  private void setDisconnectedState() {
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (device != null) {
      device.stopPreview();
      // Seconds are truncated: a nanoTime difference of 95.7 s is logged as 95.
      final long sessionSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - viewingStartNanos);
      Analytics.logEvent("StoppedViewingCameraScreen", new HashMap<String, String>() {{
        put("ViewingSessionLength", String.format("%d", sessionSeconds));
        put("ScreenName", "LiveScreen");
      }});
    }
    previewProgress.setVisibility(View.VISIBLE);
    binding.shutterVisibilityGroup.setVisibility(View.GONE);
    sessionController.getCurrentMode().deactivate();
    // measurementItems is null until onViewCreated runs.
    if (measurementItems != null) {
      measurementItems.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Sets the mode in the renderer and the settings at once; only the view update is posted,
   * because the renderer calls this from the GL thread.
   */
  private void applyFusionMode(final FusionMode mode) {
    FrameRenderer.setFusionMode(mode);
    settings.setFusionMode(mode);
    binding.getRoot().post(() -> updateAlignmentControls(mode));
  }

  private void openGallery() {
    Analytics.logEvent("TapGallery", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
    startActivity(new Intent(getActivity(), GalleryActivity.class));
  }

  /**
   * Hides the live controls first, then adds ModeSelectFragment over fragmentContent on the back
   * stack. commitAllowingStateLoss avoids the exception a plain commit throws once the state has
   * been saved.
   */
  private void openModeSelector() {
    hideLiveControls();
    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction
        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        .addToBackStack(null)
        .add(R.id.fragmentContent, modeFragment = new ModeSelectFragment(), null);
    transaction.commitAllowingStateLoss();
    Analytics.logEvent("TapMode", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
  }

  /**
   * Detaching the frame receiver stops the per-frame redraw requests while the palette selector
   * covers the preview; closePaletteWithState reinstalls it.
   */
  private void openPaletteSelector() {
    FrameRenderer.removeReceiver(this.frameReceiver);
    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.addToBackStack(null).add(R.id.fragmentContent, paletteFragment = PaletteFragment.newInstance(null, false), null);
    transaction.commit();
    Analytics.logEvent("TapPalette", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
    // Posted to the main looper, so the controls are hidden after this method returns rather than
    // during it.
    new Handler(getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        LiveViewFragment.this.hideLiveControls();
      }
    });
  }

  /**
   * Closes the palette selector first, else the mode selector. It returns false when neither is
   * open, so onBackPressed falls through to the default handling.
   */
  private boolean closeTopFragment() {
    if (this.paletteFragment != null) {
      closePalette();
      return true;
    } else if (modeFragment != null) {
      dismissModeSelector();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Measurements can be added from the GL thread during renderer warm-up, so the button states are
   * set on the UI thread. Each button is disabled once the model reports its maximum for that
   * type. Nothing happens when the fragment is detached.
   */
  private void updateMeasurementButtons() {
    Activity a = getActivity();
    if (a != null) {
      a.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          binding.fullImage.setEnabled(!measurements.hasMaximumFullSceneMeasurement());
          binding.boxImage.setEnabled(!measurements.hasMaximumRectMeasurement());
          binding.spotImage.setEnabled(!measurements.hasMaximumSpotMeasurements());
          binding.lineImage.setEnabled(!measurements.hasMaximumLineMeasurements());
          binding.circleImage.setEnabled(!measurements.hasMaximumCircleMeasurements());
        }
      });
    }
  }

  /**
   * Adds a centred small rectangle only when no rectangle other than a full-scene one exists;
   * full-scene rectangles do not count. The tap is logged either way.
   */
  private void addRectangleIfAllowed() {
    Analytics.logEvent("TapRectangularArea", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
    boolean noneSelected = true;
    for (Measurement m: measurements) {
      if (m instanceof RectMeasurement) {
        RectMeasurement rm = (RectMeasurement) m;
        if (!rm.isFullScene()) {
          noneSelected = false;
          break;
        }
      }
    }
    if (noneSelected) {
      addSmallRectangle();
    }
  }

  /**
   * Adds a circle unless the model is at its circle limit, and logs only successful adds.
   */
  private void addCircleIfAllowed() {
    if (measurements.hasMaximumCircleMeasurements() == false) {
      addCircle();
      Analytics.logEvent("TapSpot", new HashMap<String, String>() {{
        put("ScreenName", "LiveScreen");
      }});
    }
  }

  /**
   * Adds a full-scene rectangle unless the model reports its maximum; the tap is logged before the
   * check.
   */
  private void addFullSceneIfAllowed() {
    Analytics.logEvent("TapRectangularArea", new HashMap<String, String>() {{
      put("ScreenName", "LiveScreen");
    }});
    if (!measurements.hasMaximumFullSceneMeasurement()) {
      createRectangle(true);
    }
  }

  private void addLineIfAllowed() {
    if (measurements.hasMaximumLineMeasurements() == false) {
      addLine();
      Analytics.logEvent("TapSpot", new HashMap<String, String>() {{
        put("ScreenName", "LiveScreen");
      }});
    }
  }

  private void addSpotIfAllowed() {
    if (!measurements.hasMaximumSpotMeasurements()) {
      addSpot();
      Analytics.logEvent("TapSpot", new HashMap<String, String>() {{
        put("ScreenName", "LiveScreen");
      }});
    }
  }

  /**
   * Shows the toolbar again and reactivates capture only with a device connected and no palette
   * selector open. The gallery button pulses unless the palette is open.
   */
  private void restoreLiveView() {
    previewScreen.resetToolbar();
    if (device != null && paletteFragment == null) {
      sessionController.getCurrentMode().activate();
      binding.shutterVisibilityGroup.setVisibility(View.VISIBLE);
    }
    if (paletteFragment == null) {
      AnimationHelper.pulseAnimator(galleryButton).start();
    }
  }

  private RectMeasurement addSmallRectangle() {
    return createRectangle(false);
  }

  /**
   * Dereferences device, so it must only be called while a camera is connected. A full-scene
   * rectangle covers the whole image. Otherwise a square one fifth of the image width is centred:
   * for a 160x120 image the side is 32 and half of it 16, so the top-left corner lands at (64,
   * 44). setPosition also receives the image bounds.
   */
  private RectMeasurement createRectangle(boolean fullScene) {
    this.device.refreshMeasurements();
    RectMeasurement rm = new RectMeasurement();
    final int imageWidth = FrameRenderer.getImageWidth();
    final int imageHeight = FrameRenderer.getImageHeight();
    if (fullScene) {
      rm.setPosition(0, 0, imageWidth, imageHeight);
      rm.setSize(imageWidth, imageHeight);
    } else {
      final int sidePixels = imageWidth / 5;
      final int halfSide = sidePixels / 2;
      rm.setSize(sidePixels, sidePixels);
      rm.setPosition((imageWidth / 2) - halfSide, (imageHeight / 2) - halfSide,
          imageWidth, imageHeight);
    }
    // Adding notifies the model listeners, which refresh the measurement buttons.
    measurements.add(rm);
    return rm;
  }

  private void addCircle() {
    measurements.add(new CircleMeasurement());
  }

  private void addLine() {
    measurements.add(new LineMeasurement());
  }

  private void addSpot() {
    measurements.add(new SpotMeasurement());
  }

  /**
   * Used when an overlay fragment opens: the toolbar switches to its settings form, the shutter
   * group and gallery button are hidden, and the capture mode is deactivated.
   */
  private void hideLiveControls() {
    previewScreen.hideSettingsView();
    previewScreen.openSettings(this);
    binding.shutterVisibilityGroup.setVisibility(View.GONE);
    galleryButton.setVisibility(View.INVISIBLE);
    sessionController.getCurrentMode().deactivate();
  }

  /**
   * Also works with no selector open: the removal is skipped, but modeFragment is still nulled and
   * the live view restored. onPause relies on this when it calls it unconditionally.
   */
  private void dismissModeSelector() {
    if (modeFragment != null) {
      try {
        getChildFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .remove(modeFragment)
            .commitAllowingStateLoss();
      } catch (IllegalArgumentException e) {
        Logme.w(TAG, e.getMessage());
      }
    }
    modeFragment = null;
    this.restoreLiveView();
    previewScreen.fadeModeInfo();
  }

  private void closePalette() {
    closePaletteWithState(false);
  }

  /**
   * Always reinstalls the frame receiver and pops the back stack only when a palette is open. An
   * IllegalStateException from popping is logged and the live view is restored anyway.
   */
  private void closePaletteWithState(boolean removeState) {
    FrameRenderer.setReceiver(this.frameReceiver);
    if (paletteFragment != null) {
      try {
        getChildFragmentManager().popBackStack();
      } catch (IllegalStateException e) {
        Logme.w(TAG, "catched IllegalStateException: " + e.getMessage());
      }
    }
    if (!removeState) {
      paletteFragment = null;
    }
    restoreLiveView();
  }

  private void onGainModeChanged(boolean gainHigh) {
    binding.icGainButton.setSelected(!gainHigh);
    binding.icGainButton.setEnabled(true);
  }

  /**
   * Syncs the IR-scale button and the scale view with the stored show-IR-scale setting.
   */
  private void updateIsothermUi() {
    binding.icIrScaleButton.setSelected(settings.isShowIrScale());
    binding.liveIrScale.setVisibility(settings.isShowIrScale() ? View.VISIBLE : View.GONE);
  }

  /**
   * If the progress animation is still running, hiding the splash logo and banner waits for its
   * end, so the bar completes its fill first.
   */
  private void hidePreviewOverlays(ObjectAnimator progressAnimator) {
    if (!progressAnimator.isRunning()) {
      binding.splashLogo.setVisibility(View.GONE);
      binding.proBanner.setVisibility(View.GONE);
    } else {
      progressAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          binding.splashLogo.setVisibility(View.GONE);
          binding.proBanner.setVisibility(View.GONE);
        }
      });
    }
  }

  private void hideOverlayHint() {
    binding.previewWaitingProgress.setVisibility(View.GONE);
  }

  /**
   * Installed as the frame receiver in onResume. The GLSurfaceView renders only when dirty, so
   * requestRender here is what triggers each draw. The overlay updates are posted to their views
   * and run only while those overlays are still visible.
   */
  private void onPreviewFrame(ObjectAnimator progressAnimator) {
    if (previewView != null) {
      previewView.requestRender();
    }
    if (binding.splashLogo.getVisibility() == View.VISIBLE) {
      binding.splashLogo.post(() -> hidePreviewOverlays(progressAnimator));
    }
    if (binding.previewWaitingProgress.getVisibility() == View.VISIBLE) {
      // The waiting progress disappears 300 ms later; onClick ignores clicks until then.
      binding.previewWaitingProgress.postDelayed(this::hideOverlayHint, 300);
    }
  }

  /**
   * The current measurements are written to the settings before the checkpoint is saved.
   */
  private void saveCheckpoint(DialogInterface dialog, int which) {
    saveSettings();
    SettingsManager.requireInstance().saveCheckpoint();
  }

  private void loadCheckpoint(DialogInterface dialog, int which) {
    SettingsManager.requireInstance().restoreCheckpoint();
    // Marks the checkpoint as loaded so the next onPause does not save the current measurements
    // over it. onResume clears the flag again.
    checkpointLoaded = true;
    refreshControls();
  }

  /**
   * Clears every stored setting, then pushes the cleared settings back into the controls and the
   * renderer.
   */
  private void resetSettings(DialogInterface dialog, int which) {
    settings.clearSettings();
    refreshControls();
  }

  /**
   * Asks for confirmation; only the Reset button calls resetSettings.
   */
  private void showResetConfirm(DialogInterface dialog, int which) {
    (new AlertDialog.Builder(getContext())
        .setMessage(R.string.settings_reset_confirm)
        .setPositiveButton(R.string.reset, this::resetSettings)
        .setNegativeButton(R.string.cancel, null))
        .show();
  }

  /**
   * Save, load and reset are mapped to the negative, positive and neutral buttons.
   */
  private void showSettingsMenu(View source) {
    AlertDialog settingsPopup = new AlertDialog.Builder(getContext())
        .setTitle(R.string.settings_checkpoint)
        .setMessage(R.string.settings_checkpoint_body)
        .setNegativeButton(R.string.save, this::saveCheckpoint)
        .setPositiveButton(R.string.settings_checkpoint_load, this::loadCheckpoint)
        .setNeutralButton(R.string.settings_label_reset, this::showResetConfirm).create();
    settingsPopup.show();
  }

  private void onOverlayButtonClick(View button) {
    closeOpenLayers();
    binding.liveIrScale.hideIsothermPanel();
  }

  private void onFullSceneClick(View button) {
    addFullSceneIfAllowed();
  }

  /**
   * The button's selected state is the source of truth: it is flipped, then copied to the renderer
   * and the settings.
   */
  private void onVividIrClick(View button) {
    boolean vividIrNewState = !button.isSelected();
    button.setSelected(vividIrNewState);
    FrameRenderer.setVividIr(vividIrNewState);
    settings.setVividIrEnabled(vividIrNewState);
  }

  /** Creates the model in {@link #measurements} and hands it to the session controller, or clears it if it already
   * exists. */
  final void ensureMeasurements() {
    if (measurements == null) {
      measurements = new MeasurementsModel();
      // Only a new model is dispatched; a cleared model is already held by the session controller.
      sessionController.dispatchMeasurements(measurements, FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
    } else {
      measurements.clear();
    }
  }

  /**
   * Runs once for the retained instance. It builds the page components and the measurement model
   * with its button listener; views are wired later in onViewCreated.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = SettingsManager.getInstance(getContext());
    addComponent(new CalibrationPage());
    addComponent(toolsPage = new ToolsPage(getActivity()));
    addComponent(previewScreen = new PreviewScreen(this));
    // The session controller depends on the tools page and the preview screen, so those two are
    // created first.
    addComponent(sessionController = new ModePage(toolsPage, previewScreen));
    // The retained instance keeps device, measurements and settings across configuration changes,
    // and onCreate is not run again for it.
    setRetainInstance(true);
    // On one specific device model the preview starts at the zoom limit of 2.
    if (Build.MODEL.contains("BV8900")) {
      zoomFactor = 2.f;
    }
    shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    if (measurements == null) {
      measurements = new MeasurementsModel();
      sessionController.dispatchMeasurements(measurements, FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
      // Keeps the measurement buttons in step with the model: adds and removes recheck the
      // per-type limits, and a clear re-enables all five buttons. The listener stays on this model
      // object, so clearing it in ensureMeasurements keeps the listener.
      measurements.addListener(new MeasurementsModel.ModelListener() {
        private void enableMeasurementButtons() {
          binding.fullImage.setEnabled(true);
          binding.boxImage.setEnabled(true);
          binding.spotImage.setEnabled(true);
          binding.lineImage.setEnabled(true);
          binding.circleImage.setEnabled(true);
        }

        @Override
        public void onMeasurementAdded(Measurement newMeasurement) {
          updateMeasurementButtons();
        }

        @Override
        public void onMeasurementRemoved(Measurement oldMeasurement) {
          updateMeasurementButtons();
        }

        @Override
        public void onCleared() {
          Activity a = getActivity();
          if (a != null) {
            a.runOnUiThread(() -> enableMeasurementButtons());
          }
        }
      });
    }

    scaleDetector = new ScaleGestureDetector(getContext(), new ZoomGestureListener());
  }

  public void pressShutter(boolean touching) {
    sessionController.getCurrentMode().pressShutter(touching);
  }

  /**
   * Opens the label dialog for a tapped measurement, with this fragment receiving its delete
   * callbacks. Any exception from showing it is swallowed.
   */
  @Override
  public void onMeasurementSelected(final Measurement selected) {
    DialogFragment deleteDialog = MeasurementLabelDialog.newInstance(selected, this);
    try {
      deleteDialog.show(getFragmentManager(), "deleteDialog");
    } catch (Exception ignored) {}
  }

  /**
   * Acts only while connected. Each measurement is removed, the model is cleared, and one 20 ms
   * pulse plays per removed measurement. For two measurements the pattern is [0, 20, 10, 20]: no
   * delay, buzz, 10 ms pause, buzz. The -1 plays the waveform once.
   */
  @Override
  public void onDeleteAll() {
    if (device != null) {
      int count = measurements.size();
      for (Measurement it : measurements) {
        it.remove();
      }
      measurements.clear();
      long[] pattern = new long[2 * count];
      for (int n = 1; n < pattern.length; ++n) {
        pattern[n] = n % 2 == 0 ? 10 : 20;
      }
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }
  }

  /**
   * Returns whether the bar is now visible. Opening it first closes other layers and refreshes the
   * button limits; measurementItems must already have been set by onViewCreated.
   */
  @Override
  public boolean toggleMeasurementBar() {
    if (measurementItems.getVisibility() != View.VISIBLE) {
      closeOpenLayers();
      updateMeasurementButtons();
      measurementItems.setVisibility(View.VISIBLE);
      Analytics.logEvent("TapMeasurement", new HashMap<String, String>() {{
        put("ScreenName", "LiveScreen");
      }});
      return true;
    } else {
      measurementItems.setVisibility(View.GONE);
      return false;
    }
  }

  /**
   * Removes the measurement from its own state and from the model, then gives a 20 ms buzz; null
   * is ignored.
   */
  @Override
  public void onDelete(Measurement item) {
    if (item != null) {
      item.remove();
      measurements.remove(item);
      vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
    }
  }

  /**
   * Handles clicks of the gallery, mode, palette and toolbar settings buttons. Clicks are ignored while the waiting
   * progress is shown or when they follow the previous click within 500 ms.
   *
   * @param button
   *     the View that was clicked;
   */
  @Override
  public void onClick(View button) {
    final int maxClickFrequency = 500;
    if (binding.previewWaitingProgress.getVisibility() == View.VISIBLE) {
      // Ignore button clicks while the waiting progress is displayed.
      return;
    }
    final long now = System.currentTimeMillis();
    // Example: a click at 1000 ms is accepted; one at 1300 ms is dropped without moving
    // lastClickTime, so one at 1550 ms passes because 550 ms have elapsed since 1000.
    if (lastClickTime != 0 && now - lastClickTime < maxClickFrequency) {
      return;
    } else {
      lastClickTime = now;
    }
    // The accepted click time is passed on to the preview screen.
    previewScreen.setLastClickTime(now);
    switch (button.getId()) {
      case R.id.modeButton:
        openModeSelector();
        break;
      case R.id.paletteButton:
        openPaletteSelector();
        break;
      case R.id.galleryButton:
        openGallery();
        break;
      // The toolbar settings button acts as a back button for overlays. It closes the palette, or
      // for the mode selector first hides an open detail before dismissing the selector; with
      // neither open it does nothing.
      case R.id.toolbarSettings:
        if (paletteFragment != null) {
          closePalette();
        } else if (modeFragment != null) {
          if (modeFragment.isDetailShown()) {
            modeFragment.hideDetail();
            previewScreen.fadeModeInfo();
          } else {
            dismissModeSelector();
          }
        }
    }
  }

  /**
   * The device is stored even while paused so later calls can see it, but in that case the preview
   * is stopped and the connected state is not entered.
   */
  @Override
  public void onDeviceConnected(Device device) {
    this.device = device;
    if (measurementOverlay != null) {
      // measurementOverlay is null before onViewCreated.
      measurementOverlay.setDevice(device);
    }
    if (paused) {
      /* The fragment is paused, so the preview is not started. */
      device.stopPreview();
      return;
    }
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything.
    Intent batteryStatus = getContext().getApplicationContext().registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    final double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    final float ratio = (float) (level >= 0 && scale > 0 ? level / scale : -1.0);
    final float batteryCharge = ratio / (float) scale;
    Analytics.logEvent("CameraOn", new HashMap<String, String>() {{
      put("BatteryCharge", String.format("%f", batteryCharge * 10000));
      put("ScreenName", "LiveScreen");
    }});
    // The preview starts before setConnectedState, which activates the capture mode and clears the
    // measurement model.
    device.startPreview();
    setConnectedState();
  }

  @Override
  public void onDeviceDisconnected() {
    // Runs before device is cleared, because setDisconnectedState stops the preview and logs the
    // session only while device is set.
    setDisconnectedState();
    this.device = null;
    closePalette();
    if (paletteFragment != null) {
      closePalette();
    } else if (modeFragment != null) {
      dismissModeSelector();
    }
  }

  /**
   * The choice is always persisted. The renderer is updated now only with a camera connected;
   * otherwise applyPalette sets it on the renderer's next settings reapply.
   */
  @Override
  public void onPaletteSelected(final PaletteManager.Palette palette) {
    savePalette(palette);
    if (device != null) {
      try {
        FrameRenderer.setPalette(palette, getActivity());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    paletteButton.setPalette(palette);
    closePalette();
  }

  @Override
  public void onMeasurementChanged(Measurement changed) {
    // Asks the device to recompute readings after a change; ignored while disconnected.
    if (device != null) {
      device.refreshMeasurements();
    }
  }

  /**
   * The parallax listener caps the result at 3 m; the renderer's reapply uses it uncapped.
   */
  float focusToDistance(float sliderFraction) {
    // The argument is a 0..1 slider fraction. It is mapped onto a reciprocal
    // curve: 0 gives 1/0.01/1000 = 0.1 m, 0.5 gives about 0.194 m and 1 gives 1/0.000333/1000 =
    // 3.0 m. Most of the slider travel therefore covers short distances.
    return (float)(1.0 / (sliderFraction * -0.009666666443149249 + 0.009999999776482582)) / 1000.f;
  }

  /**
   * Writes the live renderer state back to settings so the renderer can restore it later. The
   * isotherm range and colour are saved only while the isotherm is active, and the span limits
   * only while auto adjust is off. It then stops input, the GL view and the preview.
   */
  @Override
  public void onPause() {
    super.onPause();
    boolean isothermActive = FrameRenderer.getTemperatureSpan().getIsothermActive();
    settings.setIsothermEnabled(isothermActive);
    if (isothermActive) {
      settings.setIsothermColor(FrameRenderer.getTemperatureSpan().getIsothermColor());
      settings.setIsothermMin((float) FrameRenderer.getTemperatureSpan().getIsothermMin());
      settings.setIsothermMax((float) FrameRenderer.getTemperatureSpan().getIsothermMax());
    }
    boolean spanLockEnabled = !FrameRenderer.getTemperatureSpan().getAutoAdjust();
    settings.setSpanLockEnabled(spanLockEnabled);
    if (spanLockEnabled) {
      settings.setSpanLockMin((float) FrameRenderer.getTemperatureSpan().getSpanMinTemperature());
      settings.setSpanLockMax((float) FrameRenderer.getTemperatureSpan().getSpanMaxTemperature());
    }
    measurementOverlay.setDevice(null);
    paused = true;
    // Enabled again in onResume.
    orientationListener.disable();
    previewView.onPause();
    // Saving must come before measurements.clear below, or an empty model would be stored.
    if (checkpointLoaded == false) {
      saveSettings();
    }
    measurements.clear();
    // Passing true leaves paletteFragment non-null. onSaveInstanceState then still records that
    // the palette was open, and onViewCreated reopens it when the state is restored.
    closePaletteWithState(true);
    dismissModeSelector();
    // Detaches the alarm callback; onResume installs a new one each time.
    FrameRenderer.getTemperatureSpan().setIsothermAlarmCallback(null);
    if (device != null) {
      device.stopPreview();
      final long sessionSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - viewingStartNanos);
      Analytics.logEvent("StoppedViewingCameraScreen", new HashMap<String, String>() {{
        put("ViewingSessionLength", String.format("%d", sessionSeconds));
        put("ScreenName", "LiveScreen");
      }});
    }
    // Matches the setReceiver call in onResume.
    FrameRenderer.removeReceiver(this.frameReceiver);
    FrameRenderer.onPause();
  }

  private static final String KEY_PALETTE_PREVIEW = "palettePreview";

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onViewCreated reads this flag to reopen the palette selector after recreation.
    outState.putBoolean(KEY_PALETTE_PREVIEW, paletteFragment != null);
  }

  @Override
  public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
  }

  /**
   * The new orientation is stored even when the capture mode is inactive, but then nothing
   * rotates; the next rotation is computed from the stored value.
   */
  @Override
  public void onOrientationSelected(OrientationListener.Orientation orientation) {
    final OrientationListener.Orientation oldOrientation = this.orientation;
    this.orientation = orientation;
    if (!sessionController.getCurrentMode().isActive()) {
      return;
    }
    sessionController.applyOrientation(orientation);
    previewScreen.onOrientationChanged(orientation);
    toolsPage.rotateControls(orientation);
    final int degrees = orientation.getDegrees();
    // From 0 to 270 degrees the difference is 270, folded to (-270) % 180 = -90. From 270 back to
    // 0 it is -270, folded to 90. A 90 degree change is used as is.
    final int degreeDiff = orientation.getDegrees() - oldOrientation.getDegrees();
    // Differences beyond 180 degrees are folded so the views rotate the short way round.
    final int rotation = Math.abs(degreeDiff) > 180 ? (degreeDiff *-1) % 180 : degreeDiff;
    for (final View view: this.rotatableViews) {
      // Each view rotates by the folded amount, and its end action sets the absolute angle, so the
      // relative animation finishes exactly on the orientation.
      final ViewPropertyAnimator viewAnimator  = view.animate().rotationBy(rotation).withEndAction(
          new Runnable() {
            @Override
            public void run() {
              // Snap the view to the final orientation.
              view.setRotation(degrees);
            }
          });
      if (view.getId() == R.id.recordIndicator) {
        // The record indicator is shifted by half its width when the device is held sideways.
        viewAnimator.translationY(degrees % 180 == 0 ? 0 : view.getWidth() / -2);
      }
      viewAnimator.start();
    }
    // The second settings row is turned only for the 0 and 180 degree orientations.
    if (degrees % 180 == 0) {
      View settingsView = this.getView();
      if (settingsView != null) {
        View submenuToRotate = settingsView.findViewById(R.id.widget_settings_row_2);
        submenuToRotate.setRotation(degrees);
      }
    }
    // The overlay receives the absolute angle, not the folded difference.
    measurementOverlay.setRotationCompensation(degrees);
  }

  /**
   * Registers for device callbacks, shows the splash and waiting progress while no camera is
   * connected, and reinstalls the frame receiver and orientation listener. It then reapplies
   * settings and installs a fresh isotherm alarm callback.
   */
  @Override
  public void onResume() {
    super.onResume();
    checkpointLoaded = false;
    paused = false;
    binding.liveIrScale.setVisibility(View.GONE);
    MyFlirConnection.registerDeviceCallback(this);
    lastClickTime = 0;
    // Created even with a device connected. It is then never started, so hidePreviewOverlays hides
    // the splash immediately.
    final ObjectAnimator progressAnimator = ObjectAnimator.ofInt(previewProgress, "progress",
        previewProgress.getMax());

    if (device == null && previewProgress != null) {
      previewProgress.setVisibility(View.VISIBLE);
      previewProgress.setAlpha(1.f);
      previewProgress.setProgress(0);
      progressAnimator.setDuration(3500L);
      progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      progressAnimator.start();

      // The banner appears only when every feature flag is enabled.
      if(FeatureFlag.getEnabledFlags().containsAll(Arrays.asList(FeatureFlag.values()))) {
        binding.proBanner.setVisibility(View.VISIBLE);
      }

      binding.splashLogo.setVisibility(View.VISIBLE);
      // The logo pulses twice between full and one-third opacity over the same 3.5 s as the
      // progress bar.
      final ObjectAnimator splashAnimator = ObjectAnimator.ofFloat(binding.splashLogo, "alpha", 1f, 0.33f, 1f, 0.33f, 1f);
      splashAnimator.setRepeatCount(0);
      splashAnimator.setDuration(3500L);
      splashAnimator.start();
    }

    if (previewView != null) {
      previewView.onResume();
      // The receiver captures this resume's progress animator, so the first frames wait for it
      // before hiding the splash.
      this.frameReceiver = () -> onPreviewFrame(progressAnimator);
      FrameRenderer.setReceiver(this.frameReceiver);
    }
    // Created once and reused; the enable here matches the disable in onPause.
    if (orientationListener == null) {
      orientationListener = new OrientationListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL, this);
    }
    orientationListener.enable();
    refreshControls();

    // A new callback object, with its own alarm state, media player and notification counter, is
    // made on every resume.
    FrameRenderer.getTemperatureSpan().setIsothermAlarmCallback(new TemperatureSpan.IsothermAlarmCallback() {
      // Set on the first isotherm report and cleared alarm_repeat_delay ms after the alarm fires,
      // so reports in between are ignored.
      private boolean alarmActive = false;
      private final AudioAttributes alarmAttributes = new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
      private final MediaPlayer alarmPlayer = MediaPlayer.create(getContext(), R.raw.alarm);
      // Incremented per notification, so each alarm posts a separate notification instead of
      // replacing the previous one.
      private int notificationId;

      // Opens the captured file and applies the span lock, MSX strength and unit from the
      // settings. It then writes an overlay export to the file CaptureFiles derives from the
      // destination path and adds the photo to the media store. A missing file is only logged.
      private void onCaptured(final Uri destination, CaptureStatus status, Uri mediaFile) {
        final String savePath = mediaFile.getPath();
        try {
          final FlirImage captured = new FlirImage(getContext(), savePath);
          captured.setAutoAdjust(!settings.isSpanLockEnabled());
          captured.setMsxStrength(settings.getMsxStrength());
          captured.setMeasurementUnit(SettingsManager.requireInstance().getTemperatureUnit());

          final Uri overlayFile = Uri.fromFile(CaptureFiles.getExportFile(getContext(), destination.getPath()));
          ImageExporter.saveOverlayImage(getContext(), captured, overlayFile.getPath());
          MediaScanner.insertMediaEntry(mediaFile, CaptureFiles.MediaType.PHOTO, getContext());
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }

      private void resetAlarm() {
        alarmActive = false;
      }

      // Runs on the UI thread and performs each alarm action selected on the IR scale: vibration,
      // a push notification or otherwise the bundled alarm sound, and a photo capture.
      private void triggerAlarm(final Activity a) {
        final AbstractCollection<IrScaleView.AlarmAction> enabledActions = irScale.getSelectedIsothermAlarmActions();
        if (enabledActions.contains(IrScaleView.AlarmAction.VIBRATE)) {
          final Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
          if (vibrator != null) {
            // Timings in ms pair with amplitudes on the 0..255 scale. The 0 amplitude makes the 20
            // ms step a pause, and -1 plays the waveform once.
            final long[] pattern = { 100, 20, 200, 100, 100};
            final int[] amplitudes = { 127, 0, 200, 100, 50 };
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1));
          }
        }
        if (enabledActions.contains(IrScaleView.AlarmAction.PUSH_NOTIFICATION)) {
          // Set up an intent so that tapping the notifications returns to this app:
          final Intent intent = new Intent(a, a.getClass());
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          final PendingIntent pendingIntent = PendingIntent.getActivity(a, 0, intent, PendingIntent.FLAG_IMMUTABLE);
          // Notifications need a channel:
          final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(a);
          // Creating a channel whose id already exists does not add a second one, so repeated
          // alarms share one channel.
          final NotificationChannel channel = new NotificationChannel("com.zentetor.myflir-alarm", a.getString(R.string.app_name),
              NotificationManager.IMPORTANCE_HIGH);
          channel.setShowBadge(false);
          channel.setSound(Uri.parse("android.resource://" + a.getPackageName() + "/2131755008"), alarmAttributes);
          channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          channel.setAllowBubbles(true);

          notificationManager.createNotificationChannel(channel);

          // Preparing notification data:
          final double alarmMin = FrameRenderer.getTemperatureSpan().getIsothermMin();
          final double alarmMax = FrameRenderer.getTemperatureSpan().getIsothermMax();
          final TempUnit tempUnit = settings.getTemperatureUnit();
          // The body shows the isotherm range followed by the unit symbol.
          final String bodyText = getString(R.string.alarm_notification_details, alarmMin, alarmMax, tempUnit.getSymbol());

          // Build the notification:
          final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(a,
              "com.zentetor.myflir-alarm")
                  .setSmallIcon(R.drawable.ic_notifications_active_white)
                  .setContentTitle(getString(R.string.alert)).setContentIntent(pendingIntent)
                  .setPriority(NotificationCompat.PRIORITY_HIGH)
                  .setContentText(bodyText);

          // Without the notification permission the notification is skipped without notice.
          if (ContextCompat.checkSelfPermission(getContext(),
              Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(notificationId++, notificationBuilder.build());
          }
        } else {
          // The sound plays only when push notification is not among the selected actions.
          alarmPlayer.setAudioAttributes(alarmAttributes);
          alarmPlayer.start();
        }
        if (enabledActions.contains(IrScaleView.AlarmAction.CAPTURE_IMAGE)) {
          final LocationFinder locManager = LocationFinder.getInstance(getContext());
          Location loc = null;
          // A location is attached only when location is enabled; otherwise null is passed.
          if (locManager.isLocationEnabled()) {
            loc = locManager.getLastKnownLocation();
          }
          final Uri destination = Uri.fromFile(CaptureFiles.createImageFile(getContext()));
          // The capture is tagged with the current orientation's degrees, and onCaptured receives
          // the status and the saved file.
          device.capturePhoto((status, captured) -> onCaptured(destination, status, captured),
              destination, loc, orientation.getDegrees());
        }
        // triggerAlarm runs on the UI thread, so this Handler posts to the main looper. After the
        // delay, the next isotherm report can raise the alarm again.
        new Handler().postDelayed(() -> resetAlarm(), getResources().getInteger(R.integer.alarm_repeat_delay));
      }

      // Reports arriving while alarmActive is true are dropped; the first one schedules
      // triggerAlarm on the UI thread. If the fragment is detached, the flag is still set but no
      // alarm runs.
      @Override
      public void onIsothermPresent() {
        // Exit if the callback is still active so we don't produce more notifs:
        if (alarmActive) {
          return;
        }
        alarmActive = true;
        final Activity a = getActivity();
        if (a == null) {
          return;
        }
        a.runOnUiThread(() -> triggerAlarm(a));
      }
    });
  }

  /**
   * Inflates with the fragment's own inflater without attaching to container; the returned root is
   * attached by the fragment.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = FragmentLiveBinding.inflate(getLayoutInflater());
    return binding.getRoot();
  }

  /**
   * Wires every control to its handler and hides or removes the controls whose feature flags are
   * off. It then reopens the palette if it was saved as open and registers the views to rotate.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Analytics.logEvent("ScreenLoad", new HashMap<String, String>() {{
      put("Screen", "LiveScreen");
    }});

    binding.imageModeGroup.setVisibility(View.GONE);

    shutterButton = view.findViewById(R.id.shutter);
    galleryButton = view.findViewById(R.id.galleryButton);
    previewProgress = view.findViewById(R.id.previewWaitingProgress);
    (modeButton = view.findViewById(R.id.modeButton)).setOnClickListener(this);

    irScale = view.findViewById(R.id.liveIrScale);
    if (irScale != null) {
      irScale.setTemperatureSpan(FrameRenderer.getTemperatureSpan());
    }
    previewView = view.findViewById(R.id.preview);
    binding.content.setOnClickListener(this::onOverlayButtonClick);

    measurementOverlay = view.findViewById(R.id.previewMeasurements);
    // The overlay draws the model created in onCreate, so measurements survive recreation of the
    // view.
    measurementOverlay.setMeasurements(measurements);
    measurementOverlay.setGestureListener(this);

    renderer = new PreviewRenderer();

    // Every touch on the preview goes to the pinch detector and is consumed.
    previewView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        scaleDetector.onTouchEvent(motionEvent);
        return true;
      }
    });
    // The context uses OpenGL ES 2, and frames are drawn only on requestRender from
    // onPreviewFrame. The context is not preserved across pause, so the surface callbacks can run
    // again after resume and reset the renderer's counters.
    previewView.setEGLContextClientVersion(2);
    previewView.setRenderer(renderer);
    previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    previewView.setPreserveEGLContextOnPause(false);

    paletteButton = view.findViewById(R.id.paletteButton);
    paletteButton.setPalette(PaletteManager.Palette.getDefault());
    paletteButton.setOnClickListener(this);

    // Without the flag, the Vivid IR option is removed from the shutter group's referenced ids, so
    // showing the group later does not reveal it again.
    if (FeatureFlag.getEnabledFlags().contains(FeatureFlag.VividIr)) {
      binding.optionVividIr.setVisibility(View.VISIBLE);
      binding.optionVividIr.setOnClickListener(this::onVividIrClick);
    } else {
      Collection<Integer> shutterGroupIds = Arrays.stream(binding.shutterVisibilityGroup.getReferencedIds()).boxed().collect(Collectors.toList());
      shutterGroupIds.remove(binding.optionVividIr.getId());
      binding.shutterVisibilityGroup.setReferencedIds(shutterGroupIds.stream().mapToInt(Integer::intValue).toArray());
      binding.optionVividIr.setVisibility(View.GONE);
    }

    galleryButton.setOnClickListener(this);
    AnimationHelper.pulseAnimator(galleryButton).start();

    measurementItems = view.findViewById(R.id.measurement_items);

    if (enabledFeatures.contains(FeatureFlag.FullScreenMeasurement)) {
      binding.fullImage.setOnClickListener(this::onFullSceneClick);
    } else {
      binding.fullImage.setVisibility(View.GONE);
    }

    binding.boxImage.setOnClickListener(this::onRectangleClick);
    binding.spotImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        addSpotIfAllowed();
      }
    });

    if (enabledFeatures.contains(FeatureFlag.LineMeasurement)) {
      binding.lineImage.setOnClickListener(this::onLineClick);
    } else {
      binding.lineImage.setVisibility(View.GONE);
    }

    if (enabledFeatures.contains(FeatureFlag.CircleMeasurement)) {
      binding.circleImage.setOnClickListener(this::onCircleClick);
    } else {
      binding.circleImage.setVisibility(View.GONE);
    }

    // With neither MSX strength nor blending fusion, the alpha slider and its icon are taken out
    // of the image mode group and hidden, the same pattern as the other group removals.
    if (!enabledFeatures.contains(FeatureFlag.MsxStrength)
        && !enabledFeatures.contains(FeatureFlag.BlendingFusion)) {
        Collection<Integer> rgbConstrainedGroup = Arrays.stream(binding.imageModeGroup.getReferencedIds()).boxed().collect(Collectors.toList());
        rgbConstrainedGroup.remove(binding.fusionAlpha.getId());
        rgbConstrainedGroup.remove(binding.alphaSliderIcon.getId());
        binding.imageModeGroup.setReferencedIds(rgbConstrainedGroup.stream().mapToInt(Integer::intValue).toArray());
        binding.fusionAlpha.setVisibility(View.GONE);
        binding.alphaSliderIcon.setVisibility(View.GONE);
    }

    if (enabledFeatures.contains(FeatureFlag.Msx)) {
      // Only user drags are stored; setProgress calls from refreshControls also fire this but
      // store nothing. Any mode other than MSX writes the blending strength. Example: progress 30
      // of 100 gives 0.3.
      binding.fusionAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          final double val = (double)progress / seekBar.getMax();
          if (fromUser) {
            final boolean isMsxEnabled = FlirImage.FusionMode.fromNumber(FrameRenderer.getFusionMode())
                .equals(FlirImage.FusionMode.Msx);
            if (isMsxEnabled) {
              settings.setMsxStrength((float)val);
              FrameRenderer.setMsxStrength(val);
            } else {
              settings.setBlendingStrength((float)val);
              FrameRenderer.setBlendingStrength(val);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
      // Formats with exactly three decimals in the device locale.
      binding.parallax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        private NumberFormat f = NumberFormat.getInstance();

        {
          f.setMaximumFractionDigits(3);
          f.setMinimumFractionDigits(3);
        }

        // Ignored with no camera. Progress 50 of 100 gives 0.5, about 0.194 m by focusToDistance,
        // shown as 0.194m; results above 3 m are capped at 3.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (device != null) {
            final float val = (float)progress / seekBar.getMax();
            final float dist = Math.min(3.f, focusToDistance(val));
            device.setFocusDistance(dist);
            settings.setFocusBar(val);
            binding.parallaxDistance.setText(f.format(dist) + "m");
          }
        }

        // The distance label shows only while the slider is dragged.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          binding.parallaxDistance.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          binding.parallaxDistance.setVisibility(View.GONE);
        }
      });
    } else {
      // Without MSX, the parallax and alpha sliders, their icons and the MSX button are all taken
      // out of the image mode group and hidden.
      Collection<Integer> rgbConstrainedGroup = Arrays.stream(binding.imageModeGroup.getReferencedIds()).boxed().collect(Collectors.toList());
      rgbConstrainedGroup.remove(binding.parallax.getId());
      rgbConstrainedGroup.remove(binding.fusionAlpha.getId());
      rgbConstrainedGroup.remove(binding.alphaSliderIcon.getId());
      rgbConstrainedGroup.remove(binding.parallaxIcon.getId());
      rgbConstrainedGroup.remove(binding.imageModeMsxBtn.getId());

      binding.imageModeGroup.setReferencedIds(rgbConstrainedGroup.stream().mapToInt(Integer::intValue).toArray());
      binding.parallax.setVisibility(View.GONE);
      binding.fusionAlpha.setVisibility(View.GONE);
      binding.alphaSliderIcon.setVisibility(View.GONE);
      binding.parallaxIcon.setVisibility(View.GONE);
      binding.imageModeMsxBtn.setVisibility(View.GONE);
    }

    View.OnClickListener fusionModeListener = this::onFusionModeClick;
    binding.imageModeGroup.setVisibility(View.GONE);
    if (enabledFeatures.contains(FeatureFlag.Msx)) {
      binding.imageModeMsxBtn.setOnClickListener(fusionModeListener);
    }

    if (enabledFeatures.contains(FeatureFlag.BlendingFusion)) {
      binding.imageModeBlendingBtn.setOnClickListener(fusionModeListener);
    } else {
      Collection<Integer> rgbConstrainedGroup = Arrays.stream(binding.imageModeGroup.getReferencedIds()).boxed().collect(Collectors.toList());
      rgbConstrainedGroup.remove(binding.imageModeBlendingBtn.getId());
      binding.imageModeGroup.setReferencedIds(rgbConstrainedGroup.stream().mapToInt(Integer::intValue).toArray());
      binding.imageModeBlendingBtn.setVisibility(View.GONE);
    }
    binding.settingsSnapshotButton.setOnClickListener(this::showSettingsMenu);

    binding.imageModeDcBtn.setOnClickListener(fusionModeListener);
    binding.imageModeIrBtn.setOnClickListener(fusionModeListener);

    // Reopens the palette selector when KEY_PALETTE_PREVIEW was saved as true.
    if (savedInstanceState != null) {
      savedState = savedInstanceState;
      if (savedInstanceState.getBoolean(KEY_PALETTE_PREVIEW)) {
        openPaletteSelector();
      }
    }

    // The views turned by onOrientationSelected.
    this.rotatableViews.add(this.shutterButton);
    this.rotatableViews.add(this.galleryButton);
    this.rotatableViews.add(this.modeButton);
    this.rotatableViews.add(this.paletteButton);
    this.rotatableViews.add(binding.recordIndicator);
    this.rotatableViews.add(binding.liveStreamShare);
    this.rotatableViews.add(binding.optionVividIr);
    this.rotatableViews.add(binding.settingsSnapshotButton);
  }

  /**
   * Turns the torch off and stops the preview before unregistering the callback registered in
   * onResume.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.device != null) {
      this.device.setTorchMode(false);
      this.device.stopPreview();
    }
    MyFlirConnection.unregisterDeviceCallback(this);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Open overlays take back presses one at a time, the palette before the mode selector.
   */
  @Override
  public boolean onBackPressed() {
    if (LiveViewFragment.this.closeTopFragment()) {
      return true;
    }
    return super.onBackPressed();
  }

  /**
   * Returns whether the image mode group is now visible; opening it closes other layers first.
   */
  @Override
  public boolean toggleImageModes() {
    final View blendingOptions = binding.imageModeGroup;
    if (blendingOptions.getVisibility() != View.VISIBLE) {
      closeOpenLayers();
      blendingOptions.setVisibility(View.VISIBLE);
      return true;
    } else {
      blendingOptions.setVisibility(View.GONE);
      return false;
    }
  }

  /**
   * Deselects the measurement and blending toolbar icons and hides both panels when the toolbar
   * settings open.
   */
  @Override
  public void onSettingsOpened() {
    if (measurementItems != null) {
      binding.icMeasSpot.setSelected(false);
      measurementItems.setVisibility(View.GONE);
    }
    binding.icBlendingMode.setSelected(false);
    binding.imageModeGroup.setVisibility(View.GONE);
  }

  @Override
  public void onModeSelected(ModeSelectFragment.ModeSelectListener.ModeOption mode) {
    sessionController.selectMode(mode.ordinal());
    sessionController.getCurrentMode().attachMeasurements(this.measurements, FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
    this.dismissModeSelector();
    settings.setCaptureMode(mode.ordinal());
  }

  /**
   * Converts the viewId corresponding to an image mode button to a FusionMode constant.
   *
   * @param viewId
   *     The id of the image mode button that was clicked.
   * @return the desired fusion mode.
   */
  public static FusionMode fusionModeForId(int viewId) {
    switch (viewId) {
    case R.id.image_mode_dc_btn:
      return FusionMode.VisualOnly;
    case R.id.image_mode_ir_btn:
      return FusionMode.ThermalOnly;
    case R.id.image_mode_blending_btn:
      return FusionMode.Blending;
    case R.id.image_mode_msx_btn:
      return FusionMode.Msx;
    default:
      throw new IllegalArgumentException("Id doesn't correspond to a fusion mode");
    }
  }

  /**
   * Runs on the GL thread. After each settings reapply it counts warm-up frames: at frame 9 it
   * applies zoom, reloads the saved measurements and restores the isotherm, and from then on it
   * enables the capture mode each frame. The span lock limits are applied once, at frame 21 after
   * each surface change.
   */
  private class PreviewRenderer implements GLSurfaceView.Renderer {
    int viewWidth;
    int viewHeight;
    final SettingsManager rendererSettings;
    /**
     * Written on the UI thread by refreshControls and read here, hence volatile.
     */
    volatile boolean reapplySettings = false;
    private final int measurementSyncFrame = 9;
    private final int paletteSyncFrame = 21;
    /**
     * warmupFrames restarts on each reapply and surface change, paletteFrames only on a surface
     * change.
     */
    int warmupFrames = 0;
    int paletteFrames = 0;

    private PreviewRenderer() {
      this.rendererSettings = SettingsManager.getInstance(getActivity());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      // Nothing is drawn and the counters do not advance without a camera.
      if (device ==  null) {
    	  return;
      }
      
      FrameRenderer.onDrawFrame(gl);

      if (reapplySettings) {
        // applyFusionMode posts its view update, because this runs off the UI thread.
        applyFusionMode(settings.getFusionMode());
        FrameRenderer.setMsxStrength(settings.getMsxStrength());
        device.setFocusDistance(focusToDistance(settings.getFocusBar()));
        FrameRenderer.setBlendingStrength(settings.getBlendingStrength());
        FrameRenderer.setEmissivity(rendererSettings.getEmissivityValue());
        FrameRenderer.setVividIr(settings.isVividIrEnabled()
            && FeatureFlag.getEnabledFlags().contains(FeatureFlag.VividIr));
        reapplySettings = false;
        warmupFrames = 0;
        applyPalette();
        // Auto adjust is turned back on here; a stored span lock is applied again only at
        // paletteSyncFrame after a surface change.
        FrameRenderer.getTemperatureSpan().setAutoAdjust(true);
        measurementOverlay.setIrSize(FrameRenderer.getImageWidth(), FrameRenderer.getImageHeight());
      }
      // The temperature unit is set on each of the first 9 frames after a reapply.
      if (warmupFrames < measurementSyncFrame) {
        ++warmupFrames;
        FrameRenderer.setMeasurementUnit(settings.getTemperatureUnit());
        if (warmupFrames == measurementSyncFrame) {
          FrameRenderer.setZoomFactor(zoomFactor);
          // Clearing first keeps the reload from duplicating measurements; the adds fire the model
          // listener from this thread.
          measurements.clear();
          for (Measurement measurement: SettingsManager.requireInstance().loadMeasurements()) {
            measurements.add(measurement);
          }
          if (settings.isIsothermEnabled()) {
            FrameRenderer.getTemperatureSpan().setIsothermRange(settings.getIsothermMin(), settings
                .getIsothermMax(), settings.getIsothermColor());
          }
        }
      } else {
        /* The warm-up frames are done: enable input and follow zoom changes. */
        measurementOverlay.postInvalidate();
        sessionController.getCurrentMode().setEnabled(true);
        // Only changed zoom values are sent to FrameRenderer.
        if (zoomFactor != lastZoomFactor) {
          FrameRenderer.setZoomFactor(zoomFactor);
          lastZoomFactor = zoomFactor;
        }
      }
      
      if (settings.isSpanLockEnabled()) {
        if (paletteFrames < paletteSyncFrame) {
          // Pre-increment: with paletteSyncFrame at 21, the span is set on the 21st frame drawn
          // with span lock enabled, then not again until onSurfaceChanged resets the count.
          if (++paletteFrames == paletteSyncFrame) {
            FrameRenderer.getTemperatureSpan().setPaletteTemperatureSpan(settings.getSpanLockMin(), settings
                .getSpanLockMax());
          }
        }
      }
    }

    /**
     * Called for a new or resized surface. Resetting both counters and requesting a reapply makes
     * the following frames restore settings, measurements and span lock.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
      this.warmupFrames = 0;
      paletteFrames = 0;
      viewWidth = w;
      viewHeight = h;
      FrameRenderer.onSurfaceChanged(w, h);
      reapplySettings = true;
    }

    /**
     * FrameRenderer receives the camera files directory whenever the GL surface is created.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      String cameraFilesDir = Constants.getCameraFilesDirectory(getActivity());
      FrameRenderer.onSurfaceCreated(cameraFilesDir);
    }
  }
}
