package com.gallelin.wapi.api;

/**
 * A Wapi call that did not give a result; errorCode is one of the Wapi.ERROR_CODE_* values.
 */
public class WapiException extends Exception {
    public final int errorCode;

    public WapiException(int errorCode, String message) {
        super(message + " (error code " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
