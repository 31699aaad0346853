package com.zentetor.sdk.lepton_i2c;

/**
 * Status codes of the Lepton and its communication layer. The numbers are not contiguous, so codes
 * such as -10 or -12 have no constant.
 */
public enum LeptonResult {
    ///OK code to return
    OK(0),
    //Communication went ok
    COMM_OK(0),

    //Operation failed, generic error
    ERROR(-1),

    //The camera is not ready
    NOT_READY(-2),
    //A value is out of range
    RANGE_ERROR(-3),

    //The checksum of a received packet did not match the checksum found in the packet
    //Usually indicates that the transmission was corrupted.
    //Try to send the command again.
    CHECKSUM_ERROR(-4),
    //The argument point is null
    BAD_ARG_POINTER_ERROR(-5),
    //The size of the data did not match the expected size
    DATA_SIZE_ERROR(-6),
    //The given command is not defined
    UNDEFINED_FUNCTION_ERROR(-7),
    //The given i2c command is not supported
    FUNCTION_NOT_SUPPORTED(-8),
    //Some of the data is out of range
    DATA_OUT_OF_RANGE_ERROR(-9),
    //A command was sent that is not allowed, e.g a disallowed state transition
    COMMAND_NOT_ALLOWED(-11),
    //Error when writing to the OTP non-volatile memory
    OTP_WRITE_ERROR(-15),
    //Error when reading from the OTP non-volatile memory
    LEP_OTP_READ_ERROR(-16),
    //Error when the Lepton has not been programmed for the requested boot mode
    OTP_NOT_PROGRAMMED_ERROR(-18),
    //I2C Master error code, Bus Not Ready error
    ERROR_I2C_BUS_NOT_READY(-20),
    //I2C Master error code, Buffer Overflow error
    ERROR_I2C_BUFFER_OVERFLOW(-22),
    //I2C Master error code, Arbitration Lost error
    ERROR_I2C_ARBITRATION_LOST(-23),
    //I2C Master error code, Bus error
    ERROR_I2C_BUS_ERROR(-24),
    //I2C Master error code, NACK received
    ERROR_I2C_NACK_RECEIVED(-25),
    //I2C Master error code, generic failure
    ERROR_I2C_FAIL(-26),
    //Division by zero
    DIV_ZERO_ERROR(-80),
    //The communication port is not open
    COMM_PORT_NOT_OPEN(-101),
    //The communication port is not found
    COMM_INVALID_PORT_ERROR(-102),
    //Communication value out of range
    COMM_RANGE_ERROR(-103),
    //Error when creating the communication interface
    ERROR_CREATING_COMM(-104),
    //Error when starting the communication
    ERROR_STARTING_COMM(-105),
    //Error when closing the communciation interface
    ERROR_CLOSING_COMM(-106),
    //Checksum received does not equal checksum calculated
    COMM_CHECKSUM_ERROR(-107),
    //Communication device not found
    COMM_NO_DEV(-108),
    //A communication time out has been reached
    TIMEOUT_ERROR(-109),
    //Error when writing to the communication interface
    COMM_ERROR_WRITING_COMM(-110),
    //Error when reading from the communication interface
    COMM_ERROR_READING_COMM(-111),
    //The number of bytes read does not equal the number specified
    COMM_COUNT_ERROR(-112),
    //Operation was cancelled by the user
    OPERATION_CANCELED(-126),
    //The error code entered is not defines
    UNDEFINED_ERROR_CODE(-127)
    ;

    /**
     * This value is not unique, since OK and COMM_OK both carry 0.
     */
    final int code;

    LeptonResult(int code) {
        this.code = code;
    }

    /**
     * Searches in declaration order, so code 0 always maps to OK and never to COMM_OK. A code with
     * no constant, such as -10, throws IllegalArgumentException rather than returning
     * UNDEFINED_ERROR_CODE.
     */
    public static LeptonResult fromCode(int code) {
        for (LeptonResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        throw new IllegalArgumentException("Code not found");
    }
}
