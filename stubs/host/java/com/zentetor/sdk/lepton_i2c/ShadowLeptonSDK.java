package com.zentetor.sdk.lepton_i2c;

import com.zentetor.flirone.sdk.ThermalEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libintegrated_lepton's native methods of LeptonSDK under Robolectric: each one is
 * a command of the sensor's command interface (see LeptonCameraManager's attribute table), run
 * through the I2CInterface that init was handed. A result other than OK is thrown as a
 * LeptonSDKException; after deinit the port is closed (COMM_PORT_NOT_OPEN).
 */
@Implements(LeptonSDK.class)
public class ShadowLeptonSDK {
    @RealObject
    private LeptonSDK sdk;
    private I2CInterface i2c;

    @Implementation
    protected void init(I2CInterface listener) {
        i2c = listener;
        ReflectionHelpers.setField(sdk, "nativePtr", 1L);
    }

    @Implementation
    protected void deinit() {
        i2c = null;
        ReflectionHelpers.setField(sdk, "nativePtr", 0L);
    }

    private short[] command(int id, short... data) throws LeptonSDKException {
        if (i2c == null) {
            throw new LeptonSDKException(LeptonResult.COMM_PORT_NOT_OPEN);
        }
        int result = ThermalEngine.command(i2c, id, data);
        if (result != 0) {
            throw new LeptonSDKException(result);
        }
        return data;
    }

    /** A 32-bit value, as the switches and modes are, in two words. */
    private void set(int id, int value) throws LeptonSDKException {
        command(id, (short) value, (short) (value >> 16));
    }

    @Implementation
    protected void nativeGetOemSoftwareVersion(LeptonSDK.Version gpp, LeptonSDK.Version dsp) throws LeptonSDKException {
        short[] words = command(0x4820, new short[4]);
        for (int i = 0; i < 2; i++) {
            LeptonSDK.Version version = i == 0 ? gpp : dsp;
            version.major = (byte) words[2 * i];
            version.minor = (byte) (words[2 * i] >> 8);
            version.build = (byte) words[2 * i + 1];
        }
    }

    @Implementation
    protected int nativeGetSysCameraUpTime() throws LeptonSDKException {
        short[] words = command(0x020C, new short[2]);
        return (words[0] & 0xffff) | words[1] << 16;
    }

    @Implementation
    protected long nativeGetSysFlirSerialNumber() throws LeptonSDKException {
        short[] words = command(0x0208, new short[4]);
        long serial = 0;
        for (int i = 3; i >= 0; i--) {
            serial = serial << 16 | (words[i] & 0xffff);
        }
        return serial;
    }

    @Implementation
    protected void nativeGetRadArbitraryOffsetParams(LeptonSDK.ArbitraryOffsetParams params) throws LeptonSDKException {
        short[] words = command(0x4EB8, new short[2]);
        params.amplitude = words[0];
        params.decay = words[1];
    }

    @Implementation
    protected void nativeSetRadArbitraryOffsetParams(LeptonSDK.ArbitraryOffsetParams params) throws LeptonSDKException {
        command(0x4EB9, params.amplitude, params.decay);
    }

    private void getTcp(int id, LeptonSDK.TemperatureCorrection tcp) throws LeptonSDKException {
        short[] words = command(id, new short[3]);
        tcp.gainAux = words[0];
        tcp.gainShutter = words[1];
        tcp.offset = words[2];
    }

    @Implementation
    protected void nativeGetRadHousingTcp(LeptonSDK.TemperatureCorrection tcp) throws LeptonSDKException {
        getTcp(0x4E44, tcp);
    }

    @Implementation
    protected void nativeGetRadShutterTcp(LeptonSDK.TemperatureCorrection tcp) throws LeptonSDKException {
        getTcp(0x4E48, tcp);
    }

    @Implementation
    protected void nativeSetRadHousingTcp(LeptonSDK.TemperatureCorrection tcp) throws LeptonSDKException {
        command(0x4E45, tcp.gainAux, tcp.gainShutter, tcp.offset);
    }

    @Implementation
    protected void nativeSetRadShutterTcp(LeptonSDK.TemperatureCorrection tcp) throws LeptonSDKException {
        command(0x4E49, tcp.gainAux, tcp.gainShutter, tcp.offset);
    }

    @Implementation
    protected void nativeRunOemReboot() throws LeptonSDKException {
        command(0x4842);
    }

    @Implementation
    protected void nativeRunOemFFC() throws LeptonSDKException {
        command(0x0242);
    }

    /** Changes only the shutter mode word of the FFC settings. */
    @Implementation
    protected void nativeSetAutoFfc(boolean autoFFCState) throws LeptonSDKException {
        short[] mode = command(0x023C, new short[20]);
        mode[0] = (short) (autoFFCState ? 1 : 0);
        command(0x023D, mode);
    }

    @Implementation
    protected void nativeSetSysGainMode(int sysGainModeObj) throws LeptonSDKException {
        command(0x0249, (short) sysGainModeObj);
    }

    @Implementation
    protected void nativeSetRadEnableState(boolean enableState) throws LeptonSDKException {
        set(0x4E11, enableState ? 1 : 0);
    }

    @Implementation
    protected void nativeSetOemColumnNoiseEstimateControl(boolean columnNoiseEstimateControl) throws LeptonSDKException {
        set(0x4875, columnNoiseEstimateControl ? 1 : 0);
    }

    @Implementation
    protected void nativeSetSysTelemetryEnableState(boolean enableState) throws LeptonSDKException {
        set(0x0219, enableState ? 1 : 0);
    }

    @Implementation
    protected void nativeSetSysTelemetryLocation(int location) throws LeptonSDKException {
        set(0x021D, location);
    }

    @Implementation
    protected void nativeSetRadTLinearEnableState(boolean enableState) throws LeptonSDKException {
        set(0x4EC1, enableState ? 1 : 0);
    }

    @Implementation
    protected void nativeSetOemGpioMode(int gpioMode) throws LeptonSDKException {
        set(0x4855, gpioMode);
    }

    @Implementation
    protected void nativeSetOemTemporalFilterControl(boolean temporalFilterControl) throws LeptonSDKException {
        set(0x4871, temporalFilterControl ? 1 : 0);
    }

    @Implementation
    protected void nativeSetOemGpioVsyncPhaseDelay(int vsyncPhaseDelay) throws LeptonSDKException {
        set(0x4859, vsyncPhaseDelay);
    }
}
