/*
 * Renders a thermal image with its measurement overlay into a new bitmap and saves it with the
 * image. An OverlayRenderer is set up from the image's thermal size, stability and camera range.
 * The rendered picture is drawn through a transform matrix onto a fresh ARGB canvas, every
 * measurement is deselected, and the renderer then draws on that canvas in the user's temperature
 * unit.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;

import features.FeatureFlag;
import app.imaging.ImageMatrixUtils;

public class ImageExporter
{
	public static boolean saveOverlayImage( Context context, FlirImage srcFile, String targetFile)
	{
		OverlayRenderer renderer = new OverlayRenderer( context );
		renderer.setDrawHotColdFlags( FeatureFlag.getEnabledFlags().contains(FeatureFlag.HotColdFlags));
		renderer.setIRSize( srcFile.getThermalWidth(), srcFile.getThermalHeight());
		renderer.setIsImageApprox( srcFile.isImageUnstable());
		renderer.setUpperAccuracyBound( (float)srcFile.getCameraRangeMax());
		renderer.setLowerAccuracyBound( (float)srcFile.getCameraRangeMin());

		//A copy of the overlay bitmap will be created
		Bitmap overlay = srcFile.render();
		int w = overlay.getWidth();
		int h = overlay.getHeight();
		// The output bitmap takes the rendered picture's size, and the renderer is given the same
		// size below.
		Bitmap fullImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( fullImage );
		Matrix matrix = ImageMatrixUtils.applyBitmapTransform(new Matrix(), w, h, overlay );
		canvas.concat(matrix);
		canvas.drawBitmap(overlay, 0, 0, null);

		renderer.setRenderedSize( w, h );

		// Example: two area measurements plus any number of spots leave this false; a third area
		// measurement raises num to 3 and sets it.
		boolean drawLabels = false;
		int num = 0;
		for (Measurement measurement : srcFile.getMeasurements())
		{
			measurement.setSelected( false );
			// Labels are drawn only from the third area measurement on. Every measurement is
			// deselected, so none is saved highlighted.
			if ((measurement instanceof AreaMeasurement) && ++num > 2)
			{
				drawLabels = true;
			}
		}
		renderer.setDrawLabels( drawLabels );

		renderer.draw( fullImage, srcFile, SettingsManager.getInstance( context ).getTemperatureUnit());
		// A null target overwrites the file the image was loaded from. The method returns true
		// unless an exception is thrown.
		srcFile.save(targetFile == null ? srcFile.getLoadedFile() : targetFile, fullImage );
		return true;
	}
}
