/*
 * Rectangular area measurement whose position, size, label, visibility flags and min/max
 * temperatures are read and written through native methods keyed by the measurement id. fromString
 * rebuilds one from JSON in the AreaMeasurement.SerialPojo shape. The four-point setPosition keeps
 * the rectangle's size and places it relative to the second point.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

public class RectMeasurement extends AreaMeasurement {
    public RectMeasurement() {
    }

    RectMeasurement(long pointer) {
        super(pointer);
    }

    RectMeasurement(long pointer, int pId) {
        super(pointer, pId);
    }

    public RectMeasurement(FlirImage flirImage) {
        super(flirImage);
    }

    public static RectMeasurement fromString(String jsonString) {
        Gson serializer = new Gson();
        RectMeasurement measurement = new RectMeasurement();
        try {
            AreaMeasurement.SerialPojo pojo = serializer.fromJson(jsonString, AreaMeasurement.SerialPojo.class);
            // Size is applied before position. If parsing or a setter fails, the fields set so far
            // remain and the partly filled measurement is still returned.
            measurement.setSize(pojo.width, pojo.height);
            measurement.setPosition(pojo.X, pojo.Y);
            measurement.setMaxVisible(pojo.maxVisible);
            measurement.setMinVisible(pojo.minVisible);
            measurement.setLabel(pojo.label);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return measurement;
    }

    @Override
    native int createNative();

    @Override
    protected native int getHeightNative(int id);

    @Override
    protected native String getLabelNative(int id);

    @Override
    protected native double getMaxTemperatureNative(int id);

    @Override
    protected native boolean getMaxVisibleNative(int id);

    @Override
    protected native double getMinTemperatureNative(int id);

    @Override
    protected native boolean getMinVisibleNative(int id);

    @Override
    native double getTemperatureNative(int id);

    @Override
    protected native int getWidthNative(int id);

    @Override
    protected native int getXPosNative(int id);

    @Override
    protected native int getYPosNative(int id);

    public boolean isFullScene() {
        // True only when the rectangle starts at 0,0 and its width and height reach mMaxX and
        // mMaxY; MeasurementsModel uses this to tell the full-scene rectangle from an ordinary
        // one.
        return getX() == 0 && getY() == 0 && getWidth() >= mMaxX && getHeight() >= mMaxY;
    }

    @Override
    protected native void removeNative(int id);

    @Override
    protected native void setLabelNative(String label, int id);

    @Override
    protected native void setMaxVisibleNative(boolean visible, int id);

    @Override
    protected native void setMinVisibleNative(boolean visible, int id);

    @Override
    public void setPosition(int posX1, int posY1, int posX2, int posY2) {
        // Example: with width 30, posX1 = 40 and posX2 = 50 give min(40, 20) = 20, so the right
        // edge lands on 50; with posX1 = 10 the result stays 10. The two-point setPosition then
        // clamps negatives to 0.
        setPosition(Math.min(posX1, posX2-getWidth()), Math.min(posY1, posY2-getHeight()));
    }

    @Override
    protected native void setPositionNative(int id, int xPos, int yPos);

    @Override
    protected native void setSizeNative(int id, int width, int height);

    @Override
    native void updateMaxMarkerNative(long pointer, int id);

    @Override
    native void updateMinMarkerNative(long pointer, int id);
}
