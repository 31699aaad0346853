/*
 * Turns raw sensor angles into one of four orientations and calls back only when the chosen
 * orientation changes.
 */
package app.core;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener
{
	public enum Orientation
	{
		REVERSED_LANDSCAPE(-90),
		LANDSCAPE(90),
		PORTRAIT(0),
		REVERSED_PORTRAIT(180);
		private int degrees;

		private Orientation(int degrees)
		{
			this.degrees = degrees;
		}

		public int getDegrees()
		{
			return degrees;
		}
	}

	private Orientation orientation;
	private OrientationCallback callback;

	public OrientationListener(Context context, int rate, OrientationCallback callback)
	{
		super(context, rate);
		// null until the first angle inside a band, so the first band reached always triggers a
		// callback.
		orientation = null;
		setCallback(callback);
	}

	public void setCallback(OrientationCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void onOrientationChanged(int degrees)
	{
		if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN)
		{
			return;
		}

		final Orientation newOrientation;
		// Each orientation is taken only within 20 degrees of its axis. In the gaps the previous
		// value is kept, so wobble near a boundary does not flip it. Example: 45 keeps the last
		// value, 95 gives REVERSED_LANDSCAPE, and 345 gives PORTRAIT.
		if (degrees >= 70 && degrees <= 110)
		{
			newOrientation = Orientation.REVERSED_LANDSCAPE;
		}
		else if (degrees >= 160 && degrees <= 200)
		{
			newOrientation = Orientation.REVERSED_PORTRAIT;
		}
		else if (degrees >= 250 && degrees <= 290)
		{
			newOrientation = Orientation.LANDSCAPE;
		}
		else if (degrees > 20 && degrees < 340)
		{
			newOrientation = orientation;
		}
		else
		{
			newOrientation = Orientation.PORTRAIT;
		}

		if (newOrientation != orientation)
		{
			orientation = newOrientation;
			if (callback != null)
			{
				callback.onOrientationSelected(orientation);
			}
		}

	}

	public interface OrientationCallback
	{
		void onOrientationSelected(final Orientation orientation);
	}
}
