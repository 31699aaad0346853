/*
 * Java side of a native thermal rendering pipeline, held wholly in static state. A GL surface
 * drives it: onSurfaceCreated stores the calibration folder, onSurfaceChanged records the viewport
 * and builds the pipeline, and onDrawFrame renders, rebuilds after repeated failures, then applies
 * work other threads queued through flags such as paletteUpdated and vividIrChanged. Pipeline
 * settings come from calib.rsc in that folder, with Build.MODEL as the model fallback. The
 * temperature span reports span, palette and isotherm-alarm events to listeners, and bitmap
 * receivers get a flipped copy of each drawn frame from a worker thread.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.os.Build;
import android.util.Log;

import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing of camera frames through the native pipeline is managed through FrameRenderer.
 */
public final class FrameRenderer {
    private static boolean mFlipImage = false;
    /**
     * Last span passed to listeners by onDrawFrame; listeners are notified only when the native
     * span differs from this pair.
     */
    private static volatile double minSpan, maxSpan;
    private static String MODEL = "null";
    private static String calibrationPath;
    private static Float currentZoomFactor;
    private static FlirImage.FusionMode currentFusionMode;
    /**
     * Counts failed native renders since the last rebuild; successful renders do not reset it, so
     * the fourth failure in total triggers a rebuild.
     */
    private static int failedRenderCount;
    /**
     * A set, so adding the same listener twice registers it once; copy-on-write lets onDrawFrame
     * and the span executor iterate while other threads add or remove.
     */
    private static Set<TemperatureSpan.SpanChangeListener> spanChangeListeners = new CopyOnWriteArraySet<>();
    /**
     * Set as soon as the span is fixed by setPaletteTemperatureSpan or setAutoAdjust(false),
     * before the native call runs on the span executor, so onDrawFrame stops reporting automatic
     * spans at once.
     */
    private static volatile boolean mSpanLocked;
    /**
     * Raised by isotherm and palette changes from any thread and cleared by onDrawFrame after it
     * has called onPaletteChange on every listener.
     */
    private static boolean paletteUpdated;
    private static boolean isVividIrEnabled;
    private static boolean vividIrChanged;
    /**
     * False until onDrawFrame runs after a setup; the span getters return 0 while it is false, and
     * onPause, onSurfaceChanged and onSurfaceCreated clear it.
     */
    private static volatile boolean mFrameHasBeenRendered;
    /**
     * Used whenever no receiver is set, so code that calls glFrameReceiver needs no null check.
     */
    private static final GLFrameReceiver NO_OP_GL_FRAME_RECEIVER = new GLFrameReceiver() {
        @Override
        public void onFrameReady() {
        }
    };
    /**
     * A list, so the same receiver can be added more than once and then needs as many removals
     * before recording stops.
     */
    private static List<BitmapReceiver> mBitmapReceivers = new CopyOnWriteArrayList<>();
    /**
     * Single worker that flips and delivers bitmaps; bitmapCopy holds its latest task so only one
     * copy works in bitmapBuffer at a time.
     */
    static ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static Future<?> bitmapCopy;
    static GLFrameReceiver glFrameReceiver = NO_OP_GL_FRAME_RECEIVER;
    private static int viewportWidth;
    private static int viewportHeight;
    private static String paletteFile;
    private static LiveTemperatureSpan temperatureSpanInstance;
    /**
     * Separate single worker on which notifyFrameReady calls glFrameReceiver off the render
     * thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Heap buffer holding the last glReadPixels result, reallocated when the viewport size
     * changes; tmp holds one row during the flip.
     */
    private static ByteBuffer bitmapBuffer = null;
    private static byte[] tmp = null;
    private static TempUnit mTempUnit = TempUnit.CELSIUS;
    /**
     * One Bitmap reused for delivered frames and refilled in place, so its pixels are replaced
     * when a later frame of the same size is copied.
     */
    static Bitmap frameForRecording = null;


    static {
        // Loads the native library once when the class initialises, before any native method here
        // can be called.
        System.loadLibrary("systemimage");
    }

    /**
     * Adds the per-frame alarm check that onDrawFrame calls on the span singleton; callers only
     * see TemperatureSpan.
     */
    private interface LiveTemperatureSpan extends TemperatureSpan {

        void checkIsothermAlarms();
    }

    public interface BitmapReceiver {
        /**
         * A bitmap of the last frame IF BitmapReceiver added via #addBitmapReceiver.
         * @param bitmap to consume
         */
        void onBitmapReceived(Bitmap bitmap);
    }

    public interface GLFrameReceiver {
        void onFrameReady();
    }

    public static native void setZoomFactorNative(float zoomFactor);

    public static void setFusionMode(FlirImage.FusionMode fusionMode) {
        currentFusionMode = fusionMode;
        Log.d("FrameRenderer", "Setting fusion mode to: " + fusionMode);
        // The enum is passed as its asNumber code; currentFusionMode is kept so onDrawFrame can
        // reapply it after a rebuild, which therefore needs this to have been called first.
        setFusionModeNative(currentFusionMode.asNumber());
    }

    public static native void setFusionModeNative(int fusionModeCode);

    public static native void setNativeMsxStrength(double newStrength);

    public static void setMsxStrength(double normalizedStrength) {
        // Clamps to 0..1 and squares, so strength grows slowly at the low end: 0.5 gives 0.25
        // times MAX_MSX_ALPHA, and 1.5 or above gives the full MAX_MSX_ALPHA.
        double clamped = Math.max(0, Math.min(1, normalizedStrength));
        setNativeMsxStrength(clamped * clamped * FlirImage.MAX_MSX_ALPHA);
    }

    public static native void startRecording();

    public static native void stopRecording();

    public static void addBitmapReceiver(BitmapReceiver bitmapReceiver) {
        mBitmapReceivers.add(bitmapReceiver);
        // startRecording is called on every add, not only the first.
        startRecording();
    }

    public static void removeBitmapReceiver(BitmapReceiver bitmapReceiver) {
        mBitmapReceivers.remove(bitmapReceiver);
        // Recording stops only when the last entry leaves the list; removing a receiver that was
        // never added still runs this check.
        if (mBitmapReceivers.size() == 0)
            stopRecording();
    }

    public static native void setUseCurrentContext();

    public static void setReceiver(GLFrameReceiver newReceiver) {
        glFrameReceiver = newReceiver;
    }

    public static void removeReceiver(GLFrameReceiver oldReceiver) {
        // Compares identity, so removing a receiver that has since been replaced leaves the newer
        // one in place.
        if (oldReceiver == glFrameReceiver)
            glFrameReceiver = NO_OP_GL_FRAME_RECEIVER;
    }

    public static ImageDimension getImageDimension() {
        // Each call to the thermal getters queries the native pipeline again; the visible sizes
        // are always 0.
        return new ImageDimension() {
            @Override
            public int getThermalHeight() {
               return getImageHeight();
            }

            @Override
            public int getThermalWidth() {
                return getImageWidth();
            }

            @Override
            public int getVisibleHeight() {
                return 0;
            }

            @Override
            public int getVisibleWidth() {
                return 0;
            }
        };
    }

    public static TemperatureSpan getTemperatureSpan() {
        // Created on the first call and then shared; onDrawFrame checks alarms only once it
        // exists, so isotherm alarms start only after someone has asked for the span.
        if (temperatureSpanInstance == null) {
            temperatureSpanInstance =
                    new LiveTemperatureSpan() {
                        private double isothermMin;
                        private double isothermMax;
                        private IsothermColor isothermColor = IsothermColor.PALETTE_DEFAULT;
                        private boolean isIsothermAlarmActive;
                        // Starts as a no-op so checkIsothermAlarms can call it without a null
                        // check.
                        IsothermAlarmCallback isothermAlarmCallback =
                                new IsothermAlarmCallback() {
                                    @Override
                                    public void onIsothermPresent() {}
                                };
                        // Single worker per span instance; native span changes, listener calls and
                        // alarm callbacks run on it in submission order, off the caller's thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();

                        @Override
                        public void checkIsothermAlarms() {
                            // Called every frame, so while both flags stay on, the callback fires
                            // once for each frame in which the scene overlaps the isotherm.
                            if (!isIsothermAlarmActive || !getIsothermActive()) {
                                return;
                            }

                            double rangeMax = getSceneMaxTemperature();
                            double rangeMin = getSceneMinTemperature();
                            double isothermMax = getIsothermMax();
                            double isothermMin = getIsothermMin();
                            // Example: isotherm 30 to 40 and scene 10 to 25 gives rangeMax 25
                            // below both bounds, so this returns; scene 35 to 50 passes both tests
                            // and the callback is queued. Both bounds are tested on each side, so
                            // their order in setIsothermRange does not matter here.
                            if (rangeMin > isothermMax && rangeMin > isothermMin
                                    || rangeMax < isothermMin && rangeMax < isothermMax) {
                                // Scene lies entirely outside the isotherm range, no alarm
                                return;
                            }

                            // Posted to the executor so the render thread does not wait on the
                            // callback.
                            executor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            isothermAlarmCallback.onIsothermPresent();
                                        }
                                    });
                        }

                        @Override
                        public double getSpanMinTemperature() {
                            // Before the first frame after setup the native span is not read and 0
                            // is reported; the three getters below follow the same rule.
                            return mFrameHasBeenRendered ? nativeGetSpanMin() : 0;
                        }

                        @Override
                        public double getSpanMaxTemperature() {
                            return mFrameHasBeenRendered ? nativeGetSpanMax() : 0;
                        }

                        @Override
                        public double getSceneMinTemperature() {
                            return mFrameHasBeenRendered ? nativeGetSceneMin() : 0;
                        }

                        @Override
                        public double getSceneMaxTemperature() {
                            return mFrameHasBeenRendered ? nativeGetSceneMax() : 0;
                        }

                        @Override
                        public void setAutoAdjust(final boolean autoAdjust) {
                            executor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Native change and listener notification run in order
                                            // on the worker; mSpanLocked below is set first, on
                                            // the caller's thread.
                                            nativeSetAutoAdjust(autoAdjust);
                                            for (SpanChangeListener listener : spanChangeListeners) {
                                                listener.onSpanLockChange(!autoAdjust);
                                            }
                                        }
                                    });
                            mSpanLocked = !autoAdjust;
                        }

                        @Override
                        public boolean getAutoAdjust() {
                            return nativeGetAutoAdjust();
                        }

                        @Override
                        public void setPaletteTemperatureSpan(
                                final double min, final double max) {
                            // Rejects equal or inverted bounds and NaN, since any comparison with
                            // NaN is false; for example (20, 20) is ignored and leaves the lock
                            // unchanged.
                            if (!(min < max)) {
                                return;
                            }
                            executor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            nativeSetPaletteTemperatureSpan(min, max);
                                            for (SpanChangeListener listener : spanChangeListeners) {
                                                listener.onSpanChange(min, max);
                                                // A fixed span is also reported as locked, matching
                                                // mSpanLocked = true below.
                                                listener.onSpanLockChange(true);
                                            }
                                        }
                                    });
                            mSpanLocked = true;
                        }

                        @Override
                        public void addSpanChangeListener(SpanChangeListener listener) {
                            spanChangeListeners.add(listener);
                        }

                        @Override
                        public void removeSpanChangeListener(SpanChangeListener listener) {
                            spanChangeListeners.remove(listener);
                        }

                        @Override
                        public void setIsothermRange(
                                double min,
                                double max,
                                TemperatureSpan.IsothermColor isothermColor) {
                            // Bounds and colour are kept here too, and the getters below return
                            // these copies rather than asking the native side.
                            isothermMin = min;
                            isothermMax = max;
                            this.isothermColor = isothermColor;
                            // The colour goes to the native side as its enum ordinal, so
                            // reordering IsothermColor changes which index is sent.
                            setIsotherm(min, max, isothermColor.ordinal());
                            // Makes the next onDrawFrame call onPaletteChange on every listener.
                            paletteUpdated = true;
                        }

                        @Override
                        public boolean getIsothermActive() {
                            return isIsothermActive();
                        }

                        @Override
                        public void removeIsotherm() {
                            // Stored bounds and colour are left as they were, so the getters still
                            // return the last range after removal.
                            FrameRenderer.removeIsotherm();
                            paletteUpdated = true;
                        }

                        @Override
                        public IsothermColor getIsothermColor() {
                            return isothermColor;
                        }

                        @Override
                        public double getIsothermMin() {
                            return isothermMin;
                        }

                        @Override
                        public double getIsothermMax() {
                            return isothermMax;
                        }

                        @Override
                        public void setIsothermAlarmActive(boolean active) {
                            isIsothermAlarmActive = active;
                        }

                        @Override
                        public void setIsothermAlarmCallback(final IsothermAlarmCallback callback) {
                            // Null is replaced by a no-op so checkIsothermAlarms can always call
                            // the callback.
                            isothermAlarmCallback =
                                    (callback == null)
                                            ? new IsothermAlarmCallback() {
                                                @Override
                                                public void onIsothermPresent() {}
                                            }
                                            : callback;
                        }

                        @Override
                        public void getSpanColor(Bitmap bitmap) {
                            ByteBuffer spanColors = nativeGetSpanColors();
                            // Reshapes the bitmap to a column 1 pixel wide with one row per 4
                            // bytes, e.g. a 1,024-byte buffer gives 256 rows; rewind makes the
                            // copy start at the first byte.
                            if (spanColors != null && spanColors.limit() > 0) {
                                spanColors.rewind();
                                bitmap.setWidth(1);
                                bitmap.setHeight(spanColors.limit() / 4);
                                try {
                                    // On a RuntimeException the bitmap keeps its new size and the
                                    // copy is abandoned without notice to the caller.
                                    bitmap.copyPixelsFromBuffer(spanColors);
                                } catch (RuntimeException e) {
                                    // Swallowing copy pixels runtime exception
                                }
                            }
                        }

                        @Override
                        public List<Integer> getPaletteIsothermColors() {
                            // Native palette isotherm colours at indices 1 and 2, in that order.
                            return Arrays.asList(
                                    getPaletteIsothermColor(1),
                                    getPaletteIsothermColor(2));
                        }
                    };
        }
        return temperatureSpanInstance;
    }

    private static int getThermalFrameDelay() {
        // Needs calibrationPath set by onSurfaceCreated first; a missing or unreadable file falls
        // through with the default of 0.
        File calibrationFile = new File(calibrationPath, "system/calib.rsc");
        String search = "null";
        int delay = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(calibrationFile));
            String line;
            // If several lines match, the last one wins; the value is the rest of the line after a
            // fixed offset.
            while ((line = reader.readLine()) != null) {
                if (line.contains(".calib.myflir.thermalFrameDelay")) {
                    search = line.substring(38, line.length());
                }
            }
            reader.close();
        } catch (IOException e) {
        }
         if (search != "null") {
            // Integer.parseInt throws NumberFormatException if the text after the offset is not a
            // plain integer.
            delay = Integer.parseInt(search);
        } else {
            delay = 0;
        }

        // Model rules run after the file, so they override whatever calib.rsc set; they need MODEL
        // resolved first, which setupPipeline does before calling this.
        if (MODEL.contains("S61") || MODEL.contains("BV9900Pro") || Build.MANUFACTURER.contains("Ulefone")) {
            delay = 1;
        } else if (MODEL.contains("S62 Pro")) {
            delay = 0;
        }
        return delay;
    }

    private static int getVisualFrameDelay() {
        // Same scan as getThermalFrameDelay, for the visual delay key.
        File calibrationFile = new File(calibrationPath, "system/calib.rsc");
        String search = "null";
        int delay = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(calibrationFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(".calib.myflir.visualFrameDelay")) {
                    search = line.substring(37, line.length());
                }
            }
            reader.close();
        } catch (IOException e) {
        }
        if (search != "null") {
            delay = Integer.parseInt(search);
        } else {
            delay = 0;
        }

        // Per-model overrides; other models keep the delay setting from calib.rsc
        if (MODEL.contains("BV9800Pro") || MODEL.contains("BV9900Pro") || MODEL.contains("Pixavi Thermal")) {
            delay = 0;
        } else if (MODEL.contains("S62 Pro")) {
            delay = 3;
        } else if (MODEL.contains("18T") || MODEL.contains("19T") || MODEL.contains("A18") || MODEL.contains("A19")) {
            delay = 4;
        } else if (Build.MODEL.contains("BV8900")) {
            delay = 2;
        }
        return delay;
    }

    static int getLeptonMajorVersion() {
        // MODEL is resolved once and cached, so later calls skip the file read; the name is taken
        // from the last matching line, after a fixed offset and without its final character.
        if (MODEL == "null") {
            File calibrationFile =
                    new File(calibrationPath, "system/calib.rsc");
            try {
                BufferedReader reader = new BufferedReader(new FileReader(calibrationFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(".calib.myflir.modelName")) {
                        MODEL = line.substring(30, line.length() - 1);
                    }
                }
                reader.close();
            } catch (IOException e) {
            }
        }
        if (MODEL == "null") {
            // Falls back to the device model when calib.rsc has no model line or cannot be read.
            MODEL = Build.MODEL;
        }
        int version = 0;
        // Returns 3 for the listed model names and 2 for any other.
        if (MODEL.contains("S62") || MODEL.contains("18T") || MODEL.contains("19T") || MODEL.contains("A18") || MODEL.contains("A19") || MODEL.contains("BV8900") || MODEL.contains("BL9000 Pro")) {
            version = 3;
        } else {
            version = 2;
        }
        if (MODEL.contains("Pixavi Thermal")) {
            version = 3;
        }
        return version;
    }

    private static boolean getIsFusionEnabled() {
        // Fusion is off for one named model only; every other model has it on.
        return !MODEL.contains("Pixavi Thermal");
    }

    private static float getLeptonRotationDegrees() {
        // Rotation is -90 degrees for one named model and 90 for all others.
        return MODEL.contains("BV9800Pro") ? -90.0f : 90.0f;
    }

    public static String getModel() {
        // Returns "null" until getLeptonMajorVersion or setupPipeline has resolved the model.
        return MODEL;
    }

    static native void nativeSetVividIr(boolean vividIrEnabled);

    private static native int getPaletteIsothermColor(int index);

    static native void setIsotherm(double min, double max, int colorIndex);

    static native ByteBuffer nativeGetSpanColors();

    private static native double nativeGetSpanMin();

    private static native double nativeGetSpanMax();

    static native double nativeGetSceneMin();

    static native double nativeGetSceneMax();

    static native void nativeSetAutoAdjust(boolean enabled);

    static native boolean nativeGetAutoAdjust();

    static native void nativeSetPaletteTemperatureSpan(double min, double max);

    static native boolean isIsothermActive();

    private static native void removeIsotherm();

    private static native boolean onDrawFrameNative(int width, int height);

    public static native void setBlendingStrength(double blendingStrength);

    public static native void setupPipeline(int leptonMajorVersion, String model, float rotationDegrees, int vidFrameDelay, int thermalFrameDelay, boolean fusionEnabled, String calibrationFolder);

    public static void setupPipeline() {
        // Resolves MODEL before the helpers below, which all read it; Java evaluates the arguments
        // left to right.
        if (MODEL == "null") {
            File calibrationFile =
                    new File(calibrationPath, "system/calib.rsc");
            try {
                BufferedReader reader = new BufferedReader(new FileReader(calibrationFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(".calib.myflir.modelName")) {
                        MODEL = line.substring(30, line.length() - 1);
                    }
                }
                reader.close();
            } catch (IOException e) {
            }
        }
        if (MODEL == "null") {
            MODEL = Build.MODEL;
        }
        // Builds the native pipeline from the current calibration and model settings; it runs from
        // onSurfaceChanged and from the failure rebuild in onDrawFrame.
        setupPipeline(getLeptonMajorVersion(), MODEL, getLeptonRotationDegrees(), getVisualFrameDelay(), getThermalFrameDelay(), getIsFusionEnabled(), calibrationPath);
        setUseCurrentContext();
    }

    public static native void teardownPipeline();

    private static void notifyFrameReady() {
        // Runs the receiver on a worker so the render thread does not wait for it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                glFrameReceiver.onFrameReady();
            }
        });
    }

    public static native int getImageHeight();

    public static native int getImageWidth();

    public static native int getFusionMode();

    public static void onDrawFrame(GL10 gl) {
        // Example: three failures in a row raise the count to 1, 2 and 3 and still mark the frame
        // rendered; the fourth makes it 4 and rebuilds. Because || short-circuits, a successful
        // render leaves the count unchanged.
        if (onDrawFrameNative(viewportWidth, viewportHeight) || ++failedRenderCount <= 3) {
            mFrameHasBeenRendered = true;
        } else {
            // Rebuild the pipeline once more than three renders have failed.
            failedRenderCount = 0;
            // The rebuild tears down, sets up again and reapplies the fusion mode and palette
            // file, then skips this frame's listener and bitmap work.
            onPause();
            setupPipeline();
            setFusionModeNative(currentFusionMode.asNumber());
            setPalette(paletteFile);
            return;
        }
        // Automatic span changes are reported only while the span is unlocked and someone listens;
        // fixed spans were already reported by setPaletteTemperatureSpan.
        if (!mSpanLocked && !spanChangeListeners.isEmpty()) {
            double min = nativeGetSpanMin();
            double max = nativeGetSpanMax();
            // Exact comparison against the cached pair, so a span of 20.0 to 35.0 repeated every
            // frame is reported once.
            if (min != minSpan || max != maxSpan) {
                minSpan = min;
                maxSpan = max;
                for (TemperatureSpan.SpanChangeListener listener : spanChangeListeners) {
                    listener.onSpanChange(minSpan, maxSpan);
                }
            }
        }
        if (paletteUpdated) {
            for (TemperatureSpan.SpanChangeListener listener : spanChangeListeners) {
                listener.onPaletteChange();
            }
            paletteUpdated = false;
        }
        if (temperatureSpanInstance != null) {
            temperatureSpanInstance.checkIsothermAlarms();
        }
        if (vividIrChanged) {
            // Vivid IR changes made from other threads are applied here, on the render thread.
            nativeSetVividIr(isVividIrEnabled);
            vividIrChanged = false;
        }
        // copy bitmap if needed
        if (!mBitmapReceivers.isEmpty()) {
            // The read-back runs only while at least one bitmap receiver is registered, as it
            // costs a full-viewport glReadPixels each frame.
            copyBitmapFromGLSurface(viewportWidth, viewportHeight, gl);
        }
    }

    /**
     * The buffer and row array are sized by the viewport, again when it changes. For example,
     * 1080 x 1440 takes 6,220,800 bytes, and one row takes 4,320 bytes. A frame drawn while the
     * last one is still being copied is skipped, as the copy works in the same buffer.
     */
    private static void copyBitmapFromGLSurface(final int width, final int height, GL10 gl) {
        // Previous copy still running: this frame is dropped rather than overwriting bitmapBuffer
        // under the worker.
        if (bitmapCopy != null && !bitmapCopy.isDone()) {
            return;
        }
        if (bitmapBuffer == null || bitmapBuffer.capacity() != width * height * 4) {
            // A heap buffer: the flip below needs its array(), which a direct buffer need not have.
            bitmapBuffer = ByteBuffer.allocate(width * height * 4);
            tmp = new byte[width * 4];
        }
        // Resets the position so glReadPixels fills from the first byte.
        bitmapBuffer.position(0);
        try {
            // OpenGL returns rows bottom-up, with the origin at the lower left, which is why the
            // worker flips the rows before building the bitmap.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmapBuffer);
        } catch (GLException e) {
            // don't continue creating a bitmap if glReadPixels wasn't called correctly
            return;
        }
        bitmapCopy = executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Recreated only when the viewport size changes, so receivers get the same Bitmap
                // object across frames of one size.
                if (frameForRecording == null || width != frameForRecording.getWidth() || height != frameForRecording.getHeight()) {
                    frameForRecording = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                // Swaps row i with row height-1-i through tmp: after get(tmp) the position is i+1
                // rows in, so limit minus position is the start of the mirrored row. With 4 rows,
                // i = 0 swaps rows 0 and 3 and i = 1 swaps rows 1 and 2; an odd middle row stays
                // put.
                for (int i = 0; i < height / 2; i++) {
                    // this line reads pixels starting at the beginning of the ByteBuffer
                    bitmapBuffer.get(tmp);

                    // this line copies from the end of the array to beginning of array
                    System.arraycopy(bitmapBuffer.array(), bitmapBuffer.limit() - bitmapBuffer.position(), bitmapBuffer.array(), bitmapBuffer.position() - width * 4, width * 4);

                    // this line copies from the tmp array to the end of the array
                    System.arraycopy(tmp, 0, bitmapBuffer.array(), bitmapBuffer.limit() - bitmapBuffer.position(), width * 4);
                }

                // The loop left the position at the halfway row, so this rewinds before the bitmap
                // reads the buffer.
                bitmapBuffer.rewind();
                frameForRecording.copyPixelsFromBuffer(bitmapBuffer);
                // Receivers are called on the worker thread, not on the render thread.
                for (final BitmapReceiver bitmapReceiver : mBitmapReceivers) {
                    bitmapReceiver.onBitmapReceived(frameForRecording);
                }
            }
        });
    }

    public static void onPause() {
        // Clearing the flag makes the span getters return 0 until the next frame renders.
        teardownPipeline();
        mFrameHasBeenRendered = false;
    }

    public static void onSurfaceChanged(final int width, final int height) {
        viewportWidth = width;
        viewportHeight = height;
        mFrameHasBeenRendered = false;
        // Needs onSurfaceCreated to have stored the calibration folder first; the pipeline is
        // rebuilt on every size change.
        setupPipeline();
    }

    public static void onSurfaceCreated(String calibrationPathString) {
        mFrameHasBeenRendered = false;
        // Only stores the path; the pipeline is built later by onSurfaceChanged.
        calibrationPath = calibrationPathString;
    }

    public static void setPalette(PaletteManager.Palette palette, Context context) throws IOException {
        String paletteFileNameString = palette.getFileName();
        // The palette is written once to the camera files folder and reused afterwards; an
        // existing file is not overwritten.
        PaletteManager.init(context);
        paletteFile = Constants.getCameraFilesPath(context) + paletteFileNameString;
        if (!new File(paletteFile).exists()) {
            // Both streams close through try-with-resources; an IOException here reaches the
            // caller before the palette is applied.
            try (InputStream inputStream = PaletteManager.getPaletteData(palette, context);
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(paletteFile))) {
                byte[] buf = new byte[4096];
                int length;
                while ((length = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
            }
        }
        // paletteFile is kept so onDrawFrame can reapply it after a rebuild.
        setPalette(paletteFile);
        paletteUpdated = true;
    }

    private static native void setPalette(String paletteFile);

    public static native void setEmissivity(double emissivity);

    public static int getRenderedHeight() {
        // Fixed size, independent of the viewport passed to onSurfaceChanged.
        return 1440;
    }

    public static int getRenderedWidth() {
        return 1080;
    }

    public static TempUnit getTempUnit() {
        return mTempUnit;
    }

    public static void setMeasurementUnit(TempUnit tempUnit) {
        // The native side gets the enum ordinal, so TempUnit's declaration order decides the code
        // sent.
        setMeasurementUnitNative(tempUnit.ordinal());
        mTempUnit = tempUnit;
    }

    public static native void setMeasurementUnitNative(int tempUnit);

    public static void setZoomFactor(float zoomFactor) {
        currentZoomFactor = zoomFactor;
        setZoomFactorNative(zoomFactor);
    }

    public static void setVividIr(boolean isVividIrEnabled) {
        // Only a real change raises the flag, and the native call waits for the next onDrawFrame,
        // so several changes between two draws send just the latest value.
        if (isVividIrEnabled != FrameRenderer.isVividIrEnabled) {
            FrameRenderer.isVividIrEnabled = isVividIrEnabled;
            vividIrChanged = true;
        }
    }
}
