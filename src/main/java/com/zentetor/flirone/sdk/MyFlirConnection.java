/*
 * Drives a thermal camera connection between open and closed states through static calls. init and
 * release record the wanted state and queue the same Runnable on a single-threaded executor, so
 * state changes run one at a time, in submission order, off the caller's thread. Opening acquires
 * the Lepton camera service, unpacks the calibration zip read from it, reads a model name, starts
 * the native side and connects the device. Closing releases the service and disconnects the
 * device. Connect, disconnect and telemetry events are passed on to DeviceCallbacks kept in a
 * copy-on-write list.
 */
package com.zentetor.flirone.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;
import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.camera_client.ServiceNotFoundException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Entry point for the Flir One library.
 * Handles the lifetime of core components.
 */
public final class MyFlirConnection {
    /**
     * Set only by an opening pass and cleared by a closing pass, so null means no service is held;
     * readers copy it into a local first.
     */
    private static LeptonCameraService leptonService;

    private static Context mContext;
    private static DeviceConnection mDeviceConnection;
    /**
     * Starts as Undefined so that even a first release() differs from it and runs the closing
     * branch; failures reset it to Undefined so a later init() tries again.
     */
    private static State completedState = State.Undefined;
    private static State targetState = State.Closed;

    // Moves the connection towards targetState; runs on the single-threaded executor.
    private static final Runnable progressTowardsState = new Runnable() {
        @Override
        public void run() {
            // If current state is what we want it to be, finish.
            if (completedState == targetState) {
                return;
            }

            if (targetState == State.Open) {
                PaletteManager.init(mContext);

                // Created once and kept across close/open cycles; closing disconnects it but does
                // not drop it.
                if (mDeviceConnection == null) {
                    mDeviceConnection = new DeviceConnection(mContext);
                }

                String cameraFileDir = Constants.getCameraFilesDirectory(mContext);
                try {
                    // When a service is already held, acquisition and unpacking are skipped and
                    // only open() runs below.
                    if (leptonService == null) {
                        leptonService = LeptonCameraServiceManager.getService(mContext);
                        // The calibration is unpacked first, so the model below is read from it.
                        unpackCalibration(cameraFileDir, mContext);

                        // Read the camera model name from the system calibration file
                        String filesDirPath = mContext.getFilesDir() + "/" + "CameraFiles" + "/" + "system" + "/";
                        final File calibFile = new File(filesDirPath, "calib.rsc");
                        String line;
                        String model = "null";
                        // Every line is scanned, so if several contain the key the last one wins.
                        try (BufferedReader br = new BufferedReader(new FileReader(calibFile))) {
                            while ((line = br.readLine()) != null) {
                                if (line.contains(".calib.myflir.modelName")) {
                                    // Keeps the text from index 30 up to, but not including, the
                                    // final character; a matching line shorter than 31 characters
                                    // throws, and the outer catch turns that into the failure
                                    // toast.
                                    model = line.substring(30, line.length() - 1);
                                }
                            }
                        } catch (IOException e) {

                        }

                        // Still the "null" literal when no line matched or the file could not be
                        // read, so the device's own model string is used instead.
                        if (model == "null") {
                            model = Build.MODEL;
                        }
                        // Runs once per acquired service, because it sits inside the null check on
                        // leptonService. FrameRenderer reads the model from the same calibration.
                        FrameRenderer.onSurfaceCreated(cameraFileDir);
                        startMonarch(mDeviceConnection, leptonService, FrameRenderer.getLeptonMajorVersion(), model);
                    }
                } catch (ServiceNotFoundException | RuntimeException e) {
                    // This runs on the executor thread, so the toast is posted to the main looper.
                    new Handler(mContext.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Couldn't load Thermal Camera", Toast.LENGTH_LONG).show();
                                }
                            });
                    // Returning here skips open(), so no device connection is attempted after a
                    // failed acquisition.
                    completedState = State.Undefined;
                    return;
                }

                // Runs on every pass towards Open, after the service is held and calibration is in
                // place.
                open(mContext);
                completedState = State.Open;
            }

            if (targetState == State.Closed) {
                synchronized (MyFlirConnection.class) {

                    if (leptonService != null) {
                        Log.d(MyFlirConnection.class.getName(), "Releasing Lepton service");
                        leptonService.release();
                        leptonService = null;
                    }

                    if (mDeviceConnection != null) {
                        // The connection object stays assigned so the next opening pass reuses it.
                        mDeviceConnection.disconnect(true);
                    }
                }
                completedState = State.Closed;
            }
        }
    };

    private static final String TAG = MyFlirConnection.class.getSimpleName();
    /**
     * When true, unpacking is skipped and connect and telemetry callbacks are suppressed;
     * disconnect callbacks are still delivered.
     */
    private static boolean mIsCancelled = false;

    /**
     * Copy-on-write lets callbacks register or unregister while an event loop is iterating; each
     * loop walks a snapshot.
     */
    private static List<DeviceCallback> mDeviceCallbacks =
            new CopyOnWriteArrayList<>();

    /**
     * One worker thread serializes passes, but each pass reads targetState when it runs: init()
     * followed at once by release() can leave both queued passes seeing Closed, so the second
     * returns early.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    static {
        // Loaded during class initialization, before any native method here can be called.
        System.loadLibrary("systemimage");
    }

    private enum State {
        Open,
        Closed,
        Undefined
    }

    private MyFlirConnection() {

    }

    static native void refreshCalibrationData(String path);

    static native void startMonarch(DeviceConnection deviceConnection, LeptonCameraService leptonService, int maj, String model);

    static native void stopStreaming();

    static native void startStreaming();


    /**
     * The context is stored and used later on the executor thread; open() casts it to Activity, so
     * it must be an Activity.
     */
    public static void init(Context context, boolean clearExisting) {
        mContext = context;

        targetState = State.Open;
        executorService.execute(progressTowardsState);
    }

    static void pause() {
        stopStreaming();
    }

    static void resume() {
        startStreaming();
    }

    /**
     * Unpacks only when cameraFileDir is not yet a directory, so existing files are reused and not
     * refreshed; needs leptonService set, since the zip is read from it.
     */
    private static void unpackCalibration(String cameraFileDir, Context context) {
        if (mIsCancelled) {
            return;
        }

        String path = Constants.getCameraFilesPath(context) + "/CameraFiles";

        File file = new File(cameraFileDir);

        if (!file.isDirectory()) {

            // Unpack the calibration data read from the camera service
            byte[] calibrationData = MyFlirConnection.getCalibrationZip();
            // Null when no service is held, in which case nothing is unpacked and native data is
            // not refreshed.
            if (calibrationData != null) {
                ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(calibrationData));

                // Entries are written under the camera files path, then native code reloads
                // calibration from its CameraFiles subdirectory.
                updateCameraFiles(zipStream, Constants.getCameraFilesPath(context));
                refreshCalibrationData(path);
            }
        }
    }

    private static void open(Context context) {
        String path = Constants.getCameraFilesPath(context) + "/CameraFiles";

        // The permission request is asynchronous; connectMonarch below runs whatever the user
        // answers.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
        }
        mDeviceConnection.connectMonarch(path);
    }

    /**
     * Returns before teardown happens; the closing pass runs later on the executor.
     */
    public static void release() {
        targetState = State.Closed;

        executorService.execute(progressTowardsState);
    }

    /**
     * Forwards telemetry from the device to the registered callbacks.
     */
    public static void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
        // mIsCancelled is checked per callback, so setting it mid-loop stops the remaining
        // notifications.
        for (DeviceCallback callback : mDeviceCallbacks) {
            if (!mIsCancelled) {
                callback.onTelemetryReceived(meterValue, batteryCharging, needsBackgroundCorrection);
            }
        }
    }


    static void deviceDidConnect(Device device) {
        for (DeviceCallback callback : mDeviceCallbacks) {
            if (!mIsCancelled) {
                callback.onDeviceConnected(device);
            }
        }
    }

    static void deviceDidDisconnect() {
        for (DeviceCallback callback : mDeviceCallbacks) {
            callback.onDeviceDisconnected();
        }
    }


    static byte[] getCalibrationZip() {
        // Null when no service is held, as after release().
        LeptonCameraService service = leptonService;
        return service != null ? service.readCalibrationData() : null;
    }

    /**
     * Entry names are appended to destinationPath with no separator, so it must end with one, e.g.
     * "base/" + "system/calib.rsc".
     */
    static void updateCameraFiles(ZipInputStream zipStream, String destinationPath) {
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                // Entries whose canonical path escapes the destination are skipped and their data
                // left unread.
                if (!isWithinDestination(destinationPath, entry.getName())) {
                    Log.w(TAG, "Skipping calibration entry outside of " + destinationPath + ": " + entry.getName());
                    zipStream.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    File directory = new File(destinationPath + entry.getName());
                    if (!directory.isDirectory()) {
                        directory.mkdirs();
                    }
                    continue;
                }
                File targetFile = new File(destinationPath + entry.getName());
                File targetFileParent = targetFile.getParentFile();
                // Creates parent folders for a file entry whose directory entry is absent or comes
                // later in the zip.
                if (targetFileParent != null && !targetFileParent.isDirectory()) {
                    targetFileParent.mkdirs();
                }
                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                    int count;
                    byte data[] = new byte[4096];
                    // read() returns -1 at the end of the current entry, not of the whole zip.
                    while ((count = zipStream.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }
                }
                zipStream.closeEntry();
            }
            // Reached only on success; an IOException stops the loop, leaves later entries
            // unwritten and is only printed.
            zipStream.close();

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * The base is destinationPath itself when it ends with a separator, otherwise its parent; both
     * sides are canonicalized, so ".." and symlinks are resolved. With base "base/", entry "../x"
     * resolves beside base and fails, while "system/calib.rsc" passes.
     */
    private static boolean isWithinDestination(String destinationPath, String entryName) throws IOException {
        File destination = new File(destinationPath);
        boolean isFolder = destinationPath.endsWith("/") || destinationPath.endsWith(File.separator);
        File baseDir = isFolder ? destination : destination.getAbsoluteFile().getParentFile();
        if (baseDir == null) {
            return false;
        }
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(destinationPath + entryName).getCanonicalPath();
        // The trailing separator keeps a sibling such as "base2" from matching base "base".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }


    public static int getVisCamId() {
        // Read once: a closing pass may clear the field meanwhile.
        LeptonCameraService service = leptonService;
        if (service != null) {
            return service.getVisCamId();
        } else {
            // 0 is returned whenever no service is held, such as before init() completes or after
            // release().
            return 0;
        }
    }

    /**
     * Register a DeviceCallback to the Connection. If a device is already connected, the callback
     * is notified immediately.
     */
    public static void registerDeviceCallback(DeviceCallback callback) {
        // Duplicates, judged by equals, are not added twice.
        if (!mDeviceCallbacks.contains(callback)) {
            mDeviceCallbacks.add(callback);
        }
        // Fires on every call, even for a callback already registered, and ignores mIsCancelled.
        if (mDeviceConnection != null && mDeviceConnection.getDevice() != null) {
            callback.onDeviceConnected(mDeviceConnection.getDevice());
        }

    }

    /**
     * Remove a DeviceCallback from the Connection.
     */
    public static void unregisterDeviceCallback(DeviceCallback callback) {
        mDeviceCallbacks.remove(callback);
    }


}
