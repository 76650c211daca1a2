package com.melneza.webkit;

/**
 * The outcome of WebView.switchProfile, handed to its callback on the main thread.
 */
public final class ProfileOperationResult {

    public enum Code {
        OK,
        UNSUPPORTED,
        OPERATION_IN_PROGRESS,
        INVALID_STATE,
        PROXY_APPLY_FAILED,
        INITIALIZATION_FAILED
    }

    private final Code code;
    private final String message;

    public ProfileOperationResult(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    /** Null on success. */
    public String getMessage() {
        return message;
    }
}
