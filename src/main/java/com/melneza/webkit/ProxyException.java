/*
 * Pairs the exception message with one Code value that getCode returns unchanged, so a caller can
 * branch on the reason without parsing the message text.
 */
package com.melneza.webkit;

/**
 * Why a proxy test failed.
 */
public final class ProxyException extends Exception {
    public enum Code {
        TIMEOUT,
        CANCELLED,
        INVALID_URL,
        AUTHENTICATION_REQUIRED,
        CONNECTION_REFUSED,
        UPSTREAM_ERROR,
        BODY_TOO_LARGE,
        DISABLED_BY_PROFILE,
        TEST_FAILED
    }

    private final Code code;

    public ProxyException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
