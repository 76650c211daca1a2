package com.melneza.webkit.internal;

/**
 * Renderer priority: the backend that takes the renderer priority policy.
 */
public final class BackendHolder {

    private BackendHolder() {
    }

    /** Returns the backend if it has the renderer priority contract (version 1 or later). */
    public static EngineBackend resolve(EngineBackend backend) {
        if (backend.getRendererPriorityPolicyContractVersion() < 1) {
            throw new UnsupportedOperationException("renderer priority is not supported by this engine");
        }
        return backend;
    }
}
