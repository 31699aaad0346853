package com.zentetor.flirone.sdk;

import android.graphics.Bitmap;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Stand-in for libsystemimage's native methods of FlirImage: a photo is a ThermalEngine Picture,
 * read from and written to the JPEG's APP11 segments. Temperatures are in the unit set by
 * setMeasurementUnitNative, kelvin until then; the engine keeps kelvin.
 */
@Implements(FlirImage.class)
public class ShadowFlirImage {
    private static final Class<?>[] MEASUREMENTS = {SpotMeasurement.class, RectMeasurement.class, CircleMeasurement.class, LineMeasurement.class};

    @RealObject
    private FlirImage image;

    private long pointer() {
        return ReflectionHelpers.getField(image, "nativePointer");
    }

    private ThermalEngine.Picture picture() {
        ThermalEngine.Picture picture = ThermalEngine.picture(pointer());
        if (picture == null) {
            throw new IllegalStateException("The image is closed");
        }
        return picture;
    }

    @Implementation
    protected static boolean isImageIR(String file) {
        return ThermalEngine.read(file) != null;
    }

    @Implementation
    protected long loadImage(String path) {
        ThermalEngine.Picture picture = ThermalEngine.read(path);
        return picture == null ? 0 : ThermalEngine.open(picture);
    }

    @Implementation
    protected static void cleanupNative(long renderPointer, long colorizerPointer) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.images.remove(renderPointer);
        }
    }

    /**
     * The measurements the photo carries, each registered under a new id.
     */
    @Implementation
    protected void loadMeasurements(Collection<Measurement> list) {
        long pointer = pointer();
        for (ThermalEngine.Mark mark : picture().measurements) {
            int id = ThermalEngine.register(mark, pointer);
            list.add(ReflectionHelpers.callConstructor((Class<? extends Measurement>) MEASUREMENTS[mark.type],
                    ReflectionHelpers.ClassParameter.from(long.class, pointer), ReflectionHelpers.ClassParameter.from(int.class, id)));
        }
    }

    @Implementation
    protected long initColorizer(long nativePointer) {
        return nativePointer;
    }

    @Implementation
    protected Bitmap renderNative(long colorizerPointer, Bitmap.Config config) {
        return ThermalEngine.renderBitmap(ThermalEngine.picture(colorizerPointer));
    }

    @Implementation
    protected ByteBuffer nativeGetSpanColor(long colorizerPointer) {
        return ThermalEngine.spanColors(ThermalEngine.picture(colorizerPointer));
    }

    /**
     * Keeps the measurements of the image's model with it.
     */
    private ThermalEngine.Picture keepMeasurements() {
        ThermalEngine.Picture picture = picture();
        synchronized (ThermalEngine.class) {
            picture.measurements.clear();
            for (Measurement measurement : image.getMeasurements()) {
                if (measurement.getId() >= 0) {
                    picture.measurements.add(ThermalEngine.mark(measurement.getId()));
                }
            }
        }
        return picture;
    }

    private void save(String path, Bitmap visible) {
        ThermalEngine.Picture picture = keepMeasurements();
        try {
            ThermalEngine.write(picture, path, visible);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save " + path, e);
        }
    }

    @Implementation
    protected void saveNative(String path) {
        save(path, ThermalEngine.renderBitmap(picture()));
    }

    @Implementation
    protected void saveWithOverlay(String path, ByteBuffer overlay, int width, int height) {
        Bitmap visible = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlay.rewind();
        visible.copyPixelsFromBuffer(overlay);
        save(path, visible);
    }

    @Implementation
    protected String getPaletteName() {
        return picture().palette;
    }

    @Implementation
    protected void setPalette(String palPath) {
        ThermalEngine.setPalette(picture(), palPath);
    }

    @Implementation
    protected String getDescriptionNative() {
        return picture().description;
    }

    @Implementation
    protected void setDescriptionNative(String description) {
        picture().description = description;
    }

    @Implementation
    protected long getImageCreationDateInfo() {
        return picture().date;
    }

    @Implementation
    protected void setFusionModeNative(long pointer, int mode) {
        ThermalEngine.picture(pointer).fusionMode = mode;
    }

    @Implementation
    protected int getFusionModeNative(long pointer) {
        return ThermalEngine.picture(pointer).fusionMode;
    }

    @Implementation
    protected String getNotes(long pointer) {
        return ThermalEngine.picture(pointer).notes;
    }

    @Implementation
    protected void setNotes(long pointer, String notes) {
        ThermalEngine.picture(pointer).notes = notes;
    }

    @Implementation
    protected int getPaletteIsothermColor(int index) {
        return ThermalEngine.paletteIsothermColor(picture(), index);
    }

    @Implementation
    protected int getIsothermColorNative() {
        return picture().isoColor;
    }

    @Implementation
    protected void setMeasurementUnitNative(int tempUnit) {
        picture().unit = tempUnit;
    }

    @Implementation
    protected void nativeSetAutoAdjust(boolean autoAdjust) {
        picture().autoAdjust = autoAdjust;
    }

    @Implementation
    protected void nativeSetPaletteTemperatureSpan(double min, double max) {
        ThermalEngine.Picture picture = picture();
        synchronized (ThermalEngine.class) {
            picture.spanMin = picture.toKelvin(min);
            picture.spanMax = picture.toKelvin(max);
            picture.autoAdjust = false;
        }
    }

    @Implementation
    protected void setNativeBlendingStrength(double blendingStrength) {
        picture().blending = blendingStrength;
    }

    @Implementation
    protected double getBlendingStrength() {
        return picture().blending;
    }

    @Implementation
    protected void setNativeMsxStrength(double msxStrength) {
        picture().msx = msxStrength;
    }

    @Implementation
    protected double getNativeMsxStrength() {
        return picture().msx;
    }

    @Implementation
    protected boolean getIsothermActive() {
        return picture().isotherm;
    }

    @Implementation
    protected void setIsothermRangeNative(double min, double max, int color) {
        ThermalEngine.Picture picture = picture();
        synchronized (ThermalEngine.class) {
            picture.isotherm = true;
            picture.isoMin = picture.toKelvin(min);
            picture.isoMax = picture.toKelvin(max);
            picture.isoColor = color;
        }
    }

    @Implementation
    protected void removeIsothermNative() {
        picture().isotherm = false;
    }

    @Implementation
    protected double getIsothermMin() {
        return picture().toUnit(picture().isoMin);
    }

    @Implementation
    protected double getIsothermMax() {
        return picture().toUnit(picture().isoMax);
    }

    @Implementation
    protected double getCameraRangeMin() {
        return picture().rangeMin;
    }

    @Implementation
    protected double getCameraRangeMax() {
        return picture().rangeMax;
    }

    @Implementation
    protected double getSpanMinTemperature() {
        return picture().toUnit(picture().spanLow());
    }

    @Implementation
    protected double getSpanMaxTemperature() {
        return picture().toUnit(picture().spanHigh());
    }

    @Implementation
    protected double getMinTemperature() {
        return picture().toUnit(picture().sceneMin);
    }

    @Implementation
    protected double getMaxTemperature() {
        return picture().toUnit(picture().sceneMax);
    }

    @Implementation
    protected String getCameraSerialNumber() {
        return picture().serial;
    }

    @Implementation
    protected double getEmissivity() {
        return picture().emissivity;
    }

    @Implementation
    protected boolean isImageUnstable() {
        return picture().unstable;
    }

    @Implementation
    protected int getThermalWidth() {
        return ThermalEngine.SCALE * picture().width;
    }

    @Implementation
    protected int getThermalHeight() {
        return ThermalEngine.SCALE * picture().height;
    }

    /**
     * A photo taken while the phone's camera gave frames carries their visual image.
     */
    @Implementation
    protected boolean isFusion() {
        return picture().visual != null;
    }

    @Implementation
    protected void setPanning(int x, int y) {
        picture().panX = x;
        picture().panY = y;
    }

    @Implementation
    protected int getPanX() {
        return picture().panX;
    }

    @Implementation
    protected int getPanY() {
        return picture().panY;
    }

    @Implementation
    protected void rotateImage(int orientation) {
        synchronized (ThermalEngine.class) {
            ThermalEngine.rotate(keepMeasurements(), orientation);
        }
    }
}
