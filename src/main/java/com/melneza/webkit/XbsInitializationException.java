package com.melneza.webkit;

/**
 * Thrown by the synchronous runtime calls when the runtime cannot start or hand out an engine.
 */
public class XbsInitializationException extends RuntimeException {
    private final InitializationFailure failure;

    public XbsInitializationException(InitializationFailure failure, String message) {
        super(message);
        this.failure = failure;
    }

    public XbsInitializationException(InitializationFailure failure, String message, Throwable cause) {
        super(message, cause);
        this.failure = failure;
    }

    public InitializationFailure getFailure() {
        return failure;
    }
}
