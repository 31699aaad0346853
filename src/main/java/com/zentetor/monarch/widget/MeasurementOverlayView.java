/*
 * Draws measurement markers over a preview and lets the user edit them by touch. The renderer maps
 * from a thermal size to the view's laid-out size. The thermal size comes from setIrSize, or from
 * imageDimension on each draw, and the laid-out size is set in onLayout. setMeasurements builds a
 * gesture detector on the given collection. Touches reach it only while measurements exist, and a
 * handled press held for the long-press timeout reports the first selected measurement to the
 * gesture listener.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.ImageDimension;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;

import java.util.Collection;

import app.core.MeasurementGestures;

import app.settings.SettingsManager;

import features.FeatureFlag;

public class MeasurementOverlayView extends View {
  private GestureDetector gestureDetector;
  private OverlayGestureListener gestureListener;
  private OverlayRenderer overlayRenderer;
  private Collection<Measurement> measurements;
  /**
   * Read once at construction and used as the delay before the long-press report.
   */
  private int longPressTimeout;
  private int rotation;
  private ImageDimension imageDimension;

  public MeasurementOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initRenderer();
  }

  private void initRenderer() {
    overlayRenderer = new OverlayRenderer(getContext());
    overlayRenderer.setDrawHotColdFlags(FeatureFlag.getEnabledFlags().contains(FeatureFlag.HotColdFlags));
    ViewConfiguration.get(getContext());

    longPressTimeout = ViewConfiguration.getLongPressTimeout();
  }

  public void setIrSize(int width, int height) {
    overlayRenderer.setIRSize(width, height);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // When an image dimension is set, it overrides any size from setIrSize on every draw.
    if(imageDimension != null) {
      overlayRenderer.setIRSize(imageDimension.getThermalWidth(), imageDimension.getThermalHeight());
    }
    // The temperature unit is read from settings on each draw, so a unit change shows at the next
    // redraw.
    overlayRenderer.draw(canvas,
        measurements,
        SettingsManager.getInstance(getContext()).getTemperatureUnit());
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // The rendered size is the view's own size; for example, left 0 and right 720 give a width of
    // 720.
    overlayRenderer.setRenderedSize(right - left, bottom - top);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);

    // With no measurements or no detector yet, the touch is reported as unhandled.
    if (measurements == null || measurements.isEmpty() || gestureDetector == null) {
      touchHandled = false;
    } else {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        getHandler().removeCallbacks(longPressRunnable);
      }
      // Only single-pointer events reach the detector, and other events keep the previous result.
      if (event.getPointerCount() == 1) {
        touchHandled = gestureDetector.onTouchEvent(event);
      }
    }

    if (touchHandled) {
      // A handled DOWN schedules the long-press report, and any other handled event cancels it.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        getHandler().postDelayed(longPressRunnable, longPressTimeout);
      } else {
        getHandler().removeCallbacks(longPressRunnable);
      }

      invalidate();
    }

    return touchHandled;
  }

  public void setDevice(Device device) {
    overlayRenderer.setDevice(device);
  }

  public void setGestureListener(OverlayGestureListener gestureListener) {
    this.gestureListener = gestureListener;
  }

  public void setImageDimension(ImageDimension imageDimension) {
    this.imageDimension = imageDimension;
  }

  public void setMeasurements(Collection<Measurement> measurements) {
    this.measurements = measurements;
    // The image dimension from FrameRenderer is read once here, not from imageDimension. The
    // detector is rebuilt only when measurements are set again.
    gestureDetector = MeasurementGestures.createMeasurementGestureDetector(this,
        measurements,
        ! FeatureFlag.getEnabledFlags().contains(FeatureFlag.MovableRectangleMeasurements), FrameRenderer.getImageDimension());
  }

  public void setRotationCompensation(int rotation) {
    this.rotation = rotation;
    overlayRenderer.setRotation(rotation);
  }

  public interface OverlayGestureListener {
    void onMeasurementSelected(Measurement m);
  }

  /**
   * Reads the collection when it runs, so it reports whichever measurement is selected at the
   * timeout.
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

  private boolean touchHandled = false;
}
