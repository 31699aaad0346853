/*
 * Builds a gesture detector that lets the user pick, move and resize measurements on a thermal
 * image shown in a view. Each touch is scaled from view pixels to thermal pixels. onDown chooses
 * the measurement under the finger and remembers the offset from its anchor point; onScroll then
 * moves or resizes only that one; onDoubleTap flips a selected line. Selection and the drag or
 * resize mode live in the listener and are reset on every down event, so a gesture that starts
 * moving keeps moving and one that starts resizing keeps resizing.
 */
package app.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.flirone.sdk.ImageDimension;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import features.FeatureFlag;

import java.util.Collection;
import java.util.EnumSet;

public class MeasurementGestures
{
	private static final double SQRT_2 = Math.sqrt(2);
	/**
	 * Read once, when the class loads.
	 */
	private static EnumSet<FeatureFlag> enabledFlags = FeatureFlag.getEnabledFlags();

	public static GestureDetector createMeasurementGestureDetector(final View view, final Collection<Measurement> measurements, final boolean constrain, final ImageDimension dimension)
	{
		return new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			private float offsetX, offsetY;
			Measurement selected;
			boolean dragging;
			boolean resizing;

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (selected != null && selected instanceof LineMeasurement)
				{
					float dx = view.getWidth();
					float dy = view.getHeight();
					((LineMeasurement) selected).flip((int) (e.getX() * (dimension.getThermalWidth() / dx)), (int) (e.getY() * (dimension.getThermalHeight() / dy)));
				}
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				dragging = false;
				resizing = false;
				selected = null;
				float dx = view.getWidth();
				// Example: a view 960 wide over a thermal width of 160 gives a scale of 1/6, so a
				// touch at x 480 maps to 80.
				float displayScale_x = dimension.getThermalWidth() / dx;
				float dy = view.getHeight();
				float displayScale_y = dimension.getThermalHeight() / dy;
				int touchX = (int) (e.getX() * displayScale_x);
				int touchY = (int) (e.getY() * displayScale_y);
				for (Measurement measurement : measurements)
				{
					measurement.setSelected(false);
					if (measurement.containsPoint(touchX, touchY, 24))
					{
						// Spots and lines override any earlier hit, and the later one of them
						// wins. Between two areas the smaller one wins, so a small box inside a
						// large one can still be picked. Example: areas of 40x30 (1200) and 20x20
						// (400) both hit, and the 400 one is chosen. An area hit never replaces a
						// spot or line already chosen.
						if (selected == null
								|| measurement instanceof SpotMeasurement
								|| measurement instanceof LineMeasurement)
						{
							selected = measurement;
						}
						else if (selected instanceof AreaMeasurement &&
								measurement instanceof AreaMeasurement)
						{
							AreaMeasurement selectedArea = (AreaMeasurement) selected;
							int selectedSize = selectedArea.getWidth() * selectedArea.getHeight();
							AreaMeasurement currentArea = (AreaMeasurement) measurement;
							int currentSize = currentArea.getHeight() * currentArea.getWidth();
							if (selectedSize > currentSize)
							{
								selected = measurement;
							}
						}
					}
				}
				if (selected != null)
				{
					selected.setSelected(true);
					// The offset keeps the anchor where it was relative to the finger, so the
					// shape does not jump to the touch point when a drag starts.
					offsetX = touchX - selected.getX();
					offsetY = touchY - selected.getY();
				}
				// The result tells the detector whether a measurement was hit.
				return selected != null;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e, float distanceX, float distanceY)
			{
				if (selected != null)
				{
					float dx = (float) dimension.getThermalWidth() / view.getWidth();
					float x = e.getX();
					float touchX = x * dx;
					float dy = (float) dimension.getThermalHeight() / view.getHeight();
					float y = e.getY();
					float touchY = y * dy;

					// Spots and lines move only when the flag is on, but the scroll is consumed
					// either way.
					if (selected instanceof SpotMeasurement || selected instanceof LineMeasurement)
					{
						if (enabledFlags.contains(FeatureFlag.MovableSpotMeasurements))
						{
							selected.setPosition((int) (touchX - offsetX), (int) (touchY - offsetY), dimension.getThermalWidth(), dimension.getThermalHeight());
						}
						return true;
					}
					else if (selected instanceof CircleMeasurement)
					{
						// Whether a drag or a resize happens is decided at the first scroll event
						// and then held for the rest of the gesture by the dragging and resizing
						// flags.
						if (!resizing && (dragging || selected.containsPoint((int) touchX, (int) touchY, -16)))
						{
							dragging = true;
							selected.setPosition((int) (touchX - offsetX), (int) (touchY - offsetY), dimension.getThermalWidth(), dimension.getThermalHeight());
							return true;
						}
						if (!dragging)
						{
							resizing = true;
							// The radius is the distance from the circle's position to the finger.
							// Example: position (50,40) and touch (53,44) give sqrt(9+16) = 5.
							double xmd = touchX - selected.getX();
							xmd = Math.pow(xmd, 2);
							double ymd = touchY - selected.getY();
							ymd = Math.pow(ymd, 2);
							int radius = (int) Math.sqrt(xmd + ymd);
							((CircleMeasurement) selected).setRadius(radius, dimension.getThermalWidth(), dimension.getThermalHeight());
							return true;
						}
					}
					else if (selected instanceof RectMeasurement && !((RectMeasurement) selected).isFullScene())
					{
						int edgeBand = 42;
						if (!constrain)
						{
							if (!resizing && (dragging || selected.containsPoint((int) touchX, (int) touchY, -edgeBand)))
							{
								dragging = true;
								selected.setPosition((int) (touchX - offsetX), (int) (touchY - offsetY), dimension.getThermalWidth(), dimension.getThermalHeight());
								return true;
							}
							if (!dragging)
							{
								resizing = true;
								int x0 = selected.getX();
								int y0 = selected.getY();
								int w = ((RectMeasurement) selected).getWidth();
								int h = ((RectMeasurement) selected).getHeight();
								int touchXi = (int) touchX;
								// Whichever edge has the touch within 42 pixels of it follows the
								// finger, and the left or top edge is checked first. Example: x0
								// 20 and w 60: a touch at 10 moves the left edge to 10 and makes w
								// 70; a touch at 70 keeps x0 and makes w 50.
								if (touchXi < x0 + edgeBand)
								{
									w += x0 - touchXi;
									x0 = touchXi;
								}
								else if (touchXi > x0 + w - edgeBand)
								{
									w = (int) (touchX - x0);
								}
								int touchYi = (int) touchY;
								if (touchYi < y0 + edgeBand)
								{
									h += y0 - touchYi;
									y0 = touchYi;
								}
								else if (touchYi > y0 + h - edgeBand)
								{
									h = (int) (touchY - y0);
								}
								((RectMeasurement) selected).setSize(w, h);
								selected.setPosition(x0, y0, dimension.getThermalWidth(), dimension.getThermalHeight());
								return true;
							}
						}
						else
						{
							if (enabledFlags.contains(FeatureFlag.ResizeableRectangleMeasurements))
							{
								// Example: thermal 160x120 gives halves 80 and 60. A touch at
								// (110,100) is 50 from the centre, and 50 / sqrt 2 gives size 35,
								// so the square sits at (45,25) with side 70. Clamping to the half
								// sizes keeps the square inside the image.
								int halfWidth = dimension.getThermalWidth() / 2;
								int halfHeight = dimension.getThermalHeight() / 2;
								int radius = (int) Math.sqrt(Math.pow(touchX - halfWidth, 2) + Math.pow(touchY - halfHeight, 2));
								// Square centred on the image whose corner follows the touch point
								int size = Math.min(halfHeight, Math.min(halfWidth, (int) (radius / SQRT_2)));
								selected.setPosition(halfWidth - size, halfHeight - size);
								((AreaMeasurement) selected).setSize(2 * size, 2 * size);
								return true;
							}
							else
							{
								selected.getX();
								return true;
							}
						}
					}
				}
				// Reached with no selection or for a kind of measurement that is not handled.
				return false;
			}
		});
	}

}
