package com.zentetor.flirone.sdk;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Because of the thermal images not having the same range of color per frame and the digital zoom
 * there needs to be a static reference. As well as having other information like color palettes.
 */
public interface TemperatureSpan {
    /**
     * The temperature in relation to the current palette for the thermal image that maps to the lowest
     * color in the palette.
     *
     * @return The bottom temperature of the span.
     */
    double getSpanMinTemperature();

    /**
     * The temperature in relation to the current palette for the thermal image that maps to the highest
     * color in the palette.
     *
     * @return The top temperature of the span.
     */
    double getSpanMaxTemperature();

    /**
     * @return A list of isotherm colors of the palette.
     */
    List<Integer> getPaletteIsothermColors();

    /**
     * A change to auto adjust the minSpan and MaxSpan of the thermal image
     *
     * @param autoAdjust True, the image will automatically adjust the palette to the thermal image range depending on the temperature of the thermal image.
     */
    void setAutoAdjust(boolean autoAdjust);

    /**
     * Used to get the status of the auto adjust setting.
     *
     * @return True, if the span will dynamically be adjusted based on the thermal images temperature.
     */
    boolean getAutoAdjust();

    /**
     * substitutes the image colors according to the min temp and the max temp.
     *
     * @param imageDstPixels The pixels of the color image that will be changed.
     */
    public void getSpanColor(Bitmap imageDstPixels);

    /**
     * @return the temperature that is the max scene, this is all the values in the bitmap before any isotherm handling.
     */
    double getSceneMaxTemperature();

    /**
     * @return the temperature that is the min scene, this is all the values in the bitmap before any isotherm handling.
     */
    double getSceneMinTemperature();

    /**
     * Sets the callback notified when an isotherm alarm is triggered.
     *
     * @param isothermAlarmCallback The new callback to use
     */
    void setIsothermAlarmCallback(IsothermAlarmCallback isothermAlarmCallback);

    /**
     * Used to enable or disable the isotherm alarm.
     *
     * @param isothermAlarmActive True to activate the isotherm alarm.
     */
    void setIsothermAlarmActive(boolean isothermAlarmActive);

    /**
     * Sets the temperature range and color of the isotherm.
     *
     * @param min          Bottom temperature of the isotherm.
     * @param max          Top temperature of the isotherm.
     * @param isothermMode The isotherm color style
     */
    void setIsothermRange(double min, double max, IsothermColor isothermMode);

    /**
     * This is the min and max color temps of the isotherm range
     *
     * @return The bottom temperature of the isotherm
     */
    double getIsothermMin();

    /**
     * This is the min and max color temps of the isotherm range
     *
     * @return The top temperature of the isotherm
     */
    double getIsothermMax();

    /**
     * Return the current color style of any pixels that are in theisotherm's range.
     *
     * @return The current IsothermColor style of the color image.
     */
    IsothermColor getIsothermColor();

    /**
     * Gets the boolean flag for the isotherm enabled.
     *
     * @return The Isotherm enabled flag.
     */
    boolean getIsothermActive();

    /**
     * Removes the thermal isotherm highlight.
     */
    void removeIsotherm();

    /**
     * This is a simple temperature span override for the current palette.
     *
     * @param paletteTemperatureSpanBottom Bottom temperature of the range for the palette.
     * @param paletteTemperatureSpanTop    Top temperature of the range for the palette.
     */
    void setPaletteTemperatureSpan(double paletteTemperatureSpanBottom, double paletteTemperatureSpanTop);

    /**
     * This is a listener for a temperature change to the span of the top or bottom range and if
     * the colors related to the palette changes.
     *
     * @param spanChangeListener Listener will be added to the changes of the manager.
     */
    void addSpanChangeListener(SpanChangeListener spanChangeListener);

    /**
     * This will remove a span change listener.
     *
     * @param spanChangeListener Listener that will be removed and won't emit span change temperatures.
     */
    void removeSpanChangeListener(SpanChangeListener spanChangeListener);

    /**
     * Callback for isotherm alarms.
     */
    interface IsothermAlarmCallback {
        /**
         * Called when an isotherm is present in the image.
         */
        void onIsothermPresent();
    }

    /**
     * Each constant carries an ARGB color int. The two palette styles carry 0, which is fully
     * transparent black, so getColor gives them no usable color.
     */
    enum IsothermColor {
        PALETTE_DEFAULT(0),
        PALETTE_ALTERNATE(0),
        /**
         * The named colors are fully opaque (alpha 0xFF), with each active channel at 0xBF, which
         * is 191 of 255. For example, YELLOW sets red and green to 0xBF and blue to 0.
         */
        RED(0xFFBF0000),
        GREEN(0xFF00BF00),
        BLUE(0xFF0000BF),
        YELLOW(0xFFBFBF00),
        CYAN(0xFF00BFBF),
        MAGENTA(0xFFBF00BF),
        /**
         * GRAY sets all three channels to 0x80, which is 128 of 255.
         */
        GRAY(0xFF808080);

        /**
         * Set only by the constructor, so each constant keeps one color for the life of the
         * process.
         */
        private int color;

        IsothermColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * As a member of an interface, this listener is implicitly public and static. Implementers
     * must provide all three callbacks unless they extend SimpleSpanChangeListener.
     */
    interface SpanChangeListener {
        void onSpanChange(double spanBottom, double spanTop);

        void onPaletteChange();

        void onSpanLockChange(boolean setLock);
    }

    /**
     * Empty bodies for all three callbacks let a subclass override only the ones it needs. Being
     * declared inside an interface, the class is implicitly public and static, so it can be
     * subclassed without an enclosing instance.
     */
    abstract class SimpleSpanChangeListener implements SpanChangeListener {
        /**
         * Does nothing by default, so span updates are dropped unless overridden.
         */
        public void onSpanChange(double spanBottom, double spanTop) {
        }

        public void onPaletteChange() {
        }

        /**
         * setLock is passed through unchanged, and the default ignores it.
         */
        public void onSpanLockChange(boolean setLock) {
        }
    }
}
