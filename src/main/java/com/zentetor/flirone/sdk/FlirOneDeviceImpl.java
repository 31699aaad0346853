/*
 * Implements the Device interface for a thermal camera that also has a visual camera. Most queries
 * and commands go straight to native methods, while Java fields keep the torch, gain, tuning,
 * focus and config state and the one-shot callbacks. Each request method stores its callback, and
 * a package-private hook such as onGainModeChanged or onCalibrationPerformed later delivers the
 * result and clears it. Work is spread across threads: one scheduled single-thread executor runs
 * gain and calibration commands, one queues preview start and stop, one runs photo captures, and
 * alignment work gets a new thread each time. release closes the visual camera module and drops
 * the stored listeners.
 */
package com.zentetor.flirone.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Image;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.flirone.sdk.device.GainModeCallback;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

final class FlirOneDeviceImpl implements Device, VisualCameraModule.Delegate {
    /**
     * Size and frame rate handed to VisualCameraModule when startPreview creates it.
     */
    final static int PREVIEW_WIDTH = 1440;
    final static int PREVIEW_HEIGHT = 1080;
    final static int PREVIEW_TARGET_FPS = 15;
    final static int MAX_SPOT_MEASUREMENTS = 3;
    final static int MAX_AREA_MEASUREMENTS = 2;
    /**
     * The receiver reacts only to broadcasts carrying this action.
     */
    private static final String INTENT_ACTION_FLASHLIGHT = "Flashlight_changed";
    /**
     * A single thread, so native gain and calibration commands and the delayed gain callback run
     * one at a time in submission order.
     */
    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();

    /**
     * Forwards the flashlight broadcast's boolean extra "state" to the torch listener; a broadcast
     * without extras is reported as off.
     */
    private final BroadcastReceiver mFlashIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean state;

            if (mTorchListener != null && INTENT_ACTION_FLASHLIGHT.equals(intent.getAction())) {
                BaseBundle bundle = intent.getExtras();
                state = bundle != null && bundle.getBoolean("state");

                mTorchListener.onTorchStateChanged(state);
            }
        }
    };

    private VisualCameraModule mCameraModule;
    private Context mContext;
    /**
     * Written on caller threads and read on the preview thread in startPreview.
     */
    private volatile boolean mTorchMode;
    private GainModeCallback gainModeCallback;
    private CalibrationCallback mCalibrationCallback;
    /**
     * Stays unknown until the first onTuningStateChanged.
     */
    private TuningState mTuningState = TuningState.TUNING_UNKNOWN;
    private PhotoListener mPhotoListener;
    private Uri mPhotoUri;
    private TuningStateListener mTuningCallback;
    private TorchStateListener mTorchListener;
    /**
     * Callers only ever see this list through an unmodifiable view.
     */
    private final List<Measurement> mMeasurements = new ArrayList<>();

    /**
     * Reapplied after every preview start, so settings made while stopped take effect once
     * streaming begins.
     */
    private Device.DeviceConfig mConfig = new Device.DeviceConfig();

    /** The focus distance */
    private float mFocus;
    private boolean mAutoAdjustEnabled = true;
    /**
     * Changed only by onGainModeChanged, so getGainMode reports the last confirmed mode, not the
     * last requested one.
     */
    private boolean mHighGain = true;

    public FlirOneDeviceImpl(final Context context) {
        mContext = context;
    }

    private native double getRangeMin();

    private native double getRangeMax();

    private void loadMeasurements() {
       
    }

    /**
     * Delegate callback from VisualCameraModule: each visual frame goes straight to native code
     * with its timestamp.
     */
    @Override
    public void receivedVisualFrameWithTimestamp(Image image, long timestamp) {
        nativeReceivedVisualFrame(image, timestamp);
    }

    native void nativeReceivedVisualFrame(Image image, long timestamp);

    @Override
    public double getMaxTemperature() {
        return nativeGetMaxTemperature();
    }

    native double nativeGetMaxTemperature();

    @Override
    public double getMinTemperature() {
        return nativeGetMinTemperature();
    }

    native double nativeGetMinTemperature();

    /**
     * These four gain limits are fixed values, unlike the min and max temperatures, which native
     * code reports.
     */
    @Override
    public double getHighGainMinimumTemperature() {
        return 253.15;
    }

    @Override
    public double getHighGainMaximumTemperature() {
        return 423.15;
    }

    @Override
    public double getLowGainMinimumTemperature() {
        return 273.15;
    }

    @Override
    public double getLowGainMaximumTemperature() {
        return 673.15;
    }

    @Override
    public double getSpanMinTemperature() {
        return nativeGetSpanMinTemperature();
    }

    native double nativeGetSpanMinTemperature();

    @Override
    public double getSpanMaxTemperature() {
        return nativeGetSpanMaxTemperature();
    }

    native double nativeGetSpanMaxTemperature();


    @Override
    public DeviceInfo getDeviceInfo() {
        return getDeviceInfoNative();
    }

    native DeviceInfo getDeviceInfoNative();

    /**
     * Both accuracy bounds narrow native doubles to float.
     */
    @Override
    public float getLowerAccuracyBound() {
        return (float) getRangeMin();
    }

    @Override
    public float getUpperAccuracyBound() {
        return (float) getRangeMax();
    }

    @Override
    public boolean hasTorch() {
        return true;
    }

    @Override
    public boolean torchIsOn() {
        return mTorchMode;
    }

    /**
     * The mode is stored even without a module, so startPreview can switch the torch on again
     * after streaming starts.
     */
    @Override
    public void setTorchMode(boolean mode) {
        mTorchMode = mode;
        if (mCameraModule != null)
            mCameraModule.setTorchMode(mode);
    }

    /**
     * A null listener is ignored and leaves any earlier listener in place; registration happens
     * only here, which release mirrors when it unregisters.
     */
    @Override
    public void setTorchStateListener(TorchStateListener listener) {
        if (hasTorch() && listener != null) {
            mTorchListener = listener;

            IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_FLASHLIGHT);
            mContext.registerReceiver(mFlashIntentReceiver, intentFilter);
        }
    }

    void telemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {

    }

    /**
     * The state is stored before notifying, so getTuningState called inside the callback already
     * returns the new value.
     */
    void onTuningStateChanged(TuningState state) {
        mTuningState = state;
        if (null != mTuningCallback) {
            mTuningCallback.onTuningStateChanged(mTuningState);
        }

    }

    /**
     * The mode is recorded at once, but clearing the pending flag and the one-shot callback are
     * delayed 1500 ms on executorService, so setGainMode calls in that window are ignored.
     */
    void onGainModeChanged(boolean isHighGain) {
        mHighGain = isHighGain;
        executorService.schedule(() -> {
            gainModeChangePending = false;
            if (null != gainModeCallback) {
                gainModeCallback.onGainModeChanged(isHighGain);
                gainModeCallback = null;
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    native boolean isTShutterBroken();

    /**
     * One-shot: the callback is cleared after each result, so each forceCalibrate is answered at
     * most once.
     */
    void onCalibrationPerformed(boolean success) {
        if (mCalibrationCallback != null) {
            mCalibrationCallback.onCalibrationPerformed(success);
        }
        mCalibrationCallback = null;

    }

    /**
     * Reports to the listener and URI stored by capturePhoto, then clears both.
     */
    void onPhotoCaptured(CaptureStatus captureStatus) {
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoCaptured(captureStatus, mPhotoUri);
        }
        mPhotoListener = null;
        mPhotoUri = null;
    }

    @Override
    public TuningState getTuningState() {
        return mTuningState;
    }

    @Override
    public void setTuningStateListener(TuningStateListener listener) {
        mTuningCallback = listener;
    }

    /**
     * The result arrives later through onCalibrationPerformed; a second call before then replaces
     * the stored callback.
     */
    @Override
    public void forceCalibrate(CalibrationCallback callback) {
        mCalibrationCallback = callback;

        executorService.submit(() -> {
            nativeForceFFC();
        });
    }

    native void nativeForceFFC();

    @Override
    public synchronized void startPreview() {
        // The real work runs on the preview thread holding this object's lock, in the order the
        // starts and stops are asked for. The module is created when none is held (at the first
        // start and after a release) and then reused.
        previewExecutor.execute(() -> {
            // Taking the lock inside the task keeps module setup from overlapping stopPreview or
            // release.
            synchronized (FlirOneDeviceImpl.this) {
                if (mCameraModule == null) {
                    mCameraModule = new VisualCameraModule(FlirOneDeviceImpl.this, mContext, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_TARGET_FPS);
                }
                MyFlirConnection.resume();
                mCameraModule.setCameraId(MyFlirConnection.getVisCamId());
                mCameraModule.startStreaming();
                if (mTorchMode) {
                    // The torch is switched on from the main looper, after this task has started
                    // streaming.
                    new Handler(mContext.getMainLooper()).post(() -> {
                        Log.d("TORCH", "Setting torch on");
                        setTorchMode(true);
                    });
                }
                // Pushes the stored config, currently its auto-shutter flag, to native code.
                if (mConfig != null) {
                    setDeviceConfig(mConfig);
                }
            }
        });

    }

    /**
     * Not synchronized itself: it only queues work on the preview thread.
     */
    @Override
    public void stopPreview() {
        // Runs after any start asked for before it, on the same thread and lock.
        previewExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (FlirOneDeviceImpl.this) {
                    if (mCameraModule != null) {
                        mCameraModule.stopStreaming();
                    }
                    MyFlirConnection.pause();
                }
            }
        });
    }

    @Override
    public void refreshMeasurements() {

    }

    /**
     * Asks loadMeasurements to fill the list only while it is empty, then returns a read-only
     * view.
     */
    @Override
    public List<Measurement> getMeasurements() {
        if (mMeasurements.isEmpty()) {
            loadMeasurements();
        }
        return Collections.unmodifiableList(mMeasurements);
    }

    /**
     * Stores the config and applies its auto-shutter flag natively; startPreview calls this again
     * with the stored object.
     */
    @Override
    public void setDeviceConfig(DeviceConfig deviceConfig) {
        mConfig = deviceConfig;
        setAutoShutter(deviceConfig.isAutoShutter());
    }

    native void setAutoShutter(boolean toggle);

    @Override
    public Device.DeviceConfig getDeviceConfig() {
        return mConfig;
    }


    /**
     * A null location is recorded as latitude 0 and longitude 0. The listener and URI are also
     * stored for onPhotoCaptured.
     */
    @Override
    public void capturePhoto(final PhotoListener listener, final Uri uri, Location location, int orientation) {
        mPhotoListener = listener;
        mPhotoUri = uri;
        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;

        // The capture thread is single, so several requests are captured one after another in call
        // order.
        captureExecutorService.execute(() -> {
            // The URI's path is used as the output file name, and the device model string is
            // passed along as the device name.
            boolean ret = capturePhoto(uri.getPath(), Build.DEVICE, latitude, longitude, orientation);
            // Each capture reports to its own listener, even when a later one was asked meanwhile.
            if (listener != null) {
                // The native boolean decides the status: true gives SUCCESS, false gives
                // FAILED_WITH_UNKNOWN_ERROR.
                mPhotoListener = null;
                listener.onPhotoCaptured(ret ? CaptureStatus.SUCCESS : CaptureStatus.FAILED_WITH_UNKNOWN_ERROR, uri);
            }
        });
    }

    native boolean capturePhoto(String filename, String deviceName, double latitude, double longitude, int orientation);

    @Override
    public float getFocusDistance() {
        return mFocus;
    }

    /**
     * The distance is clamped into MIN_FOCUS to MAX_FOCUS before it is stored and sent to native
     * code, so a value above MAX_FOCUS reads back as MAX_FOCUS.
     */
    @Override
    public void setFocusDistance(float distance) {
        mFocus = Math.max(MIN_FOCUS, Math.min(MAX_FOCUS, distance));
        setFocus(mFocus);
    }

    native void setFocus(float focus);

    @Override
    public native void cancelAutoAlignment();

    @Override
    public AlignmentParameters getAlignmentParameters(double targetDistance) {
        return getAlignmentParametersNative(targetDistance);
    }

    native AlignmentParameters getAlignmentParametersNative(double targetDistance);

    /**
     * Shares the object lock with the preview tasks, so it cannot run in the middle of a queued
     * start or stop.
     */
    synchronized void release() {
        if (mCameraModule != null) {
            // A closed module has let go of its frame thread, so a later start makes a new one.
            mCameraModule.close();
            mCameraModule = null;
        }

        mTuningCallback = null;
        mPhotoListener = null;
        // Unregisters only when a listener was set, matching the only place the receiver is
        // registered.
        if (mTorchListener != null) {
            mContext.unregisterReceiver(mFlashIntentReceiver);
            mTorchListener = null;
        }
    }

    /**
     * Returns at once. On a background thread, it unpacks the calibration zip into the camera
     * files path when one is available, then cancels auto alignment in either case.
     */
    @Override
    public void revertAutoAlignment(Context context) {
        new Thread(() -> {
            byte[] bytes = MyFlirConnection.getCalibrationZip();
            if (bytes != null) {
                MyFlirConnection.updateCameraFiles(new ZipInputStream(new ByteArrayInputStream(bytes)), Constants.getCameraFilesPath(context));
            }
            cancelAutoAlignment();
        }).start();
    }

    /**
     * Reads calib.rsc as UTF-8, lets native code return the updated text, and overwrites the file
     * in place. Any IOException, for example a missing file, is printed and gives false.
     */
    @Override
    public boolean saveCurrentAlignment() {
        String filename = Constants.getCameraFilesDirectory(mContext) + File.separatorChar + "system" + File.separatorChar + "calib.rsc";
        try {
            String json = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
            String newJson = saveCurrentAlignmentNative(json);
            Files.write(Paths.get(filename), newJson.getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The delegate is called on the new thread, not on the caller's thread.
     */
    @Override
    public void performAutoAlignment(AutoAlignmentResultDelegate delegate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = performAutoAlignment();
                delegate.onAutoAlignmentComplete(ret);
            }
        }).start();
    }

    native boolean performAutoAlignment();

    public native String saveCurrentAlignmentNative(String templateFile);

    @Override
    public boolean setAlignmentParameters(AlignmentParameters parameters) {
        return setAlignmentParameters(parameters.getRotation(), parameters.getTranslationX(), parameters.getTranslationY(), parameters.getScale(), parameters.getTargetDistance());
    }

    native boolean setAlignmentParameters(double rotation, double translationX, double translationY, double scale, double targetDistance);

    @Override
    public boolean getGainMode() {
        return mHighGain;
    }

    private native void nativeSetGainMode(boolean highGain);

    /**
     * Set by setGainMode and cleared 1500 ms after onGainModeChanged.
     */
    volatile boolean gainModeChangePending = false;

    /**
     * While a change is pending, the request and its callback are dropped without notice.
     * Otherwise the callback waits for onGainModeChanged.
     */
    @Override
    public void setGainMode(boolean enable, GainModeCallback gainModeCallback) {
        if (gainModeChangePending) {
            return;
        }
        gainModeChangePending = true;
        this.gainModeCallback = gainModeCallback;
        executorService.submit(() -> {
            nativeSetGainMode(enable);
        });


    }


    @Override
    public void pauseForAlignment() {
        pauseForAlignmentNative();
    }

    private native void pauseForAlignmentNative();

    /**
     * The buffer must hold width × height × 4 bytes of ARGB_8888 pixels; for 1440 × 1080 that is
     * 6,220,800 bytes. The image is written as JPEG at quality 90, and write errors are only
     * printed.
     */
    private void saveVisImage(ByteBuffer data, int width, int height, String filename) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(data);
        try (FileOutputStream file_output_stream = new FileOutputStream(new File(filename))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, file_output_stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single thread used only by capturePhoto.
     */
    private ExecutorService captureExecutorService = Executors.newSingleThreadExecutor();
}
