package com.zentetor.sdk.lepton_video;

import android.graphics.Bitmap;

/**
 * Frame post-processing: Linear AGC (Automatic Gain Control)
 */
public class LinearAgc {
    /**
     * Bitmap output from the {@link #fill(int, int, int[])} method
     */
    public final Bitmap output;

    /**
     * Create an Linear AGC with the desired output size
     *
     * @param width  The width of the output
     * @param height The height of the output
     */
    public LinearAgc(int width, int height) {
        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fill the {@link #output} bitmap. The output is scaled using the min and max values.
     *
     * @param min  The minimum value which will correspond to black (0, 0, 0)
     * @param max  The maximum value which will correspond to white (255, 255, 255)
     * @param data The data to fill the bitmap with
     */
    public void fill(int min, int max, int[] data) {
        // Maps min..max onto 0..256. For example, min 7000 and max 7512 give 0.5, so 7256 becomes
        // 128.
        final float constant = 256f / (max - min);

        final int width = output.getWidth(), height = output.getHeight();
        //set the color for each pixel
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Reads data row-major with the bitmap width as stride, so data needs at least
                // width * height entries.
                float value = (data[y * width + x] - min) * constant;
                // max itself maps to 256, and values outside min..max overshoot, so the result is
                // clamped to 0..255.
                if (value > 255) {
                    value = 255;
                }
                if (value < 0) {
                    value = 0;
                }
                // The same grey level goes into red, green and blue with full alpha. For example,
                // 128 gives 0xFF808080.
                final int val255 = (int) value & 0xFF;

                int outputColor = 0;
                outputColor |= 0xFF000000;
                outputColor |= val255 << 16;
                outputColor |= val255 << 8;
                outputColor |= val255 << 0;

                output.setPixel(x, y, outputColor);
            }
        }
    }
}
