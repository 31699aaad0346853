/*
 * Circle measurement built on the box base: the width is the diameter, the height mirrors the
 * width, and getX and getY act as the center for hit tests and clamping. The radius is derived as
 * width / 2. Every size passes through setSize, which keeps the box square and at least 3 wide.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

public class CircleMeasurement extends AreaMeasurement {
    public CircleMeasurement() { super(); }
    CircleMeasurement(long imagePointer, int id) {
        super(imagePointer, id);
    }
    CircleMeasurement(long imagePointer) {
        super(imagePointer);
    }
    public CircleMeasurement(FlirImage image) { super(image); }

    /**
     * Rebuilds a circle from JSON with radius width / 2, so width 41 gives radius 20 and size 40;
     * id and height are ignored. The radius is set before the position, so any shift it makes is
     * replaced by the stored position. On any exception the stack trace is printed, and the partly
     * configured circle is returned.
     */
    public static CircleMeasurement fromString(String json) {
        Gson serializer = new Gson();
        CircleMeasurement measurement = new CircleMeasurement();
        try {
            SerialPojo pojo = serializer.fromJson(json, AreaMeasurement.SerialPojo.class);
            measurement.setRadius(pojo.width / 2);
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
    public boolean containsPoint(int x, int y) {
        // Strictly inside: with center (50,50) and radius 10, the point (60,50) lies at distance
        // 10 and returns false.
        double hypotenuse = Math.sqrt(Math.pow(x - getX(), 2) + Math.pow(y - getY(), 2));

        return (getRadius() > hypotenuse);
    }

    @Override
    public boolean containsPoint(int x, int y, int thickness) {
        double hypotenuse = Math.sqrt(Math.pow(x - getX(), 2) + Math.pow(y - getY(), 2));

        return (getRadius()+thickness > hypotenuse);
    }

    public boolean containsPointOnBorder(int x, int y, int thickness) {
        double hypotenuse = Math.sqrt(Math.pow(x - getX(), 2) + Math.pow(y - getY(), 2));

        // True when the radius minus the distance is below the thickness. With center (50,50),
        // radius 10 and thickness 2, distance 9 gives true, 7 gives false and 15 gives true.
        return (getRadius() - hypotenuse < thickness);
    }

    @Override
    native int createNative();

    @Override
    protected int getHeightNative(int id) {
        return getWidthNative(id);
    }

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

    public final int getRadius() {
        return getWidth() / 2;
    }

    @Override
    native double getTemperatureNative(int id);

    @Override
    protected native int getWidthNative(int id);

    @Override
    protected native int getXPosNative(int id);

    @Override
    protected native int getYPosNative(int id);

    @Override
    protected native void removeNative(int id);

    @Override
    protected native void setLabelNative(String label, int id);

    @Override
    protected native void setMaxVisibleNative(boolean visible, int id);

    @Override
    protected native void setMinVisibleNative(boolean visible, int id);

    @Override
    public void setPosition(int x, int y, int theMaxWidth, int theMaxHeight) {
        int radius = getRadius();

        // The lower clamp runs first and the upper one second. With bound 160 and radius 20, x 5
        // becomes 20 and x 150 becomes 140; when the bound is under twice the radius, the upper
        // clamp wins.
        x = Math.max(x, radius);
        y = Math.max(y, radius);

        x = Math.min(x, theMaxWidth - radius);
        y = Math.min(y, theMaxHeight - radius);

        setPosition(x,y);
    }

    @Override
    protected native void setPositionNative(int id, int x, int y);

    public final void setRadius(int radius) {
        // When the radius exceeds the smaller coordinate, both coordinates are raised to at least
        // the radius, so center (5,30) with radius 10 moves to (10,30).
        if(radius > Math.min(getX(), getY())){
            int newX = Math.max(getX(), radius);
            int newY = Math.max(getY(), radius);

            setPosition(newX, newY);
        }

        setSize(radius * 2, radius * 2);
    }

    /**
     * The radius is capped at half of each bound. For bounds 160×120 and radius 80, the capped
     * radius is 60 and the size set is 120.
     */
    public final void setRadius(int radius, int theMaxWidth, int theMaxHeight) {
        int cappedRadius = Math.min(theMaxWidth /2, Math.min(theMaxHeight / 2,radius));

        // Only the room to the right and bottom is checked. With bounds 160×120, center (150,50)
        // and capped radius 20, the room is 10, so the center moves to (139,50).
        if(cappedRadius > Math.min(theMaxWidth-getX(), theMaxHeight-getY())){
            int newX = Math.min(getX(), theMaxWidth -cappedRadius-1);
            int newY = Math.min(getY(), theMaxHeight -cappedRadius-1);

            setPosition(newX, newY);
        }

        setSize(cappedRadius * 2, cappedRadius * 2);
    }

    @Deprecated
    @Override
    public void setSize(int width, int height) {
        if (width != height) {
            throw new IllegalArgumentException("Unsupported size");
        }
        // Clamp dimension to 3.
        if (width < 3) {
            width = height = 3;
        }
        super.setSize(width, height);
    }

    @Override
    protected native void setSizeNative(int id, int width, int height);

    @Override
    native void updateMaxMarkerNative(long imagePointer, int id);

    @Override
    native void updateMinMarkerNative(long imagePointer, int id);
}
