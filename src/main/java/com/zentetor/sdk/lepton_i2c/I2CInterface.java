package com.zentetor.sdk.lepton_i2c;

/**
 * An I2C interface to access the Lepton sensor
 */
public interface I2CInterface {
    /**
     * Implemented by the caller and handed to native code through the LeptonSDK constructor.
     */
    int i2cWrite(short addr, byte[] data);
    byte[] i2cRead(short addr, short len);
}
