/*
 * Checks that ImageMatrixUtils.computeMatrix scales an image to fit the view whole, keeping its
 * aspect ratio and centring it. The checks map the image's corners through the resulting matrix,
 * and also cover the empty image and a bitmap drawn at its own size.
 */
package app.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMatrixUtilsTest {

    /**
     * mapPoints transforms the x,y pairs in place, so the same array comes back transformed.
     */
    private static float[] map(Matrix matrix, float... points) {
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void fitsTheWholeImageCentredInTheView() {
        Matrix matrix = new Matrix();
        // A wide image in a square view: half size, centred vertically.
        ImageMatrixUtils.computeMatrix(matrix, 100, 100, 200, 100);
        // The scale is min(100/200, 100/100) = 0.5, giving 100x50; the spare 50 pixels split as 25
        // above and 25 below.
        assertArrayEquals(new float[]{0, 25, 100, 75}, map(matrix, 0, 0, 200, 100), 0.001f);
        // A tall image in a wide view: double size, centred horizontally.
        ImageMatrixUtils.computeMatrix(matrix, 400, 200, 50, 100);
        // The scale is min(400/50, 200/100) = 2, giving 100x200; the spare 300 pixels split as 150
        // on each side.
        assertArrayEquals(new float[]{150, 0, 250, 200}, map(matrix, 0, 0, 50, 100), 0.001f);
        // No image leaves the identity, whatever the matrix held.
        ImageMatrixUtils.computeMatrix(matrix, 400, 200, 0, 0);
        assertTrue(matrix.isIdentity());
        // A bitmap into its own size, as the exporter draws it, is left as it is.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        assertTrue(ImageMatrixUtils.applyBitmapTransform(new Matrix(), 30, 20, bitmap).isIdentity());
    }
}
