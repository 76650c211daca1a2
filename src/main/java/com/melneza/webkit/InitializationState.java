package com.melneza.webkit;

/**
 * Where the runtime (or a system-to-xbs activation) stands.
 */
public enum InitializationState {
    UNINITIALIZED,
    INITIALIZING,
    READY,
    /** The last attempt failed; initialize may be called again with an equal config. */
    FAILED_RETRYABLE,
    /** The kernel must be updated first; the next initialize starts a new attempt. */
    KERNEL_UPDATE_REQUIRED,
    /** Only a new process can initialize again. */
    RESTART_REQUIRED
}
