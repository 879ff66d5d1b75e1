/*
 * Carries one Wapi answer both ways: Jackson builds it from the server's JSON through the
 * annotated constructor, and success and error build it locally. getResult turns any answer
 * without a usable result into a WapiException, so callers can treat a returned value as a real
 * result.
 */
package com.gallelin.wapi.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to a Wapi call: an error code (Wapi.ERROR_CODE_SUCCESS when it worked) and the result.
 */
public class WapiResponse<T> {
    public final int errorCode;
    public final String message;
    /**
     * The result, named as in the JSON; null whenever errorCode is not ERROR_CODE_SUCCESS.
     */
    public final T r;

    @JsonCreator
    public WapiResponse(@JsonProperty("errorCode") int errorCode, @JsonProperty("message") String message,
                        @JsonProperty("r") T r) {
        this.errorCode = errorCode;
        this.message = message;
        this.r = r;
    }

    public static <T> WapiResponse<T> success(T result) {
        return new WapiResponse<>(Wapi.ERROR_CODE_SUCCESS, null, result);
    }

    public static <T> WapiResponse<T> error(int errorCode, String message) {
        return new WapiResponse<>(errorCode, message, null);
    }

    public T getResult() throws WapiException {
        // A success code with no result, e.g. {"errorCode":0}, still throws, reported as
        // ERROR_CODE_INTERNAL_SERVER_ERROR since 0 would claim success.
        if (errorCode != Wapi.ERROR_CODE_SUCCESS || r == null) {
            throw new WapiException(errorCode == Wapi.ERROR_CODE_SUCCESS ? Wapi.ERROR_CODE_INTERNAL_SERVER_ERROR : errorCode,
                    message == null ? "no result" : message);
        }
        return r;
    }
}
