/*
 * Immutable bundle of twelve identification and version strings for a device, each exposed as a
 * public final field.
 */
package com.zentetor.flirone.sdk.device;

public class DeviceInfo {
    public final String SERIAL;
    public final String VERSION;
    public final String FIRMWARE_VERSION;
    public final String PART_NUMBER;
    public final String SERIAL_LEPTON;
    public final String QR_LEPTON;
    public final String VERSION_FACTORY_ESW;
    public final String VERSION_OPERATION_ESW;
    public final String VERSION_UPDATER_ESW;
    public final String VERSION_API;
    public final String VERSION_SOURCE;
    public final String MODE;

    /**
     * Package-private, so only Java code in this package can build an instance. Each argument is
     * stored as given, in parameter order and with no checks, so a null argument leaves that field
     * null.
     */
    @SuppressWarnings("unused")
    DeviceInfo(String serial, String version, String firmwareVersion, String partNumber, String serialLepton, String qrLepton,
               String versionFactoryESW, String versionOperationESW, String versionUpdaterESW,
               String versionAPI, String versionSource, String mode) {
        SERIAL = serial;
        VERSION = version;
        FIRMWARE_VERSION = firmwareVersion;
        PART_NUMBER = partNumber;
        SERIAL_LEPTON = serialLepton;
        QR_LEPTON = qrLepton;
        VERSION_FACTORY_ESW = versionFactoryESW;
        VERSION_OPERATION_ESW = versionOperationESW;
        VERSION_UPDATER_ESW = versionUpdaterESW;
        VERSION_API = versionAPI;
        VERSION_SOURCE = versionSource;
        MODE = mode;
    }
}
