/*
 * Builds a scale-then-centre matrix that fits an image inside a view without cropping;
 * applyBitmapTransform only takes the sizes from a bitmap.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Matrices that fit an image into a view: scaled to show it whole with its aspect ratio, and
 * centred.
 */
public final class ImageMatrixUtils {
    private ImageMatrixUtils() {
    }

    /**
     * Sets matrix to draw an image of imageWidth x imageHeight fitted into viewWidth x viewHeight.
     * An empty image leaves the identity.
     */
    public static void computeMatrix(Matrix matrix, int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        // Reset first, so nothing from an earlier call survives and an empty image returns the
        // identity.
        matrix.reset();
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // The smaller ratio wins so both sides fit: view 1080 x 1920 with image 160 x 120 gives
        // min(6.75, 16) = 6.75, a 1080 x 810 image moved down by 555.
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2, (viewHeight - imageHeight * scale) / 2);
    }

    /**
     * Sets matrix to draw bitmap fitted into width x height, and returns it.
     */
    public static Matrix applyBitmapTransform(Matrix matrix, int width, int height, Bitmap bitmap) {
        computeMatrix(matrix, width, height, bitmap.getWidth(), bitmap.getHeight());
        return matrix;
    }
}
