/*
 * Drives a back-facing device camera through Camera2 and delivers YUV frames, each stamped with a
 * wall-clock time in milliseconds, to a delegate. startStreaming sets the streaming flag and
 * either opens a camera through initCam or, if one is already open, calls setupCapture directly.
 * The open callback calls setupCapture, whose session callback calls createCaptureRequest to start
 * a repeating request. Frames reach the main looper, move to a single-thread executor, get their
 * timestamp converted with the offset recorded by the capture callback, and go to the delegate.
 * Shared state is guarded by a lock on the class object, so every instance shares one lock, and
 * the volatile streaming flag also decides whether retries continue after a disconnect or error.
 */
package com.zentetor.flirone.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zentetor.myflir.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * <i>This class is reserved for internal use</i>.<br/>
 * Contains logic for using Android's Camera2 API, namely for controlling
 * the device's camera and producing live camera frame streams.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VisualCameraModule implements AutoCloseable
{
    /**
     * Receiver of frames, called on the frame executor's thread; the frame is closed as soon as
     * the call returns, so any pixel data needed later must be copied before returning.
     */
    public interface Delegate
    {
        void receivedVisualFrameWithTimestamp(Image frame,long timestamp);
    }

    private Context mContext;
    private volatile boolean mStreaming;
    /**
     * Bounds of the auto-exposure frame rate range chosen by initCam and applied in
     * createCaptureRequest.
     */
    private int mMinFPS, mMaxFPS;
    /**
     * Counts failed opens reported to onError; it is reset only when the module gives up.
     */
    private int mCameraRetryCount = 0;
    final static String LOG_TAG = "vis_cam";
    private volatile boolean mTorchEnabled;
    static final int CAMERA_MAX_RETRIES = 9;
    static final int CAMERA_RETRY_DELAY = 600;
    ImageReader mCameraImageReader;
    CameraDevice mOpenCamera;
    CameraCaptureSession mCameraCaptureSession;
    private Handler mHandler;
    private CaptureRequest.Builder mRequestBuilder;
    private Delegate mDelegate;
    /**
     * Wall-clock milliseconds minus capture-clock milliseconds, refreshed at the start of each
     * capture and added to frame timestamps.
     */
    private long mSystemTimeOffsetMillis;
    private int mFrameCount = 0;
    /**
     * Stays null unless the device model contains S62, and every use checks for null first.
     */
    private static CaptureRequest.Key<Integer> S62_SPECIAL_KEY;
    /**
     * A value of 0 or less means no camera is required; otherwise it is compared with camera ids
     * as a decimal string.
     */
    private int requiredCameraId = -1;
    private int mVisWidth, mVisHeight, mTargetFPS;

    // Vendor capture request key, only used on S62 devices
    static
    {
        if( Build.MODEL.contains("S62") )
        {
            S62_SPECIAL_KEY = new CaptureRequest.Key( "org.codeaurora.qcamera3.flir.enable", int.class);
        }
    }

    /**
     * Callbacks for the camera opened in initCam; they run on the main-looper handler passed to
     * openCamera.
     */
    CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            Log.v(LOG_TAG, "found camera, opened it for streaming");

            synchronized( VisualCameraModule.class )
            {
                // Recorded under the lock so close and stopStreaming see the device; if streaming
                // was stopped before the open finished, the camera stays open and a later
                // startStreaming reuses it.
                mOpenCamera = camera;

                if (mStreaming) {
                    setupCapture();
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            Log.e(LOG_TAG, "cam device disconnected");

            synchronized( VisualCameraModule.class )
            {
                camera.close();
                mOpenCamera = null;

                // Retrying only while streaming means close or stopStreaming ends the cycle; the
                // retry runs on its own thread so the sleep does not block the main looper.
                if (mStreaming) {
                    // retry opening the camera after a delay
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(CAMERA_RETRY_DELAY);
                                // A close while waiting ends the retry, as after an error.
                                if (mStreaming) {
                                    initCam(mContext);
                                }
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onError(CameraDevice camera, final int error)
        {
            Log.e(LOG_TAG, "error opening cam device, " + error);

            synchronized( VisualCameraModule.class )
            {
                // The counter is only incremented when the error is not ERROR_CAMERA_DISABLED,
                // because of short-circuit evaluation; for example the tenth other error makes the
                // count 10, which exceeds 9, so streaming stops and the count returns to 0.
                if( CameraDevice.StateCallback.ERROR_CAMERA_DISABLED == error ||
                        ++mCameraRetryCount > CAMERA_MAX_RETRIES)
                {
                    mStreaming = false;
                    mCameraRetryCount = 0;

                    // display a generic error message
                    mHandler.post(new Runnable() {
                        public void run()
                        {
                            Toast.makeText(mContext, R.string.error_vis_cam, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The failed device is closed whether or not a retry follows, so a new open always
                // starts from no device.
                camera.close();
                mOpenCamera = null;

                if( mStreaming )
                {
                    // retry opening the camera
                    new Thread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Only an in-use camera waits before retrying; other errors reopen
                                // immediately.
                                if( CameraDevice.StateCallback.ERROR_CAMERA_IN_USE == error )
                                    Thread.sleep( CAMERA_RETRY_DELAY );

                                // The streaming flag may have been cleared while waiting above.
                                if( mStreaming )
                                {
                                    initCam(mContext);
                                }
                            }
                            catch( InterruptedException ex )
                            {
                                ex.printStackTrace();
                            }
                        }
                    } ).start();
                }
            }
        }
    };

    /**
     * Sets up this instance, telling the vis camera module the requested width and height of
     * frames it should produce and the target frame rate.
     *
     * @param delegate receiver of new image frames
     * @param context app context (for camera access)
     * @param visW requested frame width in px
     * @param visH requested frame height in px
     * @param fps target frame rate
     */
    public VisualCameraModule( Delegate delegate, Context context, int visW, int visH, int fps )
    {
        mDelegate = delegate;
        mContext = context;
        Log.v(LOG_TAG, "camera module created for "+visW+"x"+visH+" at "+fps+" fps");

        mVisWidth = visW;
        mVisHeight = visH;
        mTargetFPS = fps;
    }

    /**
     * Builds the preview request on the open camera, aimed at the image reader surface, and starts
     * it repeating; it needs mOpenCamera, mCameraImageReader and mCameraCaptureSession to be set,
     * and any exception is printed and swallowed, leaving no repeating request.
     */
    private void createCaptureRequest()
    {
        try
        {
            synchronized( VisualCameraModule.class )
            {
                mRequestBuilder = mOpenCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mRequestBuilder.addTarget(mCameraImageReader.getSurface());

                // Continuous-picture autofocus.
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // Uses the range picked in initCam, so initCam must have run for this camera
                // before the request is built.
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range(mMinFPS, mMaxFPS));

                mRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);

                mRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(mOpenCamera.getId());

                // Noise reduction and edge modes below are switched to FAST only when the camera
                // lists that mode; otherwise the template default stays.
                int[] nsModes = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);

                if(nsModes != null)
                {
                    List<Integer> list = Arrays.stream(nsModes).boxed().collect( Collectors.toList() );
                    if( list.contains(CaptureRequest.NOISE_REDUCTION_MODE_FAST) )
                    {
                        mRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    }
                }

                int[] edgeModes = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);

                if(edgeModes != null)
                {
                    List<Integer> list = Arrays.stream(edgeModes).boxed().collect( Collectors.toList() );
                    if( list.contains(CaptureRequest.EDGE_MODE_FAST) )
                    {
                        mRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                    }
                }

                if( null != VisualCameraModule.S62_SPECIAL_KEY )
                {
                    try
                    {
                        // Some devices reject an unknown vendor key with IllegalArgumentException,
                        // which is logged so the rest of the request still starts.
                        mRequestBuilder.set(VisualCameraModule.S62_SPECIAL_KEY, 1);
                    } catch (IllegalArgumentException iax) {
                        Log.w(LOG_TAG, "" + VisualCameraModule.S62_SPECIAL_KEY.getName() + " not available");
                    }
                }

                // Applies the stored torch flag so that a new session keeps the torch state set
                // during an earlier one.
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, mTorchEnabled ? CameraMetadata.FLASH_MODE_TORCH :
                        CameraMetadata.FLASH_MODE_OFF);

                Log.v(LOG_TAG, "starting repeated frame capture");

                // Start the repeating frame capture.
                mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, null);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh handler and image reader, then opens the first back-facing camera that
     * passes the id filter, choosing the frame rate range nearest the target; it runs on the main
     * thread from startStreaming and on a worker thread during retries, and exceptions are printed
     * and swallowed.
     */
    private void initCam(Context context)
    {
        try
        {
            mHandler = new Handler(context.getMainLooper());

            // Holds at most two images in YUV_420_888 at the requested size; frames are dispatched
            // to the listener on the main looper.
            mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight, ImageFormat.YUV_420_888, 2);
            mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            String[] cameraIds = manager.getCameraIdList();

            for (String cid : cameraIds)
            {
                Log.v(LOG_TAG, "examining vis cam: " + cid);

                // When a camera is required, every other id is skipped before its characteristics
                // are read.
                if( requiredCameraId > 0 && !(""+requiredCameraId).equals( cid ) )
                {
                    Log.v( LOG_TAG, "skipping, cam " + requiredCameraId + "is required" );
                    continue;
                }

                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cid);

                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                boolean isBackFacing = facing == CameraCharacteristics.LENS_FACING_BACK;

                // use the first back-facing camera found
                if (isBackFacing)
                {
                    Log.i(LOG_TAG, "vis cam " + cid + " is back-facing");

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // These loops only log the supported output sizes; the requested size is
                    // passed to the reader as given.
                    for (int fmt : map.getOutputFormats()) {
                        for (Size size : map.getOutputSizes(fmt)) {
                            Log.e(LOG_TAG, fmt + " size: " + size.getWidth() + "x" + size.getHeight());
                        }
                    }

                    Range<Integer> fpsRanges[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    int bestLow = 0;
                    int bestHigh = 0;
                    int bestRangeMin = 0;

                    // Each range is scored by the distance of its integer midpoint from the
                    // target. With a target of 30, [15,15] scores 15, [15,30] scores |22 - 30| = 8
                    // and [30,30] scores 0, so [30,30] wins and the loop stops.
                    for (Range<Integer> r : fpsRanges) {
                        Log.i(LOG_TAG, "found fps range: " + r.getLower() + "," + r.getUpper());

                        int minFPS = r.getLower();
                        int maxFPS = r.getUpper();

                        int rangeDelta = Math.abs((minFPS + maxFPS) / 2 - mTargetFPS);

                        // The first range is always taken because the best is still 0,0; later
                        // ranges replace it only when strictly closer, so ties keep the earlier
                        // one.
                        if ((0 == bestLow && 0 == bestHigh) ||
                                rangeDelta < bestRangeMin) {
                            bestLow = minFPS;
                            bestHigh = maxFPS;
                            bestRangeMin = rangeDelta;

                            Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is best so far");
                        }

                        if( 0 == rangeDelta )
                        {
                            Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is perfect");

                            break;
                        }
                    }

                    mMinFPS = bestLow;
                    mMaxFPS = bestHigh;

                    // Without the camera permission nothing is opened and no callback fires, while
                    // the streaming flag set by startStreaming stays true.
                    if( ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
                    {
                        return;
                    }

                    // Returning right after the open means only one camera is ever opened; if no
                    // camera matches, the loop ends without opening any.
                    manager.openCamera(cid, mStateCallback, mHandler);

                    return;
                }
            }

        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a capture session with the image reader surface as its only output; the reader and
     * mOpenCamera must already exist, and the session callbacks run on mHandler.
     */
    private void setupCapture()
    {
        List outputs = new LinkedList();
        Surface surface = mCameraImageReader.getSurface();
        outputs.add(surface);


        try
        {
            mOpenCamera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    // The session is stored before createCaptureRequest because that method sends
                    // the repeating request through it.
                    mCameraCaptureSession = session;

                    Log.v(LOG_TAG, "creating capture request");

                    createCaptureRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    Log.e(LOG_TAG, "failed to create capture session");

                    // On a failed session the camera is closed and cleared, so a later
                    // startStreaming goes through initCam again instead of reusing it.
                    synchronized( VisualCameraModule.class )
                    {
                        if (null != mOpenCamera) {
                            mOpenCamera.close();

                            mOpenCamera = null;
                        }
                    }
                }
            }, mHandler);
        } catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops streaming, closes the camera device if it is open, and releases the image reader and
     * the frame thread; the module is not started again.
     */
    @Override
    public void close()
    {
        synchronized( VisualCameraModule.class )
        {
            mStreaming = false;

            if (mOpenCamera != null) {
                Log.v(LOG_TAG, "closing camera object");

                mOpenCamera.close();
                mOpenCamera = null;
            }
            if (mCameraImageReader != null) {
                mCameraImageReader.close();
            }
            // Frames the reader has already handed to the main looper are queued first.
            if (mHandler != null) {
                // shutdown lets tasks already accepted by the executor finish, and posting it
                // delays the shutdown until after the frame callbacks already waiting on the main
                // looper.
                mHandler.post(frameExecutor::shutdown);
            } else {
                frameExecutor.shutdown();
            }
        }
    }

    /**
     * Only takes effect the next time initCam runs; a camera that is already open is not changed.
     */
    public void setCameraId( int camId )
    {
        this.requiredCameraId = camId;
    }

    /**
     * Does nothing unless a request, session and camera all exist and the value differs; a call
     * made before streaming is dropped without storing the flag.
     */
    public void setTorchMode( boolean torchOn )
    {
        synchronized( VisualCameraModule.class )
        {
            if (mRequestBuilder != null && mCameraCaptureSession != null && mOpenCamera != null &&
                    mTorchEnabled != torchOn) {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        torchOn ? CameraMetadata.FLASH_MODE_TORCH :
                                CameraMetadata.FLASH_MODE_OFF);

                // Stored so that createCaptureRequest applies the same flash mode to a later
                // session.
                mTorchEnabled = torchOn;

                try {
                    // Re-issue the repeating request with the new flash mode.
                    mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(),
                            mCaptureCallback, mHandler);
                } catch (CameraAccessException | IllegalStateException iax) {
                    iax.printStackTrace();
                }
            }
        }
    }

    /**
     * Begin capturing visual frames at the resolution indicated when this instance was created.
     */
    public void startStreaming()
    {
        synchronized( VisualCameraModule.class )
        {
            // After stopStreaming the camera stays open, so a restart goes straight to
            // setupCapture; after close or a failed session it is null and initCam opens a camera
            // again.
            if (!mStreaming) {
                mStreaming = true;

                if (mOpenCamera == null) {
                    initCam(mContext);
                } else {
                    setupCapture();
                }
            } else {
                Log.w(LOG_TAG, "camera module already started");
            }
        }
    }

    /**
     * Attached to every repeating request, so the offset is recomputed at the start of each
     * capture and a frame processed later uses the latest value, which may come from a newer
     * capture.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

            // store the offset between the system time and the capture timestamp

            // system time (s) = (timestamp_ns * 0.000000001) + (mSystemTimeOffset * 0.001);

            mSystemTimeOffsetMillis = System.currentTimeMillis() - (timestamp / (1000 * 1000));
        }
    };

    /**
     * A single thread handles frames one at a time in arrival order, keeping delegate work off the
     * main looper.
     */
    ExecutorService frameExecutor = Executors.newSingleThreadExecutor();

    // passes each captured frame with its adjusted timestamp to the delegate
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(final ImageReader reader) {

            // Each availability event only queues a task; the frame is acquired later on the
            // executor thread.
            frameExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // acquireLatestImage returns the newest frame and discards older ones, so if
                    // the executor falls behind, frames are skipped; it returns null when nothing
                    // is waiting.
                    Image frame = mCameraImageReader.acquireLatestImage();

                    if (null != frame) {
                        // Frames arriving after streaming stops are not passed on, but they are
                        // still closed below.
                        if( mStreaming && mDelegate != null)
                        {
                            long remoteTimestamp = frame.getTimestamp();

                            // convert the frame timestamp to system time in ms

                            long delta = remoteTimestamp / (1000 * 1000);
                            // At a 600,000 ms offset, a frame stamped 400,033,000,000 ns becomes
                            // 400,033 + 600,000 = 1,000,033 ms.
                            final long calcedTimestamp = mSystemTimeOffsetMillis + delta;

                            mDelegate.receivedVisualFrameWithTimestamp(frame, calcedTimestamp);
                        }
                        else
                        {
                            Log.i(LOG_TAG, "frame captured but not streaming to delegate");
                        }

                        // Closing returns the buffer to the reader; with only two slots, the
                        // reader cannot deliver new frames while both are held.
                        frame.close();
                    }
                }
            });
        }
    };

    /**
     * Stops the session but leaves the camera device open so startStreaming can reuse it; a second
     * call only logs.
     */
    public void stopStreaming()
    {
        synchronized( VisualCameraModule.class )
        {
            if (mStreaming) {
                mStreaming = false;

                if (null != mCameraCaptureSession) {
                    try {
                        // disable the S62 vendor key before closing the session
                        if (null != S62_SPECIAL_KEY) {
                            // A last repeating request with the vendor key set to 0 is sent before
                            // the session closes, and the finally block closes the session even if
                            // that request fails.
                            mRequestBuilder.set(S62_SPECIAL_KEY, 0);

                            mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(),
                                    mCaptureCallback, mHandler);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mCameraCaptureSession.close();
                    }
                }
            } else {
                Log.w(LOG_TAG, "camera module already stopped");
            }
        }
    }
}
