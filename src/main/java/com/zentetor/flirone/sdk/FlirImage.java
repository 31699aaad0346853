/*
 * Wraps a native thermal image handle loaded from a file and exposes its temperature span,
 * isotherm, fusion and MSX settings, panning, rotation, measurements and palette through JNI
 * calls. The constructor checks that the file exists, initialises palettes, verifies the file is
 * thermal and loads the handle, then reads the measurements. render and getSpanColor create a
 * second colorizer handle from the first on demand. Setters raise mHasUnsavedChanges, which only
 * the save methods lower, and span and palette changes are pushed to weakly held listeners. close
 * and delete free both handles, and finalize posts the same release to the main looper if they are
 * still set.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.MeasurementsModel;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * A thermal image
 * <p>
 * Exposes Getter and Setter for temperature scale,
 * fusion mode, auto adjust,
 * range control, location, etc.
 */
public final class FlirImage implements AutoCloseable, TemperatureSpan,
                                        ImageDimension {
    static {
        // The native methods below resolve against this library, so it is loaded once when the
        // class is initialised, before any instance exists.
        System.loadLibrary("systemimage");
    }

    public final static int MAX_MEASUREMENTS = 8;
    /**
     * Upper bound of the native MSX strength: setMsxStrength squares its 0 to 1 input and scales
     * by this, so 1.0 gives 8.0 and 0.5 gives 2.0.
     */
    public final static float MAX_MSX_ALPHA = 8.0f;

    private int height;
    private int width;
    /**
     * Handle returned by loadImage. A value of 0 means nothing is loaded or it was released, and
     * render and setPalette throw in that state.
     */
    private long nativePointer = 0;
    /**
     * Created from nativePointer on the first render or getSpanColor call. It stays 0 until then
     * and is reset to 0 by close.
     */
    private long colorizerPointer = 0;
    /**
     * Listeners are held weakly, so registering does not keep them alive. Cleared entries are
     * pruned during each notify and remove pass.
     */
    private List<WeakReference<SpanChangeListener>> mSpanChangeListeners = new ArrayList<WeakReference<SpanChangeListener>>(1);
    private Context mContext;

    public FlirImage(Context context, String path) throws FileNotFoundException {
        // The existence check comes first, so a missing path raises FileNotFoundException rather
        // than the IllegalStateException below.
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path + " does not exist");
        }

        PaletteManager.init(context);
        mContext = context;

        mMeasurements = new MeasurementsModel();

        // Short-circuit order: load runs only when isImageIR accepts the path. A zero handle means
        // the native load failed. load records mLoadedPath before it runs.
        if ((!isImageIR(path)) || 0 == (nativePointer = load(path))) {
            throw new IllegalStateException("File is not thermal image: " + path);
        }

        // Needs a live nativePointer, so it must follow the load above.
        loadMeasurements();
    }

    /**
     * Static and synchronized, so calls lock FlirImage.class, the same lock setMeasurementUnit
     * takes.
     */
    public static synchronized native boolean isImageIR(String file);

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (nativePointer != 0) {
            // The release is queued to run on the main thread rather than on the thread calling
            // finalize.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // The image handle is captured now, while colorizerPointer is read only when run
                // executes.
                private final long pointer = nativePointer;

                @Override
                public void run() {
                    cleanupNative(pointer, colorizerPointer);
                }
            });
        }
    }

    public native String getPaletteName();

    public native void setPalette(String palPath);

    private native String getDescriptionNative();

    private native void setDescriptionNative(String description);

    protected native long getImageCreationDateInfo();

    private native void setFusionModeNative(long pointer, int mode);

    private native int getFusionModeNative(long pointer);

    private native String getNotes(long pointer);

    private native void setNotes(long pointer, String notes);

    private native int getPaletteIsothermColor(int idx);

    private native int getIsothermColorNative();

    private native long initColorizer(long nativePointer);

    private native void setMeasurementUnitNative(int tempUnit);

    private native void nativeSetAutoAdjust(boolean autoAdjust);

    private native void setNativeBlendingStrength(double blendingStrength);

    private native void setNativeMsxStrength(double msxStrength);

    private void notifySpanListeners(double min, double max) {
        // An explicit iterator lets cleared references be removed during the same pass that
        // notifies the live listeners.
        Iterator<WeakReference<SpanChangeListener>> itr = mSpanChangeListeners.iterator();
        while (itr.hasNext()) {
            WeakReference<SpanChangeListener> l = itr.next();
            if (l == null || l.get() == null) {
                itr.remove();
            } else {
                l.get().onSpanChange(min, max);
            }
        }
    }

    private void notifyPaletteListeners() {
        Iterator<WeakReference<SpanChangeListener>> itr = mSpanChangeListeners.iterator();
        while (itr.hasNext()) {
            WeakReference<SpanChangeListener> l = itr.next();
            if (l == null || l.get() == null) {
                itr.remove();
            } else {
                l.get().onPaletteChange();
            }
        }
    }

    @Override
    public void setPaletteTemperatureSpan(double min, double max) {
        // An inverted or empty span, such as (30, 30), is ignored entirely: no native call, no
        // unsaved flag and no notification.
        if (min < max) {
            nativeSetPaletteTemperatureSpan(min, max);
            mHasUnsavedChanges = true;
            notifySpanListeners(min, max);
        }
    }

    @Override
    public void setIsothermAlarmActive(boolean active) {
    }

    @Override
    public void setIsothermAlarmCallback(IsothermAlarmCallback callback) {
    }

    @Override
    public native boolean getIsothermActive();

    @Override
    public IsothermColor getIsothermColor() {
        // The native ordinal is mapped back onto the enum. An out-of-range value such as -1 falls
        // back to PALETTE_DEFAULT.
        int ordinal = getIsothermColorNative();
        if (ordinal >= 0 && ordinal < IsothermColor.values().length) {
            return IsothermColor.values()[ordinal];
        } else {
            return IsothermColor.PALETTE_DEFAULT;
        }
    }

    public native double getCameraRangeMin();

    public native double getCameraRangeMax();

    @Override
    public native double getSpanMaxTemperature();

    @Override
    public native double getSpanMinTemperature();

    public native double getMaxTemperature();

    public native double getMinTemperature();

    @Override
    public native double getIsothermMin();

    @Override
    public native double getIsothermMax();

    public native String getCameraSerialNumber();

    public native double getEmissivity();

    public native boolean isImageUnstable();

    public boolean isProfessional() {
        String cameraSerialNumber = getCameraSerialNumber();

        // Both conditions must hold. For example, width 480 with serial "F09..." gives true, while
        // width 160 gives false whatever the serial.
        return getThermalWidth() >= 480 &&
                (cameraSerialNumber.startsWith("F07") ||
                        cameraSerialNumber.startsWith("F09") ||
                        cameraSerialNumber.startsWith("F11"));
    }

    public native double getNativeMsxStrength();

    public double getMsxStrength() {
        // Inverse of setMsxStrength. For example, a native value of 2.0 gives sqrt(2/8) = 0.5.
        return Math.sqrt(getNativeMsxStrength() / MAX_MSX_ALPHA);
    }

    public native double getBlendingStrength();

    @Override
    public native int getThermalWidth();

    @Override
    public native int getThermalHeight();

    @Override
    public native int getVisibleWidth();

    @Override
    public native int getVisibleHeight();

    protected native long loadImage(String path);

    protected native Bitmap renderNative(long colorizerPointer,
                                         Bitmap.Config config);

    public native void saveNative(String path);

    @Override
    public void close() {
        // Zeroing both pointers makes a later finalize skip posting a second cleanup, and a later
        // close free nothing.
        cleanupNative(nativePointer, colorizerPointer);
        nativePointer = 0;
        colorizerPointer = 0;
    }

    private static native void cleanupNative(long renderPointer,
                                             long colorizerPointer);

    protected native void loadSpotMeasurement(SpotMeasurement m);

    protected native void loadCircleMeasurement(CircleMeasurement m);

    protected native void loadRectMeasurement(RectMeasurement m);

    protected native void loadLineMeasurement(LineMeasurement m);

    protected native void refreshCircleMeasurement(CircleMeasurement m);

    native void removeIsothermNative();

    native void nativeSetPaletteTemperatureSpan(double min, double max);

    private static final Bitmap jCreateBitmap(int width, int height,
                                              int config) {
        // A config value of 8888 selects ARGB_8888, and any other value gives RGB_565.
        return Bitmap.createBitmap(width, height, config == 8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
    }

    /**
     * Gets the filename associated with the ThermalImage.
     */
    public String getLoadedFilename() {
        // Finds the last occurrence of the first character of file.separator, '/' by default. For
        // example, "/sdcard/a/img.jpg" yields "img.jpg", and a path with no separator is returned
        // whole.
        int pos = mLoadedPath.lastIndexOf(String.valueOf(System.getProperty("file.separator", "/").charAt(0)));
        String filename = mLoadedPath;
        if (pos >= 0)
            filename = filename.substring(pos + 1, filename.length());

        return filename;
    }

    /**
     * Gets the path to the file associated with the Bitmap.
     */
    public String getLoadedFile() {
        return mLoadedPath;
    }

    public boolean isImageIR() {
        // Returns false when no path is recorded or the native check throws.
        boolean isImageIR = false;
        try {
            if (mLoadedPath != null) {
                isImageIR = isImageIR(mLoadedPath);
            }
        } catch (Exception e) {
        }
        return isImageIR;
    }

    /**
     * Gets the location that the image was taken, if provided.
     */
    public Location getLocation() {
        Location location = null;

        try {
            ExifInterface exif = new ExifInterface(getLoadedFile());
            float latlong[] = new float[2];
            // A Location is built only when getLatLong reports coordinates. Otherwise, or when the
            // EXIF read fails, null is returned.
            if (exif.getLatLong(latlong)) {
                location = new Location("FLIR");
                location.setLatitude(latlong[0]);
                location.setLongitude(latlong[1]);
            }
        } catch( IOException e){
            System.err.println("Failed to load exif data, " + e.getMessage());
        }

        return location;
    }

    public MeasurementsModel getMeasurements() {
        return mMeasurements;
    }

    native void loadMeasurements(Collection<Measurement> mList);

    protected final void loadMeasurements() {
        // A fresh model is filled by the native loader, so a model obtained earlier from
        // getMeasurements no longer reflects the image.
        mMeasurements = new MeasurementsModel();
        loadMeasurements(mMeasurements);
    }

    /**
     * Convert the thermal data to a Bitmap image.
     */
    public Bitmap render() {
        if (nativePointer == 0) {
            throw new RuntimeException("nativePointer is 0");
        }
        if (colorizerPointer == 0) {
            colorizerPointer = initColorizer(nativePointer);
        }

        return renderNative(colorizerPointer, Bitmap.Config.ARGB_8888);
    }

    private long load(String path) {
        // The path is stored before the native load and stays set even when loadImage returns 0.
        mLoadedPath = path;
        return loadImage(path);
    }

    private int originalPanX;
    private int originalPanY;
    public void movePanning(int offset) {
        // The first call snapshots the pan origin. Every later call applies its offset to that
        // origin, not to the previous result.
        if (!panningActive) {
            panningActive = true;
            originalPanX = getPanX();
            originalPanY = getPanY();
        }

        // The axis is picked by the larger origin magnitude, and ties, including (0, 0), pan along
        // Y. For example, origin (10, -3) with offset 5 gives (15, -3), and a following offset of
        // 7 gives (17, -3).
        boolean panningX = Math.abs(originalPanX) > Math.abs(originalPanY);
        int newPanX = originalPanX;
        int newPanY = originalPanY;
        if (panningX) {
            newPanX += offset;
        } else {
            newPanY += offset;
        }

        setPanning(newPanX, newPanY);
        mHasUnsavedChanges = true;
    }

    public native void setPanning(int x, int y);

    public native int getPanX();

    public native int getPanY();

    protected native void rotateImage(int orientation);

    public void rotate(int orientation) {
        // Any multiple of 90 passes, negatives included, since -90 % 90 is 0.
        if (orientation % 90 != 0) {
            throw new IllegalArgumentException("Can only rotate in 90 degree steps");
        }
        // Quarter turns such as 90 or 270 swap the display dimensions, while 180 or 360 keeps
        // them.
        if (orientation % 180 != 0) {
            int displayWidth = mDisplayHeight;
            mDisplayHeight = mDisplayWidth;
            mDisplayWidth = displayWidth;
        }

        mHasUnsavedChanges = true;
        rotateImage(orientation);
    }

    private int mDisplayWidth;
    private int mDisplayHeight;
    private String mLoadedPath;

    private MeasurementsModel mMeasurements;

    // returns a ByteBuffer of of RGB values to render a temperature
    // bar
    protected native ByteBuffer nativeGetSpanColor(long colorizerPointer);

    public boolean hasUnsavedChanges() {
        return mHasUnsavedChanges;
    }

    /**
     * Each numeric value equals the declaration position. fromNumber throws for anything outside 0
     * to 6, so getFusionMode throws if the native side reports another value.
     */
    public enum FusionMode {
        ThermalOnly(0), VisualOnly(1), Blending(2), Msx(3), ThermalFusion(4), PictureInPicture(
                5), ColorNightVision(6);

        private final int numeric;

        private FusionMode(int number) {
            numeric = number;
        }

        public static FusionMode fromNumber(int number) {
            switch (number) {
                case 0:
                    return ThermalOnly;
                case 1:
                    return VisualOnly;
                case 2:
                    return Blending;
                case 3:
                    return Msx;
                case 4:
                    return ThermalFusion;
                case 5:
                    return PictureInPicture;
                case 6:
                    return ColorNightVision;
                default:
                    throw new IllegalArgumentException("Unknown fusion mode: " + number);
            }
        }

        public int asNumber() {
            return numeric;
        }

        public boolean hasAlignment() {
            // True only for Blending, Msx, ThermalFusion and ColorNightVision.
            EnumSet<FusionMode> set = EnumSet.of(Blending, Msx, ThermalFusion, ColorNightVision);
            return set.contains(this);
        }

        public boolean hasAlpha() {
            // True only for Blending and Msx, the two modes that setBlendingStrength and
            // setMsxStrength adjust.
            EnumSet<FusionMode> set = EnumSet.of(Blending, Msx);
            return set.contains(this);
        }
    }

    /**
     * Keeps the most recent buffer returned by nativeGetSpanColor after getSpanColor copies it
     * into the bitmap.
     */
    private ByteBuffer mSpanPixels;

    /**
     * Raised by the mutating methods and lowered only by the two save methods.
     */
    private boolean mHasUnsavedChanges = false;
    /**
     * Caches the description. A value of null means it has not been read from native code yet.
     */
    private String mDescription = null;

    public FusionMode getFusionMode() {
        return FusionMode.fromNumber(getFusionModeNative(nativePointer));
    }

    public void setFusionMode(FusionMode newMode) {
        setFusionModeNative(nativePointer, newMode.asNumber());
        mHasUnsavedChanges = true;
    }

    public void setBlendingStrength(double blendingStrength) {
        // Clamps to [0, 1], so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        blendingStrength = Math.max(0.0, Math.min(1.0, blendingStrength));
        setNativeBlendingStrength(blendingStrength);
        mHasUnsavedChanges = true;
    }

    public void setMsxStrength(double percentage) {
        percentage = Math.max(0.0, Math.min(1.0, percentage));
        // After clamping, the value is squared and scaled. For example, 0.5 gives 0.25 * 8 = 2.0,
        // which getMsxStrength maps back to 0.5.
        setNativeMsxStrength(percentage * percentage * MAX_MSX_ALPHA);
        mHasUnsavedChanges = true;
    }

    @Override
    public final void getSpanColor(Bitmap dest) {
        if (dest.getWidth() != 1) {
            throw new IllegalArgumentException("Bitmap must be 1px wide");
        }

        if (colorizerPointer == 0) {
            colorizerPointer = initColorizer(nativePointer);
        }

        mSpanPixels = nativeGetSpanColor(colorizerPointer);
        if (mSpanPixels.capacity() > 0) {
            // The buffer is treated as four bytes per pixel, so 1024 bytes resize dest to 256
            // rows. An empty buffer leaves dest untouched.
            dest.setHeight(mSpanPixels.capacity() / 4);
            dest.copyPixelsFromBuffer(mSpanPixels);
        }
    }

    public Date getImageCreationDate() {
        long creationTimestamp = getImageCreationDateInfo();
        // The native timestamp is in seconds, and 0 falls back to the file's modification time.
        // For example, 1500 ms becomes 1 s and then 1000 ms, so the sub-second part is lost.
        if (creationTimestamp == 0) {
            creationTimestamp = new File(mLoadedPath).lastModified() / 1000L;
        }
        return new Date(creationTimestamp * 1000L);
    }

    public String getDescription() {
        if (mDescription == null)
            mDescription = getDescriptionNative();

        return mDescription;
    }

    public String getNotes() {
        return getNotes(nativePointer);
    }

    public void setNotes(String notes) {
        // Null or unchanged notes are skipped, so they neither reach the native side nor mark the
        // image as changed.
        if (notes != null && !notes.equals(getNotes())) {
            mHasUnsavedChanges = true;
            setNotes(nativePointer, notes);
        }
    }

    public native boolean isFusion();

    private boolean panningActive;
    public void save(String path) {
        saveNative(path);
        mHasUnsavedChanges = false;
    }

    public void save(String filePath, Bitmap overlay) {
        // A direct buffer sized to the bitmap's allocation holds the overlay pixels. Width and
        // height are passed with it so the native side can interpret the buffer.
        ByteBuffer buf = ByteBuffer.allocateDirect(overlay.getAllocationByteCount());
        overlay.copyPixelsToBuffer(buf);

        saveWithOverlay(filePath, buf, overlay.getWidth(), overlay.getHeight());

        mHasUnsavedChanges = false;
    }

    /**
     * @param path    path to save the image in.
     * @param overlay pixels of the overlay bitmap.
     */
    native void saveWithOverlay(String path, ByteBuffer overlay, int width, int height);

    public void setDescription(String description) {
        mHasUnsavedChanges = true;
        // The local cache is set before the native write, so getDescription returns this value
        // without a native read.
        mDescription = description;

        setDescriptionNative(description);
    }

    @Override
    public void setIsothermRange(double min, double max, IsothermColor color) {
        mHasUnsavedChanges = true;
        // The enum ordinal is sent, which is the same encoding getIsothermColor decodes.
        setIsothermRangeNative(min, max, color.ordinal());
        notifyPaletteListeners();
    }

    native void setIsothermRangeNative(double min, double max, int color);

    public void setMeasurementUnit(TempUnit measurementUnit) {
        // Holds the class lock, the same lock as the static isImageIR, so the two native calls
        // never overlap.
        synchronized (FlirImage.class) {
            setMeasurementUnitNative(measurementUnit.ordinal());
        }
    }

    /**********
     * Bar Methods
     **************/
    @Override
    public void removeIsotherm() {
        mHasUnsavedChanges = true;
        removeIsothermNative();
        notifyPaletteListeners();
    }

    public void onMeasurementsChanged() {
        mHasUnsavedChanges = true;
    }

    @Override
    public double getSceneMaxTemperature() {
        return getMaxTemperature();
    }

    @Override
    public double getSceneMinTemperature() {
        return getMinTemperature();
    }

    @Override
    public void setAutoAdjust(boolean autoAdjust){
        // After toggling, the span is read back from native code and reapplied, and listeners
        // receive those same values.
        nativeSetAutoAdjust(autoAdjust);
        nativeSetPaletteTemperatureSpan(getSpanMinTemperature(), getSpanMaxTemperature());
        notifySpanListeners(getSpanMinTemperature(), getSpanMaxTemperature());
        mHasUnsavedChanges = true;
    }

    @Override
    public boolean getAutoAdjust(){
        return false;
    }

    public void setPalette(PaletteManager.Palette pal) throws IOException {
        if (nativePointer == 0) {
            throw new RuntimeException("nativePointer is 0");
        }

        // The palette data is copied into the camera files directory under the palette's file
        // name, and then that copy is loaded.
        String localPath = pal.getFileName();

        PaletteManager.init(mContext);
        InputStream in = PaletteManager.getPaletteData(pal, mContext);
        String outFile = Constants.getCameraFilesPath(mContext) + localPath;
        // Try-with-resources closes both streams even when reading fails. An IOException
        // propagates before setPalette, so the palette stays unchanged.
        try (in; BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            byte[] buf = new byte[4096];
            int size;

            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
            out.flush();
        }
        setPalette(outFile);
        notifyPaletteListeners();
        mHasUnsavedChanges = true;
    }

    public PaletteManager.Palette getPalette() {
        PaletteManager.Palette palette = PaletteManager.getPaletteForName(getPaletteName());
        // A palette name the manager does not recognise falls back to the default palette.
        if (palette == null) {
            return PaletteManager.Palette.getDefault();
        } else {
            return palette;
        }
    }

    // Tell us when the changing span might have changed.
    @Override
    public void addSpanChangeListener(SpanChangeListener listener) {
        // Adding the same listener twice creates two entries, so it is notified twice per change.
        mSpanChangeListeners.add(new WeakReference(listener));
    }

    @Override
    public void removeSpanChangeListener(SpanChangeListener listener) {
        // Only the first entry with the same identity is removed, and cleared entries passed on
        // the way are pruned. A duplicate registration therefore survives one removal.
        Iterator<WeakReference<SpanChangeListener>> itr = mSpanChangeListeners.iterator();
        while (itr.hasNext()) {
            WeakReference<SpanChangeListener> l = itr.next();
            if (l == null || l.get() == null) {
                itr.remove();
            } else if (l.get() == listener) {
                itr.remove();
                break;
            }
        }
    }

    @Override
    public List<Integer> getPaletteIsothermColors() {
        // Asks the native palette for the isotherm colours at indices 1 and 2, in that order.
        return Arrays.asList(getPaletteIsothermColor(1),
                getPaletteIsothermColor(2));
    }

    /**
     * Deletes the image file from disk; for non-fusion images the
     * accompanying "_vis.jpg" file is deleted as well.
     * Releases the native resources afterwards.
     *
     * @return true if successful.
     */
    public boolean delete() {
        boolean success;
        if (!isFusion()) {
            String path = mLoadedPath;
            int dotPos = path.lastIndexOf(".");
            // Derives the companion file name from the last dot. For example, "img.jpg" gives
            // "img_vis.jpg".
            String jpgFile = path.substring(0, dotPos) + "_vis.jpg";
            // A missing _vis.jpg does not keep the main file.
            File visFile = new File(jpgFile);
            // The non-short-circuit & means the main file delete is attempted even when the
            // companion delete fails.
            success = (visFile.delete() || !visFile.exists()) & new File(mLoadedPath).delete();
        } else {
            success = new File(mLoadedPath).delete();
        }
        // Native handles are released whether or not the deletions succeeded.
        close();
        return success;
    }
}
