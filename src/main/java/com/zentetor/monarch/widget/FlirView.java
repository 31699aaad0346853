/*
 * Displays a thermal image as two stacked bitmaps in a curtain view, with a measurement overlay
 * drawn on top and touch editing of the measurements. setFlirImage takes the image's measurements
 * and accuracy bounds, builds a gesture detector, and then refreshes. The refresh renders the
 * image into the top bitmap, and the bottom bitmap shows either the other fusion mode or a
 * separate visual file. onDraw paints the overlay from the image, or from the stored measurements
 * when no image is held. Touches reach the detector only when editing is enabled and measurements
 * exist, and a press held for the long-press timeout reports the selected measurement.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import app.core.MeasurementGestures;

import app.preview.PreviewScreen;

import features.FeatureFlag;

import app.settings.SettingsManager;

public class FlirView extends CurtainImageView {

  private final static String TAG = FlirView.class.getSimpleName();

  private Frame frame;
  /**
   * Starts as an empty model, so hasMeasurements and onDraw work before any image is set.
   */
  private MeasurementsModel measurements = new MeasurementsModel();
  private FlirImage flirImage;
  private Device device;
  private PreviewScreen.PreviewHost toolbarClickListener;
  private GestureDetector gestureDetector;
  private boolean resizeMeasurements;
  private SettingsManager settings;
  private boolean areaMeasurementsMovable;
  private FlirViewGestureListener gestureListener;

  private OverlayRenderer overlayRenderer;
  private boolean closeImageAfterRender;
  /**
   * Kept so updateRendering can read the rendered size after renderBitmaps sets it.
   */
  private Bitmap renderedBitmap;
  private Matrix imageMatrix2 = new Matrix();

  private TempUnit tempUnit;

  final Handler handler;

  public FlirView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // Create a Looper for this thread if needed
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }

    handler = new Handler();

    initView();
  }

  private float getHorizontalScaleFactor() {
    int thermalWidth = getFlirImage() != null
            ? getFlirImage().getThermalWidth() :
            480;
    // Without an image, 480 is used as the thermal width; for example, a 960-pixel-wide view gives
    // a factor of 2.0.
    return (float) getWidth() / (float) thermalWidth;
  }

  private float getVerticalScaleFactor() {
    int thermalHeight = getFlirImage() != null
            ? getFlirImage().getThermalHeight() :
            640;
    // Without an image, 640 is used as the thermal height; for example, a 1280-pixel-high view
    // gives 2.0.
    return (float) getHeight() / (float) thermalHeight;
  }

  @Override protected void drawBottomImage(Canvas canvas) {
    drawBitmap(getBottomBitmap(), canvas);
  }

  @Override protected void drawTopImage(Canvas canvas) {
    drawBitmap(getTopBitmap(), canvas);
  }

  private void drawBitmap(Bitmap bitmap, Canvas canvas) {
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
  }

  private void initView() {
    settings = SettingsManager.getInstance(getContext());
    tempUnit = settings.getTemperatureUnit();
    overlayRenderer = new OverlayRenderer(getContext());
    overlayRenderer.setDrawHotColdFlags(FeatureFlag.getEnabledFlags().contains(FeatureFlag.HotColdFlags));
    longPressTimeout = ViewConfiguration.getLongPressTimeout();
  }

  FlirImage getFlirImage() {
    return flirImage;
  }

  public MeasurementsModel getMeasurements() {
    return measurements;
  }

  public boolean hasMeasurements() {
    return !measurements.isEmpty();
  }

  public void setLabelsVisible(boolean visible) {
    if (overlayRenderer != null) {
      overlayRenderer.setDrawLabels(visible);
    }
  }

  private void renderBitmaps(boolean renderBottom) {
    if (flirImage != null) {
      // The top layer is always the image in its current mode.
      renderedBitmap = flirImage.render();
      setTopBitmap(renderedBitmap);
      if (renderBottom) {
        if (flirImage.isFusion()) {
          // The image is rendered a second time in the other mode and then restored, so its fusion
          // mode is the same afterwards. That mode is visual-only unless the current mode is
          // already visual-only, in which case it is MSX.
          FlirImage.FusionMode savedFusionMode = flirImage.getFusionMode();
          flirImage.setFusionMode(savedFusionMode == FlirImage.FusionMode.VisualOnly
                  ? FlirImage.FusionMode.Msx : FlirImage.FusionMode.VisualOnly);
          setBottomBitmap(flirImage.render());
          flirImage.setFusionMode(savedFusionMode);
        } else {
          // A non-fusion image takes its bottom layer from a file whose name replaces ".jpg" with
          // "_vis.jpg"; for example, a.jpg gives a_vis.jpg.
          Bitmap bitmap =
                  BitmapFactory.decodeFile(
                          flirImage.getLoadedFile().replace(".jpg", "_vis.jpg"));
          setBottomBitmap(bitmap);
        }
      }
    }
  }

  public void refresh() {
    updateRendering(isEnabled());
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Once updateRendering has closed the image, the overlay draws from the measurements model
    // kept by setMeasurements.
    if (flirImage != null) {
      overlayRenderer.draw(canvas, flirImage, tempUnit);
    } else {
      overlayRenderer.draw(canvas, measurements, tempUnit);
    }
  }

  private int touchSlop = 5;
  private boolean measurementsEditable = false;
  private long longPressTimeout;

  /**
   * Reports only the first selected measurement, and only if a listener is set.
   */
  Runnable longPressRunnable = new Runnable() {
    @Override public void run() {
      if (gestureListener != null) {
        for (Measurement m : measurements) {
          if (m.isSelected()) {
            gestureListener.onMeasurementSelected(m);
            break;
          }
        }
      }
    }
  };

  @Override public synchronized boolean onTouchEvent(MotionEvent event) {
    if (toolbarClickListener != null) {
      // Every touch notifies the toolbar listener first, including touches this view does not
      // handle.
      toolbarClickListener.onSettingsOpened();
    }

    // Without editing enabled or any measurements, the base view handles the touch on its own.
    if (!measurementsEditable || !hasMeasurements()) {
      return super.onTouchEvent(event);
    }

    super.onTouchEvent(event);

    if (measurements == null || measurements.isEmpty() || gestureDetector == null) {
      gestureHandled = false;
    } else {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        getHandler().removeCallbacks(longPressRunnable);
      }
      // Only single-pointer events reach the detector. Multi-pointer events leave gestureHandled
      // at its previous value.
      if (event.getPointerCount() == 1) {
        gestureHandled = gestureDetector.onTouchEvent(event);
      }
    }

    if (gestureHandled) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // A handled DOWN schedules the long-press report, and any other handled event cancels it.
        // An UP also cancels it above, even when it is not handled.
        getHandler().postDelayed(longPressRunnable, longPressTimeout);
      } else {
        getHandler().removeCallbacks(longPressRunnable);
      }
      // Tells the image its measurements changed, then redraws so the overlay shows the edit.
      flirImage.onMeasurementsChanged();
      invalidate();
    }

    return gestureHandled;
  }

  private boolean touchHandled = false;
  private boolean gestureHandled = false;

  /**
   * With flirImage set, its thermal size and the rendered top bitmap's size define the overlay's
   * coordinate mapping. Without one (none set yet, or closed) the mapping stays as it was.
   */
  public void updateRendering(boolean renderBottom) {
    renderBitmaps(renderBottom);

    // renderedBitmap was just set by renderBitmaps, because flirImage is non-null here.
    if (flirImage != null) {
      overlayRenderer.setIRSize(flirImage.getThermalWidth(), flirImage.getThermalHeight());
      overlayRenderer.setRenderedSize(renderedBitmap.getWidth(), renderedBitmap.getHeight());
    }

    // The image is closed only after its bitmaps and sizes have been taken. Later draws use the
    // bitmaps and the measurements model already stored.
    if (closeImageAfterRender && flirImage != null) {
      flirImage.close();
      flirImage = null;
    }
    invalidate();
  }

  public void setAreaMeasurementsMovable(boolean areaMeasurementsMovable) {
    this.areaMeasurementsMovable = areaMeasurementsMovable;
  }

  public void setDevice(Device device) {
    this.device = device;
  }

  /**
   * Takes a non-null image. The measurements model must be taken from the image before the
   * detector is built on it, and refresh runs last so the bounds and unit are already set when it
   * renders.
   */
  public void setFlirImage(FlirImage flirImage) {
    this.flirImage = flirImage;
    flirImage.setMeasurementUnit(settings.getTemperatureUnit());
    overlayRenderer.setIsImageApprox(flirImage.isImageUnstable());
    overlayRenderer.setUpperAccuracyBound((float) flirImage.getCameraRangeMax());
    overlayRenderer.setLowerAccuracyBound((float) flirImage.getCameraRangeMin());
    setMeasurements(flirImage.getMeasurements());
    // The detector receives the negation of whether MovableRectangleMeasurements is enabled, along
    // with the same model the overlay draws.
    gestureDetector =
            MeasurementGestures.createMeasurementGestureDetector(
                    this,
                    measurements,
                    ! FeatureFlag.getEnabledFlags().contains(FeatureFlag.MovableRectangleMeasurements), flirImage);
    refresh();
  }

  public void setFrame(Frame frame) {
    this.frame = frame;
    // A null frame clears both layers before the refresh, so nothing from the old frame stays on
    // screen.
    if (this.frame == null) {
      setTopBitmap(null);
      setBottomBitmap(null);
    }
    refresh();
  }

  public void setGestureListener(FlirViewGestureListener gestureListener) {
    this.gestureListener = gestureListener;
  }

  public void setImageApproximation(boolean approx) {
    if (overlayRenderer != null) {
      overlayRenderer.setIsImageApprox(approx);
    }
  }

  public void setMeasurements(MeasurementsModel measurements) {
    this.measurements = measurements;
  }

  public void setMeasurementsEditable(boolean editable) {
    measurementsEditable = editable;
  }

  public void setResizeMeasurements(boolean resizeMeasurements) {
    this.resizeMeasurements = resizeMeasurements;
  }

  public void setToolbarClickListener(PreviewScreen.PreviewHost toolbarClickListener) {
    this.toolbarClickListener = toolbarClickListener;
  }

  public interface FlirViewGestureListener {
    void onMeasurementSelected(Measurement m);
  }
}
