/*
 * Checked exception carrying a LeptonResult, built directly or from a numeric result code.
 */
package com.zentetor.sdk.lepton_i2c;

public class LeptonSDKException extends Exception {
    public final LeptonResult result;

    /**
     * Unknown codes make fromCode throw IllegalArgumentException; code 0 yields OK, the first
     * matching constant, not COMM_OK.
     */
    public LeptonSDKException(int code) {
        this(LeptonResult.fromCode(code));
    }

    public LeptonSDKException(LeptonResult result) {
        super("Error running SDK command: " + result);
        this.result = result;
    }

    @Override
    public String toString() {
        return "LeptonSDKException(" + result + ")";
    }
}
