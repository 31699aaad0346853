/*
 * Declares the operations a camera device exposes to callers: configuration, preview control,
 * focus, torch, gain mode, temperature ranges, measurements, alignment between images, photo
 * capture and calibration. Two nested value types travel through it. DeviceConfig goes in and out
 * through getDeviceConfig and setDeviceConfig. AlignmentParameters is returned for a target
 * distance and handed back to setAlignmentParameters. Results of gain changes, auto-alignment,
 * photo capture and calibration come back through the listener and callback objects passed to
 * those methods.
 */
package com.zentetor.flirone.sdk.device;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.measurements.Measurement;

import java.util.List;

public interface Device {

    /**
     * Mutable settings holder; a new instance has auto shutter off, which is the boolean default,
     * and its emissivity set through the checked setter.
     */
    public static class DeviceConfig {
        private boolean mAutoShutter;
        private double mEmissivity;

        public DeviceConfig() {
            // The float literal 0.83f widens to a double of about 0.82999998, so getEmissivity on
            // a fresh config does not return exactly 0.83.
            setEmissivity(0.83f);
        }

        public double getEmissivity() {
            return mEmissivity;
        }

        public boolean isAutoShutter() {
            return mAutoShutter;
        }

        public void setAutoShutter(boolean autoShutter) {
            mAutoShutter = autoShutter;
        }

        public void setEmissivity(double emissivity) {
            // Both ends are accepted, so 0.0 and 1.0 are stored, while 1.01 throws and leaves the
            // previous value in place.
            if (emissivity < 0.0 || emissivity > 1.0) {
                throw new IllegalArgumentException("Emissivity not in range: " + emissivity);
            }
            this.mEmissivity = emissivity;
        }
    }

    // Bounds of the focus distance.
    public static float MAX_FOCUS = 3.0f;
    public static float MIN_FOCUS = 0.1f;

    /**
     * Plain mutable holder with no checks on any value; each setter overwrites one field, and
     * toString reports all five.
     */
    public static class AlignmentParameters {
        private double mRotation;
        private double mxTranslation;
        private double myTranslation;
        private double mScale;
        private double mTargetDistance;

        public AlignmentParameters(double rotation,
                                   double xTranslation,
                                   double yTranslation,
                                   double scale,
                                   double targetDistance) {

            mRotation = rotation;
            mxTranslation = xTranslation;
            myTranslation = yTranslation;
            mScale = scale;
            mTargetDistance = targetDistance;
        }

        public double getRotation() {
            return mRotation;
        }

        public double getScale() {
            return mScale;
        }

        public double getTargetDistance() {
            return mTargetDistance;
        }

        public double getTranslationX() {
            return mxTranslation;
        }

        public double getTranslationY() {
            return myTranslation;
        }

        public void setRotation(double rotation) {
            mRotation = rotation;
        }

        public void setScale(double scale) {
            mScale = scale;
        }

        public void setTargetDistance(double targetDistance) {
            mTargetDistance = targetDistance;
        }

        public void setTranslationX(double xTranslation) {
            mxTranslation = xTranslation;
        }

        public void setTranslationY(double yTranslation) {
            myTranslation = yTranslation;
        }

        @Override
        public String toString() {
            // For rotation 0.5, translations 2 and 3, scale 1 and distance 1.5 this yields
            // "AlignmentParameters
            // {rotation:0.5,translationX:2.0,translationY:3.0,scale:1.0,targetDistance:1.5}".
            return "AlignmentParameters {rotation:" + mRotation
                    + ",translationX:" + mxTranslation
                    + ",translationY:" + myTranslation
                    + ",scale:" + mScale
                    + ",targetDistance:" + mTargetDistance + "}";
        }
    }


    DeviceConfig getDeviceConfig();
    void setDeviceConfig(DeviceConfig config);
    DeviceInfo getDeviceInfo();
    float getFocusDistance();
    float getLowerAccuracyBound();
    float getUpperAccuracyBound();
    boolean getGainMode();
    TuningState getTuningState();
    List<Measurement> getMeasurements();
    boolean hasTorch();
    boolean torchIsOn();
    void startPreview();
    void stopPreview();
    void pauseForAlignment();
    AlignmentParameters getAlignmentParameters(double targetDistance);
    boolean setAlignmentParameters(AlignmentParameters alignmentParameters);
    boolean saveCurrentAlignment();
    void refreshMeasurements();
    double getMinTemperature();
    double getMaxTemperature();
    double getSpanMinTemperature();
    double getSpanMaxTemperature();
    double getLowGainMinimumTemperature();
    double getLowGainMaximumTemperature();
    double getHighGainMinimumTemperature();
    double getHighGainMaximumTemperature();
    void setTuningStateListener(TuningStateListener tuningStateListener);
    void setTorchStateListener(TorchStateListener torchStateListener);
    void setFocusDistance(float distanceMeters);
    void setTorchMode(boolean on);
    /**
     * The resulting mode is reported through GainModeCallback.onGainModeChanged, whose flag says
     * whether high gain is active.
     */
    void setGainMode(boolean forceHighGain, GainModeCallback callback);

    /**
     * Its one method takes a success flag; an instance is passed to performAutoAlignment to learn
     * how the run ended.
     */
    public interface AutoAlignmentResultDelegate {
        void onAutoAlignmentComplete(boolean successful);
    }
    
    void performAutoAlignment(AutoAlignmentResultDelegate caller);
    void cancelAutoAlignment();
    void revertAutoAlignment(Context context);
    void capturePhoto(PhotoListener listener, Uri pathToSave, Location annotateCoordsWith, int orientation);
    void forceCalibrate(CalibrationCallback calibrationCallback);
}
