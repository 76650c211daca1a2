package com.melneza.webkit.internal;

import com.melneza.webkit.InitializationFailure;

/**
 * Thrown by an engine factory when its engine cannot be prepared, started or created. The failure
 * says why; the runtime turns it into its public error.
 */
public class EngineInitializationException extends Exception {
    private final InitializationFailure failure;

    public EngineInitializationException(InitializationFailure failure, String message) {
        super(message);
        this.failure = failure;
    }

    public EngineInitializationException(InitializationFailure failure, String message, Throwable cause) {
        super(message, cause);
        this.failure = failure;
    }

    public InitializationFailure getFailure() {
        return failure;
    }
}
