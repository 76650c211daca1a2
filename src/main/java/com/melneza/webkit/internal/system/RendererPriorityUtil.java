package com.melneza.webkit.internal.system;

import android.webkit.WebView;

/**
 * Renderer priority on the system WebView (API 26 and up; the caller checks). The library's
 * WebView.RENDERER_PRIORITY_* values are the platform's.
 */
final class RendererPriorityUtil {

    private RendererPriorityUtil() {}

    static void applyPolicy(WebView view, int priority, boolean waivedWhenNotVisible) {
        view.setRendererPriorityPolicy(priority, waivedWhenNotVisible);
    }

    static int requestedPriority(WebView view) {
        return view.getRendererRequestedPriority();
    }

    static boolean isWaivedWhenNotVisible(WebView view) {
        return view.getRendererPriorityWaivedWhenNotVisible();
    }
}
