/*
 * Line measurement on the box base whose orientation is read from its width: a width above 1 means
 * horizontal. Size never reaches native code, because the size hook does nothing. Orientation
 * changes only through flip, which lets native code swap it and then reloads the cached position.
 * Its JSON uses its own SerialPojo, which carries an orientation flag instead of a size.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

public class LineMeasurement extends AreaMeasurement {
    public LineMeasurement() {
    }

    LineMeasurement(long imagePointer, int id) {
        super(imagePointer, id);
    }

    LineMeasurement(long imagePointer) {
        super(imagePointer);
    }

    public LineMeasurement(FlirImage image) {
        super(image);
    }

    /**
     * Position, visibility and label are restored first. A flip follows only when the new line
     * reads as horizontal and the stored one was vertical, so a stored horizontal line on a
     * vertical default stays vertical. On any exception the stack trace is printed, and the partly
     * configured line is returned.
     */
    public static LineMeasurement fromString(String json) {
        Gson serializer = new Gson();
        LineMeasurement measurement = new LineMeasurement();
        try {
            LineMeasurement.SerialPojo pojo = serializer.fromJson(json, LineMeasurement.SerialPojo.class);
            measurement.setPosition(pojo.X, pojo.Y);
            measurement.setMaxVisible(pojo.maxVisible);
            measurement.setMinVisible(pojo.minVisible);
            measurement.setLabel(pojo.label);
            if (measurement.isHorizontal() && !pojo.isHorizontal) {
                measurement.flip(pojo.X, pojo.Y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return measurement;
    }

    /**
     * Hides the base class SerialPojo of the same name; the orientation flag replaces width and
     * height.
     */
    protected static class SerialPojo
    {
        public int id;
        public int Y;
        public int X;
        public boolean isHorizontal;
        public boolean maxVisible;
        public boolean minVisible;
        public String label;
    }

    @Override
    native int createNative();

    private native void flip(int id, int x, int y);
    public void flip(int x, int y) {
        flip(id, x, y);
        // Reloads the inherited position fields so they match the position native code holds after
        // the flip.
        mXPos = getXPosNative(id);
        mYPos = getYPosNative(id);
    }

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

    public boolean isHorizontal() {
        // A width of exactly 1, or the -1 returned before any size is known, reads as vertical.
        return (getWidth() > 1);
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
    protected native void setPositionNative(int id, int x, int y);

    @Override
    protected void setSizeNative(int id, int width, int height) {
    }

    @Override
    native void updateMaxMarkerNative(long imagePointer, int id);

    @Override
    native void updateMinMarkerNative(long imagePointer, int id);

    @Override
    public String toString() {
        LineMeasurement.SerialPojo pojo = new LineMeasurement.SerialPojo();

        pojo.id = id;
        pojo.isHorizontal = isHorizontal();
        pojo.X = getX();
        pojo.Y = getY();
        pojo.minVisible = getMinVisible();
        pojo.maxVisible = getMaxVisible();
        pojo.label = getLabel();

        Gson serializer = new Gson();

        return serializer.toJson(pojo);
    }
}
