package com.melneza.webkit;

/**
 * Receives an asynchronous initialization on the main thread: progress, then exactly one of
 * success, failure or a required kernel update.
 */
public interface InitializationCallback {

    default void onProgress(InitializationProgress progress) {
    }

    void onSuccess(InitializationResult result);

    void onFailure(InitializationError error);

    default void onKernelUpdateRequired() {
    }
}
