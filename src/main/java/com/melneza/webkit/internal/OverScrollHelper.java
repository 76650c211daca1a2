package com.melneza.webkit.internal;

import android.view.View;

import com.melneza.webkit.EngineType;

/**
 * Over-scroll modes of the facade and the engine view it hosts.
 */
public final class OverScrollHelper {

    private OverScrollHelper() {
    }

    public static void validateMode(int mode) {
        if (mode != View.OVER_SCROLL_ALWAYS && mode != View.OVER_SCROLL_IF_CONTENT_SCROLLS
                && mode != View.OVER_SCROLL_NEVER) {
            throw new IllegalArgumentException("Invalid over-scroll mode: " + mode);
        }
    }

    /**
     * Pushes the mode to the engine view, which draws its own over-scroll effect from it. The mode
     * goes through unchanged for every engine type, whether the app set it or the facade passes
     * its own on.
     */
    public static void apply(View engineView, EngineType engineType, int mode, boolean setByApp) {
        engineView.setOverScrollMode(mode);
    }
}
