/*
 * Single-point measurement with no size, whose native methods read and write its position, label
 * and temperature by id. fromString reads only X, Y and label from JSON in the
 * AreaMeasurement.SerialPojo shape, ignores any size fields, and prints a parse error instead of
 * throwing it.
 */
package com.zentetor.flirone.sdk.measurements;

import com.zentetor.flirone.sdk.FlirImage;

import com.google.gson.Gson;

public final class SpotMeasurement extends Measurement {
    public SpotMeasurement() {
    }

    SpotMeasurement(long pointer) {
        super(pointer);
    }

    SpotMeasurement(long pointer, int pId) {
        super(pointer, pId);
    }

    public SpotMeasurement(FlirImage flirImage) {
        super(flirImage);
    }

    public static SpotMeasurement fromString(String jsonString) {
        Gson serializer = new Gson();
        SpotMeasurement measurement = new SpotMeasurement();
        try {
            AreaMeasurement.SerialPojo pojo = serializer.fromJson(jsonString, AreaMeasurement.SerialPojo.class);

            measurement.setPosition(pojo.X, pojo.Y);
            measurement.setLabel(pojo.label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return measurement;
    }
    @Override
    public void ResetSettings() {
    }

    @Override
    native int createNative();

    @Override
    protected native String getLabelNative(int id);

    @Override
    native double getTemperatureNative(int id);

    @Override
    protected native int getXPosNative(int id);

    @Override
    protected native int getYPosNative(int id);

    @Override
    protected native void removeNative(int id);

    @Override
    protected native void setLabelNative(String label, int id);

    @Override
    protected native void setPositionNative(int id, int xPos, int yPos);
}
