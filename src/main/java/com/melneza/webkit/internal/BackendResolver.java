package com.melneza.webkit.internal;

/**
 * Page zoom: the backend that takes zoom and initial-scale calls, and the zoom factor range.
 */
public final class BackendResolver {

    private BackendResolver() {
    }

    /** Returns the backend if it has the page zoom contract (version 1 or later). */
    public static EngineBackend resolve(EngineBackend backend) {
        if (backend.getPageZoomContractVersion() < 1) {
            throw new UnsupportedOperationException("page zoom is not supported by this engine");
        }
        return backend;
    }

    /** Zoom factors run from 0.01 to 100, both included; NaN is refused too. */
    public static void validateZoom(float factor) {
        if (!(factor >= 0.01f && factor <= 100.0f)) {
            throw new IllegalArgumentException("zoomFactor must be in range 0.01 to 100, was " + factor);
        }
    }
}
