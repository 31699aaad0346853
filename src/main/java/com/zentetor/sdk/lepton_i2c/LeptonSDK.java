package com.zentetor.sdk.lepton_i2c;

import android.util.Log;

/**
 * Interacts with the Lepton sensor over I2C
 *
 * The methods on this class allow controlling the FLIR Lepton.
 */
public class LeptonSDK {
    /**
     * Serializes the native calls made inside synchronized blocks, and guards the nativePtr check
     * in close().
     */
    private final Object lock = new Object();
    /**
     * Native handle, only read on the Java side. close() treats 0 as nothing to release.
     */
    private long nativePtr;

    static {
        // Runs once when the class loads. Every native method below needs this library.
        System.loadLibrary("integrated_lepton");
    }

    /**
     * @param i2c I2C interface for communication with the Lepton
     */
    public LeptonSDK(I2CInterface i2c) {
        // All later commands reach the sensor through this I2C interface.
        init(i2c);
    }

    /**
     * Releases the native side if close() was never called. Exceptions are logged here because
     * anything thrown from finalize is otherwise ignored.
     */
    @Override
    public void finalize() {
        try {
            close();
        } catch (Exception e) {
            Log.e("LeptonSDK", "" + e);
        }
    }

    /**
     * Close the Lepton I2C connection
     */
    public void close() {
        synchronized (lock) {
            // deinit only runs while the handle is non-zero, and the lock keeps it from
            // overlapping a command in progress.
            if (nativePtr != 0) deinit();
        }
    }

    /**
     * Returns the arbitrary offset correction parameters
     *
     * @return The arbitrary offset correction parameters
     */
    public ArbitraryOffsetParams getArbitraryOffsetParams() {
        // Native code writes the values read from the camera into these fields.
        ArbitraryOffsetParams params = new ArbitraryOffsetParams();
        synchronized (lock) {
            nativeGetRadArbitraryOffsetParams(params);
            return params;
        }
    }

    /**
     * Returns the housing temperature correction parameters
     *
     * @return The housing temperature correction parameters
     */
    public TemperatureCorrection getHousingTcp() {
        TemperatureCorrection tcp = new TemperatureCorrection();
        synchronized (lock) {
            nativeGetRadHousingTcp(tcp);
            return tcp;
        }
    }

    /**
     * Returns the FLIR serial number as a string
     *
     * @return The serial number of the Lepton
     */
    public String getSerialNumber() {
        synchronized (lock) {
            // The 64-bit value is printed as unsigned, so a raw -1 prints as 18446744073709551615
            // instead of a negative number.
            return Long.toUnsignedString(nativeGetSysFlirSerialNumber());
        }
    }

    /**
     * Returns the shutter temperature correction parameters
     */
    public TemperatureCorrection getShutterTcp() {
        TemperatureCorrection tcp = new TemperatureCorrection();
        synchronized (lock) {
            nativeGetRadShutterTcp(tcp);
            return tcp;
        }
    }

    /**
     * Get the Lepton uptime.
     *
     * @return The uptime since power on
     */
    public int getUptime() {
        synchronized (lock) {
            return nativeGetSysCameraUpTime();
        }
    }

    /**
     * Returns the software version of the GPP or DSP part of the Lepton.
     *
     * @param kind GPP or DSP
     * @return The version number
     */
    public Version getVersion(VersionKind kind) {
        // One native call reads both versions, and the one not requested is discarded.
        Version gpp = new Version(), dsp = new Version();
        synchronized (lock) {
            nativeGetOemSoftwareVersion(gpp, dsp);
        }
        switch (kind) {
            case Gpp:
                return gpp;
            case Dsp:
                return dsp;
            default:
                // Only reached if VersionKind gains a constant. A null kind throws
                // NullPointerException at the switch instead.
                throw new IllegalArgumentException("Unknown version kind");
        }
    }

    /**
     * Reboot the Lepton
     */
    public void reboot() {
        synchronized (lock) {
            nativeRunOemReboot();
        }
    }

    /**
     * Run a flat field correction
     */
    public void runFfc() {
        synchronized (lock) {
            nativeRunOemFFC();
        }
    }

    /**
     * Set the arbitrary offset correction parameters
     *
     * @param params The new arbitrary offset correction parameters
     */
    public void setArbitraryOffsetParams(ArbitraryOffsetParams params) {
        synchronized (lock) {
            nativeSetRadArbitraryOffsetParams(params);
        }
    }

    /**
     * Enable/disabled automatic flat field correction (FFC)
     *
     * @param enabled Whether FFC should be automatic (enabled) or not (disabled)
     */
    public void setAutoFfc(boolean enabled) {
        synchronized (lock) {
            nativeSetAutoFfc(enabled);
        }
    }

    /**
     * Enable or disable column noise estimation
     *
     * @param enable Whether column noise estimation is enabled
     */
    public void setColumnNoiseEstimateEnabled(boolean enable) {
        synchronized (lock) {
            nativeSetOemColumnNoiseEstimateControl(enable);
        }
    }

    /**
     * Sets the system gain mode.
     *
     * @param mode Gain mode to set
     */
    public void setGainMode(GainMode mode) {
        synchronized (lock) {
            // Sends nativeValue rather than ordinal(), so reordering the enum constants does not
            // change what reaches the camera.
            nativeSetSysGainMode(mode.nativeValue);
        }
    }

    /**
     * Sets the GPIO group mode to be used. This command selects the multiplexed
     * functionality of the GPIO pins.
     *
     * @param mode GPIO mode to use for all GPIO pins
     */
    public void setGpioMode(GpioMode mode) {
        synchronized (lock) {
            nativeSetOemGpioMode(mode.nativeValue);
        }
    }

    /**
     * Adjust the relative phase of the Vsync signal from the
     * nominal position.
     *
     * @param delay What delay to set
     */
    public void setGpioVsyncPhaseDelay(VsyncDelay delay) {
        synchronized (lock) {
            // Sends the signed offset, from -3 to 3, taken from VsyncDelay.amount.
            nativeSetOemGpioVsyncPhaseDelay(delay.amount);
        }
    }

    /**
     * Set the housing temperature correction parameters
     *
     * @param tcp The new parameters
     */
    public void setHousingTcp(TemperatureCorrection tcp) {
        synchronized (lock) {
            nativeSetRadHousingTcp(tcp);
        }
    }

    /**
     * Set whether the radiometry part should be enabled
     *
     * @param enable Whether the radiometry part should be enabled
     */
    public void setRadEnabled(boolean enable) {
        synchronized (lock) {
            nativeSetRadEnableState(enable);
        }
    }

    /**
     * Set the shutter temperature correction parameters
     *
     * @param tcp The new parameters
     */
    public void setShutterTcp(TemperatureCorrection tcp) {
        synchronized (lock) {
            nativeSetRadShutterTcp(tcp);
        }
    }

    /**
     * Enable or disable T-linear resolution
     *
     * @param enable Whether T-linear should be enabled
     */
    public void setTLinearEnabled(boolean enable) {
        synchronized (lock) {
            nativeSetRadTLinearEnableState(enable);
        }
    }

    /**
     * Enable or disable embedded telemetry on the video stream
     *
     * @param enable true to enable telemetry, false to disable telemetry
     */
    public void setTelemetryEnabled(boolean enable) {
        synchronized (lock) {
            nativeSetSysTelemetryEnableState(enable);
        }
    }

    /**
     * Choose whether the telemetry embedded in the video stream is placed in the header or the footer
     *
     * @param location Telemetry location to set
     */
    public void setTelemetryLocation(TelemetryLocation location) {
        synchronized (lock) {
            nativeSetSysTelemetryLocation(location.nativeValue);
        }
    }

    /**
     * Enable or disable the temporal filter
     *
     * @param enable Whether the temporal filter should be enabled
     */
    public void setTemporalFilterEnabled(boolean enable) {
        synchronized (lock) {
            nativeSetOemTemporalFilterControl(enable);
        }
    }

    /**
     * Parameters for arbitrary offset correction
     */
    public static class ArbitraryOffsetParams {
        /// The amplitude of the arbitrary offset correction
        public short amplitude;
        /// The decay of the arbitrary offset correction
        public short decay;
    }

    /**
     * Temperature correction parameters
     */
    public static class TemperatureCorrection {
        /// A signed integer which is the gain correction to apply to auxillary temps on the Lepton
        public short gainAux;

        /// A signed integer which is the gain correction to apply shutter temperature
        public short gainShutter;

        /// A signed integer which is the offset to apply to measurements taken at the given temperatures
        public short offset;
    }

    /**
     * Which version to retrieve using {@link LeptonSDK#getVersion(VersionKind)}.
     */
    public enum VersionKind {
        Gpp,
        Dsp
    }

    /**
     * A software version for either the GPP or DSP part
     */
    public static class Version {
        /// The build of the version
        public byte build;

        /// The major of the version
        public byte major;

        /// The minor of the version
        public byte minor;
    }

    /**
     * Vsync phase offsets limited to -3..3. amount is passed unchanged to native code.
     */
    public enum VsyncDelay {
        MINUS_3(-3),
        MINUS_2(-2),
        MINUS(-1),
        NONE(0),
        PLUS_1(1),
        PLUS_2(2),
        PLUS_3(3);

        public final int amount;

        VsyncDelay(int amount) {
            this.amount = amount;
        }
    }

    private native void init(I2CInterface listener);
    private native void deinit();
    private native void nativeGetOemSoftwareVersion(Version gpp, Version dsp);
    private native int nativeGetSysCameraUpTime();
    private native long nativeGetSysFlirSerialNumber();
    private native void nativeGetRadArbitraryOffsetParams(ArbitraryOffsetParams arbitraryOffsetParams);
    private native void nativeGetRadHousingTcp(TemperatureCorrection tcp);
    private native void nativeGetRadShutterTcp(TemperatureCorrection tcp);
    private native void nativeRunOemReboot();
    private native void nativeRunOemFFC();
    private native void nativeSetRadArbitraryOffsetParams(ArbitraryOffsetParams arbitraryOffsetParams);
    private native void nativeSetAutoFfc(boolean autoFFCState);
    private native void nativeSetRadEnableState(boolean enableState);
    private native void nativeSetRadHousingTcp(TemperatureCorrection tcp);
    private native void nativeSetOemColumnNoiseEstimateControl(boolean columnNoiseEstimateControl);
    private native void nativeSetRadShutterTcp(TemperatureCorrection tcp);
    private native void nativeSetSysGainMode(int gainMode);
    private native void nativeSetSysTelemetryEnableState(boolean enableState);
    private native void nativeSetSysTelemetryLocation(int location);
    private native void nativeSetRadTLinearEnableState(boolean enableState);
    private native void nativeSetOemGpioMode(int gpioMode);
    private native void nativeSetOemTemporalFilterControl(boolean temporalFilterControl);
    private native void nativeSetOemGpioVsyncPhaseDelay(int vsyncPhaseDelay);

    /**
     * nativeValue is the number sent to the camera, so keep it stable when editing these
     * constants.
     */
    public enum GpioMode {
        GPIO(0),
        I2C_MASTER(1),
        SPI_MASTER_VLB_DATA(2),
        SPIO_MASTER_REG_DATA(3),
        SPI_SLAVE_VLB_DATA(4),
        VSYNC(5);

        public final int nativeValue;

        GpioMode(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }

    /**
     * nativeValue is the number sent to the camera, so keep it stable when editing these
     * constants.
     */
    public enum GainMode {
        HIGH(0),
        LOW(1);

        public final int nativeValue;

        GainMode(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }

    /**
     * nativeValue is the number sent to the camera, so keep it stable when editing these
     * constants.
     */
    public enum TelemetryLocation {
        HEADER(0),
        FOOTER(1);

        public final int nativeValue;

        TelemetryLocation(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }
}
