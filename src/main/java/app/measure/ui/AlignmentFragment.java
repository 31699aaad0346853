/*
 * Lets the user adjust the connected device's alignment parameters (rotation, pan, scale and
 * target distance) over a live OpenGL preview. When a device connects, onDeviceConnected starts
 * its preview, turns auto shutter off and sets focus. Each frame FrameRenderer has ready asks the
 * GLSurfaceView to redraw, and the first drawn frame enables the manual button. Pressing it loads
 * the device's parameters into alignmentParams, shows the sliders and stops the preview. Sliders,
 * one-finger drags and pinches all edit that shared object and push it to the device through
 * saveAlignment, while OK saves and leaves, revert restores the values captured on opening, and
 * onStop restores auto shutter and logs the result.
 */
package app.measure.ui;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.util.Constants;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import app.core.DeviceUtils;
import app.settings.SettingsManager;

import java.text.NumberFormat;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AlignmentFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, DeviceCallback {

    GLSurfaceView previewView;
    ProgressBar alignmentProgress;
    View okButton;        // ok button
    /**
     * Working copy edited by every slider and gesture; stays null until showManualAlignment loads
     * it, and the gesture listeners check for that before touching it.
     */
    Device.AlignmentParameters alignmentParams;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean scaleEnabled;

    private View rootView;
    private Device device;
    private SeekBar rotationSeekBar;
    View manualAlignButton;      // button for manual alignment
    View alignmentOverlay;       // alignment controls overlay
    private SeekBar distanceSeekBar;     // distance seek bar
    private TextView distanceLabel;      // distance label
    private TextView rotationLabel;      // rotation label
    private FrameRenderer.GLFrameReceiver frameReceiver;
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Snapshot of the device's values taken when manual alignment opens; the revert button writes
     * these four back.
     */
    double initialRotation=0;
    double initialTargetDistance=0;
    double initialTranslationX=0;
    double initialTranslationY=0;
    /**
     * Rotation slider range: rotation = (progress - 20000) / 100000 radians, so the bar spans -0.2
     * to 0.2 rad (about ±11.46°) and its middle, 20000, means no rotation.
     */
    private final int rotationMax = 40000;
    /**
     * Focus distance in metres used on connect, on opening manual mode and on revert; on the
     * distance slider it sits at progress 40, since progress = metres * 100 - 10.
     */
    private double defaultFocusDistance = .5;

    {
        // Every label shows exactly two decimals, so 0.5 m reads as 0.50 in an English locale.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
    }

    private class AlignmentScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private double startScale;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because super.onScale returns false, the detector keeps measuring the factor from
            // the gesture's start rather than from the last event, so start scale times factor is
            // the total zoom; e.g. start 1.2 with factor 1.5 gives 1.8.
            double newScale=startScale * detector.getScaleFactor();
            alignmentParams.setScale(newScale);
            saveAlignment();
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Taken once per pinch so each onScale works from a fixed base instead of compounding.
            startScale=alignmentParams.getScale();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }


    private class AlignmentGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event is what keeps the following move events arriving,
            // so drags are ignored until alignment parameters have been loaded.
            return e.getPointerCount()==1 && alignmentParams != null;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (alignmentParams != null) {
                // Converts screen pixels into alignment units using the rendered-to-view width
                // ratio and the current scale.
                double ratio = (double) FrameRenderer.getRenderedWidth() / previewView.getWidth();
                double t_scale=alignmentParams.getScale() * ratio;

                // Example: a 1440-wide render in a 720-wide view at scale 1 gives t_scale 2, so a
                // 10 px scroll moves translation by 5; scroll distance is old minus new position,
                // so moving the finger left or up makes it grow.
                double t_diffX = distanceX / t_scale;
                alignmentParams.setTranslationX(alignmentParams.getTranslationX() + t_diffX);
                double t_diffY = distanceY / t_scale;
                alignmentParams.setTranslationY(alignmentParams.getTranslationY() + t_diffY);
                saveAlignment();
                return true;
            }
            return false;
        }
    }

    /**
     * Shows the view to display the manual alignment screen.
     */
    private void showManualAlignment() {
        if (device != null) {
            // Read before any edit, so these values are the revert point.
            alignmentParams = device.getAlignmentParameters(defaultFocusDistance);
            initialRotation = alignmentParams.getRotation();
            initialTargetDistance= alignmentParams.getTargetDistance();
            initialTranslationX= alignmentParams.getTranslationX();
            initialTranslationY= alignmentParams.getTranslationY();

            // Revert is only offered from here on, once the snapshot and alignmentParams exist.
            rootView.findViewById(R.id.revertUserAlignmentBtn).setEnabled(true);
            rootView.findViewById(R.id.revertUserAlignmentBtn).setVisibility(View.VISIBLE);

            alignmentParams = device.getAlignmentParameters(defaultFocusDistance);

            double rotVal = alignmentParams.getRotation();
            // Inverse of the mapping in onProgressChanged: 0.01 rad gives 0.01 * 100000 + 20000 =
            // 21000 and the label 0.57°; rotations beyond ±0.2 rad land on the bar's ends.
            int progress = (int) (rotVal * 100000 + rotationMax / 2);
            rotationSeekBar.setProgress(progress);
            String rotStr = numberFormat.format(rotVal * 180 / Math.PI) + "\u00ba";
            rotationLabel.setText(rotStr);

            // Attached after the first setProgress, so on the first opening placing the bar is not
            // taken as an edit.
            rotationSeekBar.setOnSeekBarChangeListener(this);

            View rotSliderContainer = rootView.findViewById(R.id.rotSliderContainer);
            View distanceSliderContainer = rootView.findViewById(R.id.distanceSliderContainer);

            alignmentOverlay.setVisibility(View.VISIBLE);

            if (rotSliderContainer != null) {
                rotSliderContainer.setVisibility(View.VISIBLE);
            }
            if (distanceSliderContainer != null) {
                distanceSliderContainer.setVisibility(View.VISIBLE);
            }
            View instructionsView = rootView.findViewById(R.id.alignmentInstructions);
            if (instructionsView!=null) {
                instructionsView.setVisibility(View.GONE);
            }
            // Listener detached around setProgress so placing the bar at the default does not run
            // onProgressChanged and saveAlignment; 0.5 m gives progress 40.
            distanceSeekBar.setOnSeekBarChangeListener(null);
            distanceSeekBar.setProgress((int)(defaultFocusDistance * 100)-10); // min is 10
            distanceSeekBar.setOnSeekBarChangeListener(this);
            manualAlignButton.setVisibility(View.GONE);

            device.stopPreview();
        }
    }

    /**
     * Hides the manual alignment overlay.
     */
    private void hideAlignmentOverlay() {
        alignmentOverlay.setVisibility(View.GONE);
    }

    /**
     * Creates a fragment bound to the given device.
     */
    public static AlignmentFragment newInstance(Device device) {
        AlignmentFragment frag=new AlignmentFragment();
        frag.device = device;
        return frag;
    }

    /**
     * Every edit path ends here: pushes alignmentParams to the device, reveals and enables OK,
     * requests a redraw (rendering is on demand) and hides the alignment overlay. With no device
     * the edit stays only in alignmentParams.
     */
    private void saveAlignment() {
        if (device != null) {
            device.setAlignmentParameters(alignmentParams);
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
            previewView.requestRender();
            hideAlignmentOverlay();
        }
    }

    /**
     * Registers device callbacks and lets the window fill the screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the unregister in onStop; from here the connection can call
        // onDeviceConnected and onDeviceDisconnected.
        MyFlirConnection.registerDeviceCallback(this);

        getActivity().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflateView(inflater, container, savedInstance);
    }

    /**
     * Removes the frame receiver and pauses rendering.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Reverse order of onResume: frames stop arriving before the renderer and the GL view
        // pause.
        FrameRenderer.removeReceiver(frameReceiver);
        FrameRenderer.onPause();
        previewView.onPause();
    }

    /**
     * Resumes rendering and gives the frame receiver back, as onPause took them.
     */
    @Override
    public void onResume() {
        super.onResume();
        previewView.onResume();
        FrameRenderer.setReceiver(frameReceiver);
    }

    /**
     * Pass bundle from super.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets up the gesture detectors, the distance label and the frame receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        gestureDetector = new GestureDetector(getContext(), new AlignmentGestureListener());
        scaleDetector = new ScaleGestureDetector(getContext(), new AlignmentScaleListener());

        // Shows 0.5 m when no device is bound yet.
        float focusDistance = device==null?0.5f:device.getFocusDistance();
        distanceLabel.setText(numberFormat.format(focusDistance) + "m");

        // One redraw per frame the renderer has ready; with RENDERMODE_WHEN_DIRTY nothing is drawn
        // otherwise.
        frameReceiver = new FrameRenderer.GLFrameReceiver() {
            @Override
            public void onFrameReady() {
                previewView.requestRender();
            }
        };
        FrameRenderer.setReceiver(frameReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (device != null) {
            // restore auto shutter from settings
            Device.DeviceConfig dc = device.getDeviceConfig();
            dc.setAutoShutter(SettingsManager.getInstance(getContext()).isAutoCalibrate());
            device.setDeviceConfig(dc);
            device.setFocusDistance(3);
        }

        FrameRenderer.removeReceiver(frameReceiver);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        MyFlirConnection.unregisterDeviceCallback(this);

        // alignmentParams is non-null only if manual mode was opened, so the event is logged just
        // for sessions where the user could edit.
        if (alignmentParams!=null) {
            Bundle params = new Bundle();
            params.putDouble("rotation_rad", alignmentParams.getRotation());

            params.putDouble("pan_x", alignmentParams.getTranslationX());
            params.putDouble("pan_y", alignmentParams.getTranslationY());

            params.putString("lepton_sn", DeviceUtils.getSerialNumber());
            Analytics.logEvent("UserAlignmentSet", params);
        }
    }

    /**
     * Adds in elements for our views and sets up controls and listeners.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.dialog_alignmentwiz, null);
        previewView = rootView.findViewById(R.id.alignmentPreview);
        alignmentProgress = rootView.findViewById(R.id.alignmentProgress);
        alignmentOverlay = rootView.findViewById(R.id.alignmentOverlayUserLeading);
        manualAlignButton = rootView.findViewById(R.id.btn_enable_manual_alignment);

        okButton = rootView.findViewById(R.id.dialog_ok);
        manualAlignButton.setOnClickListener(this);
        // Enabled by the renderer after the first drawn frame, so manual mode cannot open before a
        // preview exists.
        manualAlignButton.setEnabled(false);
        okButton.setOnClickListener(this);

        rootView.findViewById(R.id.revertUserAlignmentBtn).setOnClickListener(this);
        rootView.findViewById(R.id.revertUserAlignmentBtn).setEnabled(false);
        rootView.findViewById(R.id.revertUserAlignmentBtn).setVisibility(View.GONE);

        rotationSeekBar = rootView.findViewById(R.id.rotSeekBar);
        rotationSeekBar.setMax(rotationMax);

        distanceSeekBar=rootView.findViewById(R.id.msxDistanceSeekBar);
        rotationLabel = rootView.findViewById(R.id.rotationLabel);
        distanceLabel = rootView.findViewById(R.id.distanceLabel);

        previewView.setOnTouchListener(this);
        // GLSurfaceView needs the client version set before setRenderer.
        previewView.setEGLContextClientVersion(2);
        previewView.setRenderer(new GLSurfaceView.Renderer() {
            // Renderer-local flag so the one-time setup below runs on the first drawn frame only.
            boolean firstFrame=true;
            @Override
            public void onDrawFrame(GL10 gl) {
                FrameRenderer.onDrawFrame(gl);
                if (firstFrame) {
                    if (device != null) {
                        device.setFocusDistance(0.5f);
                    }
                    // onDrawFrame runs on the GL thread, so enabling the button is posted to the
                    // UI thread.
                    manualAlignButton.post(new Runnable() {
                        public void run() {
                            manualAlignButton.setEnabled(true);
                            }
                    });
                    firstFrame=false;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                FrameRenderer.onSurfaceChanged(width, height);
                // Set on every surface size change, so it is in place before frames are drawn at
                // the new size.
                FrameRenderer.setFusionMode(FlirImage.FusionMode.Msx);
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                FrameRenderer.onSurfaceCreated(Constants.getCameraFilesDirectory(getActivity()));
            }
        });
        // Draws only on requestRender, which frameReceiver and saveAlignment call.
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        previewView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);

        return rootView;
    }

    /**
     * Handles click events for icons and buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enable_manual_alignment:
                if (device!=null) {
                    showManualAlignment();
                }
                break;
            case R.id.dialog_ok:
                if (device!=null) {
                    // Saves on the device and leaves by popping the back stack; with no device OK
                    // does nothing.
                    device.saveCurrentAlignment();
                    Analytics.logEvent("UserAlignmentSaved");
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;

            case R.id.revertUserAlignmentBtn:
                if (device!=null) {
                    // The device reverts first; the steps below then write the snapshot from
                    // showManualAlignment on top, so the device ends with the values it had when
                    // manual mode opened.
                    device.revertAutoAlignment(this.getContext());

                    // These setProgress calls reach onProgressChanged, which also writes rotation
                    // and target distance; the explicit setters after them make the snapshot win,
                    // e.g. target distance returns to the captured value rather than the slider's
                    // 0.5 m.
                    rotationSeekBar.setProgress((int) (initialRotation * 100000 + rotationMax / 2));
                    rotationLabel.setText(numberFormat.format(initialRotation * 180 / Math.PI) + "\u00ba");

                    distanceSeekBar.setProgress((int)(defaultFocusDistance * 100)- 10); // min is 10

                    alignmentParams.setRotation(initialRotation);
                    alignmentParams.setTargetDistance(initialTargetDistance);
                    alignmentParams.setTranslationX(initialTranslationX);
                    alignmentParams.setTranslationY(initialTranslationY);

                    saveAlignment();


                    Analytics.logEvent("UserAlignmentReverted");
                }
            break;
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        this.device = device;
        // Distance bar 0 to 290 maps to 0.10 to 3.00 m through (progress + 10) / 100.
        distanceSeekBar.setMax(290);
        // Detached so positioning the bar does not reach onProgressChanged, which writes into
        // alignmentParams.
        distanceSeekBar.setOnSeekBarChangeListener(null);
        distanceSeekBar.setProgress((int)(this.device.getFocusDistance() * 100) - 10);
        distanceSeekBar.setOnSeekBarChangeListener(this);
        this.device.startPreview();
        Device.DeviceConfig dc = this.device.getDeviceConfig();
        // Auto shutter is off while aligning. onStop restores it from settings.
        dc.setAutoShutter(false);
        this.device.setDeviceConfig(dc);
        this.device.setFocusDistance((float)defaultFocusDistance);
    }

    @Override
    public void onDeviceDisconnected() {
        // Later handlers check for null and skip device calls; alignmentParams and the views keep
        // their state.
        device = null;
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
    }

    /**
     * Handles progress changes for the distance and rotation controls.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shared by both sliders; each branch ends in saveAlignment, so every move reaches the
        // device at once.
        if (seekBar == rotationSeekBar) {
            // value goes from 0 to rotationMax
            double rotation = (progress - rotationMax / 2) / 100000.0; // divide by 10^5
            // Example: progress 30000 gives (30000 - 20000) / 100000 = 0.1 rad, labelled 5.73°;
            // the setter is skipped when the value is unchanged.
            if (rotation != alignmentParams.getRotation()) {
                alignmentParams.setRotation(rotation);
            }
            rotationLabel.setText(numberFormat.format(rotation * (180 / Math.PI)) + "\u00ba");
        } else if (seekBar == distanceSeekBar) {
            // The +10 offset keeps the minimum at 0.10 m: progress 40 is 0.50 m and 290 is 3.00 m.
            distanceLabel.setText(numberFormat.format((progress + 10) / 100.0f) + "m");
            alignmentParams.setTargetDistance((progress + 10) / 100.0f);
        }
        saveAlignment();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean retVal = false;

        // Routes by finger count: one finger to the drag detector, two to the pinch detector only
        // when scaleEnabled; only the drag detector's answer is returned, so other counts are not
        // consumed.
        switch (event.getPointerCount()) {
            case 1:
                retVal = gestureDetector.onTouchEvent(event);
                break;
            case 2:
                if(scaleEnabled){
                    scaleDetector.onTouchEvent(event);
                }
                break;
        }

        return retVal;
    }
}
