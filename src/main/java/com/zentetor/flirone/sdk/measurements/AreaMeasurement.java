/*
 * Base class for measurements that cover a box on an image; the circle and line shapes derive from
 * it. Size, temperatures, visibility and marker state go through abstract hooks keyed by the
 * inherited id, which subclasses bind to native code. Java fields cache the last size, the average
 * and marker flags, and the image bounds used for clamping. toString turns the live values into
 * JSON through Gson and SerialPojo.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

public abstract class AreaMeasurement extends Measurement {

    /**
     * There are no setters. getMinMarker and getMaxMarker run the matching update hook, then
     * return the same instance on every call, so callers share one object whose fields hold
     * whatever the hook left.
     */
    public static class Marker {
        private int x;
        private int y;
        private double temperature;

        public double getTemperature() {
            return temperature;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    private boolean mAvgEnabled;
    private boolean mMarkersEnabled;
    private boolean mMaxVisible;
    private boolean mMinVisible;
    protected Marker minMarker = new Marker();
    protected Marker maxMarker = new Marker();
    /**
     * The value -1 marks a size not yet known; getWidth and getHeight return it while the id is
     * negative and no size has been set.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * Image bounds, read from native code when an image pointer exists and overwritten by the
     * four-argument setPosition.
     */
    int mMaxX;
    int mMaxY;

    AreaMeasurement(){
        super();
        ResetSettings();
    }
    /**
     * This constructor skips ResetSettings, so the average and marker flags keep the Java default
     * false; the other constructors turn the average on.
     */
    AreaMeasurement(long imagePointer, int id) {
        super(imagePointer, id);
        mMaxX = getMaxX(imagePointer);
        mMaxY = getMaxY(imagePointer);
    }

    AreaMeasurement(FlirImage image) {
        super(image);
        ResetSettings();
    }

    AreaMeasurement(long imagePointer) {
        super(imagePointer);
        ResetSettings();
    }

    private native int getMaxX(long imagePointer);
    private native int getMaxY(long imagePointer);

    @Override
    public void ResetSettings() {
        mAvgEnabled = true;
        setMarkersEnabled(false);
        if (mImagePointer != 0) {
            mMaxX = getMaxX(mImagePointer);
            mMaxY = getMaxY(mImagePointer);
        }
    }

    public boolean areMarkersEnabled() {
        return mMarkersEnabled;
    }

    @Override
    public boolean containsPoint(int x, int y) {
        // Edges are inclusive: a box at x 10 with width 20 accepts x from 10 to 30, which is 21
        // columns.
        int leftEdge = getX();
        int topEdge = getY();
        int rightEdge = leftEdge + getWidth();
        int bottomEdge = topEdge + getHeight();

        return (x >= leftEdge && x <= rightEdge && y >= topEdge && y <= bottomEdge);
    }

    @Override
    public boolean containsPoint(int x, int y, int thickness) {
        // Thickness grows every side, so the same box with thickness 2 accepts x from 8 to 32.
        if (thickness == 0) {
            return containsPoint(x, y);
        }

        int leftEdge = getX();
        int topEdge = getY();
        int rightEdge = leftEdge + getWidth() + thickness;
        int bottomEdge = topEdge + getHeight() + thickness;
        leftEdge -= thickness;
        topEdge -= thickness;

        return (x >= leftEdge && x <= rightEdge && y >= topEdge && y <= bottomEdge);
    }

    public boolean getAvgVisible() {
        return mAvgEnabled;
    }

    /**
     * With an id of 0 or more, the cached height is refreshed from the native hook on each call;
     * otherwise the last set value, or -1, comes back.
     */
    public int getHeight() {
        if (id >= 0)
            mHeight = getHeightNative(id);
        return mHeight;
    }
    protected abstract int getHeightNative(int id);


    public Marker getMaxMarker() {
        updateMaxMarkerNative(mImagePointer, id);
        return maxMarker;
    }

    public double getMaxTemperature() {
        return getMaxTemperatureNative(id);
    }
    protected abstract double getMaxTemperatureNative(int id);

    public boolean getMaxVisible() {
        return getMaxVisibleNative(id);
    }
    protected abstract boolean getMaxVisibleNative(int id);

    public Marker getMinMarker() {
        updateMinMarkerNative(mImagePointer, id);
        return minMarker;
    }

    public double getMinTemperature() {
        return getMinTemperatureNative(id);
    }
    protected abstract double getMinTemperatureNative(int id);

    public boolean getMinVisible() {
        return getMinVisibleNative(id);
    }
    protected abstract boolean getMinVisibleNative(int id);

    public int getWidth() {
        if (id >= 0)
            mWidth = getWidthNative(id);
        return mWidth;
    }
    protected abstract int getWidthNative(int id);

    /**
     * Compares int areas strictly, so equal areas give false.
     */
    public boolean largerThan(AreaMeasurement measurement) {
        return (measurement.getHeight() * measurement.getWidth()
                < getHeight() * getWidth());
    }

    public void setAvgVisible(boolean visible) {
        mAvgEnabled = visible;
    }

    public void setMarkersEnabled(boolean areEnabled) {
        mMarkersEnabled = areEnabled;
    }

    public void setMaxVisible(boolean visible) {
        setMaxVisibleNative(visible, id);
    }
    protected abstract void setMaxVisibleNative(boolean visible, int id);

    public void setMinVisible(boolean visible) {
        setMinVisibleNative(visible, id);
    }
    protected abstract void setMinVisibleNative(boolean visible, int id);

    @Override
    public synchronized void setPosition(int x, int y, int theMaxWidth, int theMaxHeight) {
        mMaxX = theMaxWidth;
        mMaxY = theMaxHeight;
        // Only the right and bottom edges are clamped: with bound 160 and width 40, x 150 becomes
        // 120, while negative values pass through unchanged.
        x = Math.min(x, theMaxWidth - getWidth());
        y = Math.min(y, theMaxHeight - getHeight());
        setPosition(x, y);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        // The cache is written first, so the value holds even when the hook ignores it, until a
        // later getter with a valid id reloads it from native code.
        setSizeNative(id, width, height);
    }

    protected abstract void setSizeNative(int id, int width, int height);
    abstract void updateMaxMarkerNative(long imagePointer, int id);
    abstract void updateMinMarkerNative(long imagePointer, int id);

    protected class SerialPojo {
        public int id;
        public int width;
        public int height;
        public int Y;
        public int X;
        public boolean maxVisible;
        public boolean minVisible;
        public String label;
    }

    @Override
    public String toString() {
        // Each field comes from a getter, so the JSON reflects the current native state; the
        // average and marker flags are not written.
        SerialPojo pojo = new SerialPojo();

        pojo.id = id;
        pojo.height = getHeight();
        pojo.width = getWidth();
        pojo.X = getX();
        pojo.Y = getY();
        pojo.minVisible = getMinVisible();
        pojo.maxVisible = getMaxVisible();
        pojo.label = getLabel();

        Gson serializer = new Gson();
        return serializer.toJson(pojo);
    }
}
