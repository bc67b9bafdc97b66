/*
 * Stand-in for FastBle's com.clj.fastble.exception.BleException: why a connection, notification
 * or write failed.
 */
package com.clj.fastble.exception;

/**
 * Concrete here, with no getCode or getDescription, unlike FastBle's abstract class.
 */
public class BleException {
    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int mCode;
    private final String mDescription;

    public BleException(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + mCode + ", description='" + mDescription + "'}";
    }
}
